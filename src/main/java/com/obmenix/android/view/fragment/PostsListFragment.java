/*
 * Shows one section's posts in a list backed by mData, which is kept through recreation in the
 * saved state and shared by the adapter, the paging check and the item taps. Loading starts in
 * onActivityCreated only when nothing was restored. update then chooses between the cache and the
 * network, and fetch hands the request to DataController, whose answer comes back through
 * onSectionParseFinished. mIsFetching keeps one request in flight, and the fetch listener hears of
 * each accepted request. Scrolling near the end asks for the page after the last loaded row, and
 * touches or scrolls are reported to the interaction listener.
 */
package com.obmenix.android.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obmenix.android.R;
import com.obmenix.android.ctrl.Cacher;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.ctrl.parsers.SectionParser;
import com.obmenix.android.model.AppTheme;
import com.obmenix.android.model.ConfigItem;
import com.obmenix.android.model.ListData;
import com.obmenix.android.model.SectionData;
import com.obmenix.android.utility.Utility;
import com.obmenix.android.view.activity.BaseSectionActivity;
import com.obmenix.android.view.activity.PostDetailActivity;

import java.util.ArrayList;

/**
 * The posts of one section: the first page from the cache while it is fresh, otherwise from the
 * feed, the next page when the list nears its end. A tap opens the post, or the next stage of a
 * multi-stage section. Search results are only shown, as {@link #setData} delivers them.
 */
public class PostsListFragment extends BaseFragment implements SectionParser.OnSectionParsedListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnTouchListener {
    /** Told of every fetch: one start, then exactly one end. */
    public interface OnPostListDataFectchListener {
        void onPostFetchStart();

        void onPostFetchEnd();
    }

    /**
     * Told whenever the user touches the list or starts scrolling it, with the fragment that saw
     * it.
     */
    public interface OnUserInteractionListener {
        void onUserInteraction(PostsListFragment frag);
    }

    /**
     * CONFIG travels in the fragment arguments, DATA in the saved instance state.
     */
    private interface Keys {
        String CONFIG = "postsListFragment_config";
        String DATA = "postsListFragment_data";
    }

    /** The next page is asked for when this few rows are left below the visible ones. */
    private static final int PAGING_THRESHOLD = 3;

    private ConfigItem mConfig;
    private SectionData mData;
    /**
     * True from an accepted request until its parse result arrives; fetch ignores calls meanwhile,
     * so the many onScroll callbacks near the end do not stack page requests.
     */
    private boolean mIsFetching;
    private OnPostListDataFectchListener mFetchListener;
    private OnUserInteractionListener mInteractionListener;
    private final PostsAdapter mAdapter = new PostsAdapter();
    /**
     * Null until onCreateView, which is why showData checks it.
     */
    private TextView mEmptyView;

    /**
     * Same as the three-argument form, with no interaction listener.
     */
    public static PostsListFragment getFragment(ConfigItem config, OnPostListDataFectchListener listener) {
        return getFragment(config, listener, null);
    }

    /**
     * The config goes into the arguments so it survives recreation, but the listeners are plain
     * fields and are lost when the system recreates the fragment; onAttach partly makes up for
     * that.
     */
    public static PostsListFragment getFragment(ConfigItem config, OnPostListDataFectchListener listener,
            OnUserInteractionListener interactionListener) {
        PostsListFragment frag = new PostsListFragment();
        Bundle args = new Bundle();
        args.putParcelable(Keys.CONFIG, config);
        frag.setArguments(args);
        frag.mFetchListener = listener;
        frag.mInteractionListener = interactionListener;
        return frag;
    }

    public void setOnPostListDataFectchListener(OnPostListDataFectchListener listener) {
        mFetchListener = listener;
    }

