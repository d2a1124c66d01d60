/*
 * Shows one post's detail: a header view with title, author, date and a vertical stack of
 * multimedia items, above a list of comments. getFragment packs the list entry and its index into
 * arguments; onViewCreated reads them, or the saved state, and calls setData. setData either
 * renders detail data it already has or from the cache, or starts a network fetch whose parsed
 * result returns through onDetailParseFinished back into setData. Fetch progress goes to an
 * OnNetworkFetchListener, and taps on item images either play a video or go to the host activity's
 * OnThumbnailClickedListener.
 */
package com.obmenix.android.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.dorvofen.comments.model.PhunCommentData;
import com.dorvofen.comments.views.PhunCommentListFragment;
import com.obmenix.android.R;
import com.obmenix.android.ctrl.Cacher;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.ctrl.parsers.DetailParser;
import com.obmenix.android.model.DetailData;
import com.obmenix.android.model.ListData;
import com.obmenix.android.model.MultimediaListData;
import com.obmenix.android.utility.Utility;
import com.obmenix.android.view.activity.VideoPlayer;
import com.obmenix.android.view.custom.MultimediaItemView;
import com.obmenix.android.view.custom.PostDetailView;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

@SuppressLint("NewApi")
public class PostDetailFragment extends BaseFragment implements
        DetailParser.OnDetailParsedListener, View.OnClickListener {

    private PostDetailView mPostDetailView;
    private DetailData mData;
    private ListData mConfigData;
    private PhunCommentListFragment.CommentListAdapter mListAdapter;
    private ListView mListView;
    private OnAddCommentClickListener mAddCommentClickListener;
    private OnThumbnailClickedListener mOnThumbnailClickedListener;
    private int mDetailDataIndex;

    /**
     * An empty list adds a no-data cell unless the adapter already has rows and is showing that
     * cell, which keeps repeated empty updates from stacking cells. A non-empty list replaces the
     * adapter's comments. A null list throws, since its size is read first.
     */
    public void setCommentData(List<PhunCommentData> comments) {
        if (comments.size() == 0 && (mListAdapter.getCount() == 0 || !mListAdapter.isShowingNoData())) {
            mListAdapter.addNoDataCell();
        }
        else if (comments.size() > 0) {
            mListAdapter.updateComments(comments);
        }
    }

    /**
     * Looks for the first adapter row with the same text and an author that is not valid, copies
     * the given comment into that row in place and refreshes. If no row matches, nothing is added.
     */
    public void addComment(PhunCommentData comment) {
        for (PhunCommentData data: mListAdapter.getData()) {
            if (data.comment.equals(comment.comment) && !data.author.isValid()) {
                data.copy(comment);
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public interface OnAddCommentClickListener extends EventListener {
        public void onAddCommentClick(PostDetailFragment f);
        public void onCommentCanceled(PostDetailFragment f);
    }

    /**
     * The host activity must implement this. It receives this fragment's list index, the whole
     * detail data and the position of the tapped item.
     */
    public interface OnThumbnailClickedListener  {
        public void onThumbnailClicked(int position, DetailData data, int imageIndex);
    }

    /**
     * The host activity is cast here, so attaching to an activity that lacks the interface throws
     * a ClassCastException naming that activity.
     */
    public void onAttach(Activity activity) {
        try {
            mOnThumbnailClickedListener = (OnThumbnailClickedListener) getActivity();
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnThumbnailClickedListener");
        }
        super.onAttach(activity);
    }

    /**
     * These keys are shared by the arguments and the saved state. getFragment never writes DATA or
     * COMMENTS, so on first creation the DATA read yields null, and setData then loads from the
     * cache or the network.
     */
    private interface BundleKeys {
        public String LISTDATA = "detailFragmentBundleListDataKey";
        public String DATA = "detailFragmentBundleItemsDataKey";
        public String LISTDATAINDEX = "detailFragmetnBundleListDataIndexKey";
        public String COMMENTS = "detailFragmentBundleComments";
    }

    /**
     * The listeners are kept in fields, not in the bundle. The network listener is set while mData
     * is still null, so it gets no immediate onNetworkFinished call.
     */
    public static PostDetailFragment getFragment(ListData data, int listDataIndex, OnAddCommentClickListener commentListener, OnNetworkFetchListener networkListener) {
        Bundle args = new Bundle();
        args.putParcelable(BundleKeys.LISTDATA, data);
        args.putInt(BundleKeys.LISTDATAINDEX, listDataIndex);
        PostDetailFragment frag = new PostDetailFragment();
        frag.setArguments(args);

        frag.setOnAddCommentClickListener(commentListener);
        frag.setOnNetworkFetchListener(networkListener);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_post_detail, container, false);
        mListView = (ListView) v.findViewById(R.id.listView_post_detail);

        // A fresh header view is built on each view creation, and onViewCreated later adds it to
        // the list.
        mPostDetailView = new PostDetailView(v.getContext());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the fields, including both listeners, across configuration
        // changes.
        setRetainInstance(true);

        ArrayList<PhunCommentData> comments = new ArrayList<PhunCommentData>();

        // Restore path: the title and content are set only when saved config data exists. A null
        // saved DATA makes setData fetch again. The comments come back from the bundle.
        if (savedInstanceState != null) {
            mConfigData = savedInstanceState.getParcelable(BundleKeys.LISTDATA);
            mData = savedInstanceState.getParcelable(BundleKeys.DATA);
            mDetailDataIndex = savedInstanceState.getInt(BundleKeys.LISTDATAINDEX);
            if (mConfigData != null) {
                mPostDetailView.getTitleView().setText(mConfigData.title);
                setAuthor(null);
                setDate(null);
                setData(savedInstanceState.getParcelable(BundleKeys.DATA));
            }
            comments = savedInstanceState.getParcelableArrayList(BundleKeys.COMMENTS);
        }
        else {
            // First-creation path: mConfigData must be in the arguments, or the title line throws.
            Bundle args = getArguments();
            mConfigData = args.getParcelable(BundleKeys.LISTDATA);
            mData = args.getParcelable(BundleKeys.DATA);
            mPostDetailView.getTitleView().setText(mConfigData.title);
            setAuthor(null);
            setDate(null);
            setData(args.getParcelable(BundleKeys.DATA));
            mDetailDataIndex = args.getInt(BundleKeys.LISTDATAINDEX);
        }

        // On older platform versions a header has to be added before setAdapter, so this order
        // matters.
        mListView.addHeaderView(mPostDetailView);
        mListAdapter = new PhunCommentListFragment.CommentListAdapter(view.getContext(), comments);
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putParcelable(BundleKeys.LISTDATA, mConfigData);
        out.putParcelable(BundleKeys.DATA, mData);
        out.putInt(BundleKeys.LISTDATAINDEX, mDetailDataIndex);

        // putParcelableArrayList needs an ArrayList, so the adapter's rows are copied into one.
        // The adapter must already exist, which onViewCreated ensures.
        ArrayList<PhunCommentData> comments = new ArrayList<PhunCommentData>();
        comments.addAll(mListAdapter.getData());
        out.putParcelableArrayList(BundleKeys.COMMENTS, comments);
    }

    /**
     * Plays the video at the given index, showing an AdColony interstitial first when one is active.
     * Shows an error dialog when no network is available.
     */
    private void playVideo(int index) {
        if (Utility.isNetworkAvailable(getActivity())) {
            DataController data = DataController.getInstance();
            // The interstitial is used only when ads are enabled and the zone status is "active"
            // in any letter case. Otherwise the player starts at once.
            if(data.isAdColonyEnabled() && AdColony.statusForZone(data.getAdColonyInterstitialZoneId()).equalsIgnoreCase("active")){
                new AdColonyVideoAd(data.getAdColonyInterstitialZoneId()).withListener(new AdColonyAdListener() {
                    @Override
                    public void onAdColonyAdStarted(AdColonyAd ad) {

                    }
                    @Override
                    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
                        Log.d("AdColony", "Interstitial Ad Attempt Finished: " + ad);
                        logVideoEvent(mData.title);
                        VideoPlayer.startActivity(getActivity(), mData.getListItem(index).videoURL);
                    }
                }).show();
            }else{
                logVideoEvent(mData.title);
                VideoPlayer.startActivity(getActivity(), mData.getListItem(index).videoURL);
            }

        } else {
            showErrorDialog(Utility.getNoNetconnMessage(getActivity()));
        }
    }

    /**
     * Sets the list data for the article.  If it is different than the existing, all content is cleared
     * and new content is fetched.
     */
    public void setListData(ListData data) {
        // Acts only when config data is already set and differs from the new value. Before
        // onViewCreated the call is ignored. Old item views are removed first, so the items
        // rebuilt by setData(null) do not pile onto them.
        if (mConfigData != null && !mConfigData.equals(data)) {
            mConfigData = data;
            mPostDetailView.getMultiMediaContentView().removeAllViews();
            setData(null);
        }
    }

    public DetailData getData() {
        return mData;
    }

    public boolean hasData() {
        return getData() != null;
    }

    private void setAuthor(String author) {
        // A null author prints just "By: ".
        mPostDetailView.getAuthorView().setText(String.format("By: %s", author == null ? "" : author));
    }

    private void setDate(String date) {
        // Removes a trailing time and numeric zone. For example, " 10:20:30 +0000" at the end is
        // stripped, leaving the date part. A named zone such as "GMT" does not match and is kept.
        String s = date == null ? "" : date.replaceAll("( ([\\d]{2}[:]{0,1}){3} [-+\\d]+)", "");
        mPostDetailView.getPublishDateView().setText(String.format("Published: %s", s));
    }

    public void setData(DetailData data) {
        mData = data;
        // Reloads when no data is given or the given data asks to be refreshed. A cache hit on the
        // config URL is used directly; a miss starts a fetch.
        if (mData == null || data.shouldUpdate()) {
            String url = mConfigData.configURL;
            DetailData cachedData = Cacher.getCachedDetail(url);
            if (cachedData == null) {
                // A false return means no fetch began. The user sees the no-connection dialog and
                // the listener gets onNoNetwork. On success only onNetworkStart is sent here, and
                // rendering waits for onDetailParseFinished to call setData with the parsed data.
                if (!DataController.getInstance().fetchDetailData(url, this)) {
                    showErrorDialog(Utility.getNoNetconnMessage(getActivity()));
                    if (mNetworkListener != null) {
                        mNetworkListener.onNoNetwork();
                    }
                    return;
                }
                if (mNetworkListener != null) {
                    mNetworkListener.onNetworkStart();
                }
                return;
            }
            else {
                mData = cachedData;
            }
        }

        // The title always comes from the list entry, overriding any title in the detail data.
        mData.title = mConfigData.title;
        mPostDetailView.getTitleView().setText(mData.title);
        setAuthor(mData.author);
        setDate(mData.date);

        // Check to see if it is just a single image/video with no list
        if (mData.getListCount() <= 0) {
            MultimediaListData mediaItem = new MultimediaListData();
            mediaItem.description = mData.mDescription;
            mediaItem.imageURL = mData.mImageURL;
            mediaItem.fullResImageURL = mData.mFullResImageURL;
            mediaItem.videoURL = mData.mVideoURL;
            mediaItem.title = mData.title;
            if (!TextUtils.isEmpty(mData.mType)) {
                mediaItem.type = mData.mType;
            }
            else {
                mediaItem.type = mConfigData.type;
            }
            mData.addListItem(mediaItem);
        }
        mPostDetailView.getMultiMediaContentView().setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < mData.getListCount(); i++) {
            MultimediaListData mediaItem = mData.getListItem(i);
            MultimediaItemView v = new MultimediaItemView(getActivity());
            v.setListData(mediaItem);
            
            //add for detail image and play listener
            ImageView playIcon = (ImageView) v.findViewById(R.id.detail_videoPlay_image);
            playIcon.setOnClickListener(this);
            ImageView thumbnail = (ImageView) v.findViewById(R.id.img_thumbnail);
            thumbnail.setOnClickListener(this);
            // Each view is inserted at position i, so a child's index equals its item index, which
            // onClick relies on.
            mPostDetailView.getMultiMediaContentView().addView(v, i);
        }
        if (mNetworkListener != null) {
            // Sent only after the content has been rendered, whether it came from the cache or
            // from a fetch.
            mNetworkListener.onDataRecieved(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Frees each item view's images. A child can be missing when there are fewer views than
        // items, for example while a fetch is pending, so null children are skipped.
        if (mData != null) {
            mPostDetailView.getMultiMediaContentView().setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < mData.getListCount(); i++) {
                MultimediaItemView v = (MultimediaItemView) mPostDetailView.getMultiMediaContentView().getChildAt(i);
                if (v != null) {
                    v.destroyImages();
                }
            }
        }
        super.onDestroyView();
    }

    public interface OnNetworkFetchListener extends EventListener {
        public void onNetworkStart();
        public void onNetworkFinished();
        public void onDataRecieved(PostDetailFragment f);
        public void onNoNetwork();
    }

    public void setOnAddCommentClickListener(OnAddCommentClickListener l) {
        mAddCommentClickListener = l;
    }

    private OnNetworkFetchListener mNetworkListener;
    public void setOnNetworkFetchListener(OnNetworkFetchListener l) {
        // A listener set for the first time while data is already loaded gets onNetworkFinished
        // right away. Replacing an existing listener sends nothing.
        if (mNetworkListener == null && l != null && mData != null) {
            l.onNetworkFinished();
        }
        mNetworkListener = l;
    }

    @Override
    public void onDetailParseFinished(DetailData data) {
        // A null result shows a parse error for the config URL. Data is applied only while
        // attached, because setData builds views with the activity. onNetworkFinished is sent in
        // every case.
        if (data == null) {
            Utility.displayParseError(this, mConfigData.configURL);

        } else if (getActivity() != null) {
            setData(data);
        }
        if (mNetworkListener != null) {
            mNetworkListener.onNetworkFinished();
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.detail_videoPlay_image:
        case R.id.img_thumbnail:
            ViewGroup parentOfMultimediaItem;
            View multimediaItem;
            int index;
            // Climbs three parents from the tapped image to the item view, so this depends on how
            // deeply the item layout nests these images.
            multimediaItem = (View) v.getParent().getParent().getParent();
            parentOfMultimediaItem = (ViewGroup) multimediaItem.getParent();
            index = parentOfMultimediaItem.indexOfChild(multimediaItem);
            if (mData != null) {
                // The choice rests on the top-level video URL, not on the tapped item. Playback
                // then uses the video URL of the item at the computed index.
                if (!TextUtils.isEmpty(mData.mVideoURL)) {
                    playVideo(index);
                }else{
                    mOnThumbnailClickedListener.onThumbnailClicked(mDetailDataIndex, mData, index);
                }
            }
            break;
        default:
            break;
        }
    }
}