    public void setOnUserInteractionListener(OnUserInteractionListener listener) {
        mInteractionListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A fragment restored by the fragment manager was never given its listener.
        if (mFetchListener == null && activity instanceof OnPostListDataFectchListener) {
            mFetchListener = (OnPostListDataFectchListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = getArguments().getParcelable(Keys.CONFIG);
        // Restored posts make onActivityCreated skip the first load.
        if (savedInstanceState != null) {
            mData = savedInstanceState.getParcelable(Keys.DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_posts_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.postsList_list);
        mEmptyView = (TextView) view.findViewById(R.id.postsList_empty);
        list.setEmptyView(mEmptyView);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(this);
        list.setOnTouchListener(this);
        showData();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only when nothing came back from the saved state, so a rotation does not fetch
        // again.
        if (mData == null) {
            update(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(Keys.DATA, mData);
    }

    /** Loads the first page again; force skips the cache. A search list is not reloaded. */
    public void update(boolean force) {
        if (mConfig.getIsSearch()) {
            return;
        }
        if (!force) {
            // Cached data is used as it is unless it reports that it should be refreshed; a
            // missing or stale cache falls through to a network fetch of page one.
            SectionData cached = Cacher.getCachedSection(mConfig.configURL);
            if (cached != null && !cached.shouldUpdate()) {
                setData(cached);
                return;
            }
        }
        fetch(1);
    }

    /** Shows the given posts; null means they could not be had. */
    public void setData(SectionData data) {
        // A null result keeps the posts already shown and only reports the parse error for this
        // section's URL.
        if (data == null) {
            Utility.displayParseError(this, mConfig.configURL);
            return;
        }
        mData = data;
        showData();
    }

    private void fetch(int startIndex) {
        if (mIsFetching) {
            return;
        }
        // When the controller refuses the request, an error dialog is shown and neither the flag
        // nor the start callback is set, so no end callback is owed.
        if (!DataController.getInstance().fetchSectionData(mConfig.configURL, startIndex, this)) {
            showErrorDialog(Utility.getNoNetconnMessage(getActivity()));
            return;
        }
        mIsFetching = true;
        if (mFetchListener != null) {
            mFetchListener.onPostFetchStart();
        }
    }

    @Override
    public void onSectionParseFinished(SectionData data, boolean isPagination) {
        // The flag and the end callback come before the activity check, so start and end stay
        // paired and paging can resume even if the fragment was detached in the meantime.
        mIsFetching = false;
        if (mFetchListener != null) {
            mFetchListener.onPostFetchEnd();
        }
        // Detached, the result is dropped, since the string and dialog calls below need the
        // fragment attached.
        if (getActivity() == null) {
            return;
        }
        // A later page is appended to the loaded posts and decides whether more remain; any other
        // result, including a null page or a page with nothing loaded before it, goes through
        // setData, which replaces the posts or reports the error.
        if (data != null && isPagination && mData != null) {
            mData.addListItems(data.getItems());
            mData.merge(data);
            mData.hasMoreResults = data.hasMoreResults;
            showData();
        } else {
            setData(data);
        }
    }

    private void showData() {
        if (mEmptyView != null) {
            // Before any data arrives the empty view stays blank instead of saying the list is
            // empty, so a first load does not show the empty message.
            mEmptyView.setText(mData == null ? "" : getString(R.string.posts_list_empty));
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 rows loaded and a threshold of 3, a fetch starts once first visible
        // plus visible count reaches 17, say rows 10 to 16, and asks for start index 21. Search
        // lists never page, and the totalItemCount check skips callbacks made before any rows
        // exist.
        if (mData != null && mData.hasMoreResults && !mConfig.getIsSearch() && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount - PAGING_THRESHOLD) {
            fetch(mData.getListCount() + 1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any drag or fling counts as interaction; going back to idle does not.
        if (scrollState != SCROLL_STATE_IDLE) {
            userInteraction();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        userInteraction();
        // Returning false leaves the touch to the list, so scrolling and clicks still work.
        return false;
    }

    private void userInteraction() {
        if (mInteractionListener != null) {
            mInteractionListener.onUserInteraction(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListData item = mData.getListItem(position);
        // While the nav stage is above zero, a tap drills down: the child config opens the tapped
        // item's URL one stage lower, keeping the parent's section name (or its title if it has
        // none) and its section type. At stage zero the post detail gets a copy of the loaded
        // items and the tapped position.
        int navStage = mConfig.getCurrentNavStage();
        if (navStage > 0) {
            ConfigItem child = new ConfigItem();
            child.title = item.title;
            child.configURL = item.configURL;
            child.section = mConfig.section != null ? mConfig.section : mConfig.title;
            child.setSectionType(mConfig.getSectionType());
            child.setCurrentNavStage(navStage - 1);
            BaseSectionActivity.startActivity(getActivity(), child);
        } else {
            PostDetailActivity.startActivity(getActivity(), new ArrayList<ListData>(mData.getItems()), mConfig, position);
        }
    }

    private class PostsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero rows until data exists, so the list shows its empty view.
            return mData == null ? 0 : mData.getListCount();
        }

        @Override
        public ListData getItem(int position) {
            return mData.getListItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, since rows have no other key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given; title, description and thumbnail are all set
            // again below, so nothing from the previous post stays.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_posts_list, parent, false);
            ListData item = getItem(position);
            AppTheme theme = DataController.getAppTheme();
            TextView title = (TextView) row.findViewById(R.id.postsListItem_title);
            TextView description = (TextView) row.findViewById(R.id.postsListItem_description);
            title.setTypeface(theme.font);
            description.setTypeface(theme.font);
            title.setText(item.title);
            description.setText(item.description);
            ImageView thumbnail = (ImageView) row.findViewById(R.id.postsListItem_thumbnail);
            // AQuery loads the thumbnail into the row's image view with its memory and file caches
            // turned on.
            new AQuery(row).id(thumbnail).image(item.thumbnailURL, true, true);
            return row;
        }
    }
}
