/*
 * Shows a swipeable full-screen pager of image items gathered from a list of configs, then tells
 * the caller which config was on screen when the user leaves. At creation, each config's detail is
 * read from the cache. Configs that are not cached are fetched, and their items are appended when
 * onDetailParseFinished runs. The adapter shares the same list as mData, so items added through
 * either reference appear as pages after notifyDataSetChanged. mDataIndexMapping runs parallel to
 * that list, and the adapter asks for more section data as paging nears the end.
 */
package com.obmenix.android.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.sessionm.api.SessionM;
import com.obmenix.android.R;
import com.obmenix.android.ctrl.Cacher;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.ctrl.parsers.DetailParser;
import com.obmenix.android.ctrl.parsers.SectionParser;
import com.obmenix.android.model.ConfigItem;
import com.obmenix.android.model.DetailData;
import com.obmenix.android.model.ListData;
import com.obmenix.android.model.MultimediaListData;
import com.obmenix.android.model.SectionData;
import com.obmenix.android.utility.Utility;
import com.obmenix.android.view.custom.DMViewPager;
import com.obmenix.android.view.fragment.FullScreenFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Fields such as mCurrentIndex, mViewPager, mHasSkippedAnalytic and START_INDEX_KEY are not
 * declared here, so they come from BaseDemandMediaActivity.
 */
public class MultiMediaItemFullScreenActivity extends BaseDemandMediaActivity
        implements ViewPager.OnPageChangeListener, DetailParser.OnDetailParsedListener {

    /**
     * Fallback item type used when a detail carries no type of its own; onDetailParseFinished also
     * passes it because the originating ListData type is not at hand there.
     */
    private static final String DEFAULT_ITEM_TYPE = "Photo";

    /**
     * Keys for intent extras and saved state; DATA_INDEX_MAPPING is only written to and read from
     * the saved-state bundle.
     */
    private interface DataKeys {
        String LIST_DATA = "FullScreenActivityDataKey";
        String CONFIG_LIST_DATA = "FullScreenActivityConfigListData";
        String DETAIL_DATA_INDEX = "FullScreenActivityDetailDataIndex";
        String DATA_INDEX_MAPPING = "FullScreenActivityDataIndexMapping";
        String CONFIG_ITEM = "FullScreenActivityBundleConfigItemKey";

    }

    /**
     * Same list object the pager adapter holds as mImageData, so additions here become pages.
     */
    private List<MultimediaListData> mData;
    private ArrayList<ListData> mConfigs;
    private int mStartIndex;
    private int mDetailDataIndex;
    /**
     * Holds one entry per item in mData: entry i is the mConfigs index of the config that item i
     * came from.
     */
    private ArrayList<Integer> mDataIndexMapping;
    private ConfigItem mConfigItem;
    private FullScreenPagerAdapter mPagerAdapter;

    /**
     * Callers must pass ArrayList instances for both lists, because they are cast before being
     * stored as extras.
     */
    public static void startActivity(int requestCode, Activity activity, List<MultimediaListData> data,
                                     int index, List<ListData> listData, int detailDataIndex,
                                     ConfigItem configItem) {

        Intent intent = new Intent(activity, MultiMediaItemFullScreenActivity.class);
        intent.putParcelableArrayListExtra(DataKeys.LIST_DATA, (ArrayList<MultimediaListData>) data);
        intent.putExtra(START_INDEX_KEY, index);
        intent.putParcelableArrayListExtra(DataKeys.CONFIG_LIST_DATA, (ArrayList<ListData>) listData);
        intent.putExtra(DataKeys.DETAIL_DATA_INDEX, detailDataIndex);
        intent.putExtra(DataKeys.CONFIG_ITEM, configItem);
        activity.startActivityForResult(intent, requestCode);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimedia_full_screen);

        if (savedInstanceState != null) {
            mData = savedInstanceState.getParcelableArrayList(DataKeys.LIST_DATA);
            mConfigs = savedInstanceState.getParcelableArrayList(DataKeys.CONFIG_LIST_DATA);
            mDetailDataIndex = savedInstanceState.getInt(DataKeys.DETAIL_DATA_INDEX);
            mDataIndexMapping = savedInstanceState.getIntegerArrayList(DataKeys.DATA_INDEX_MAPPING);
            mCurrentIndex = mDetailDataIndex;
            mConfigItem = savedInstanceState.getParcelable(DataKeys.CONFIG_ITEM);
        } else {
            Intent intent = getIntent();
            mData = new ArrayList<MultimediaListData>();
            mConfigs = intent.getParcelableArrayListExtra(DataKeys.CONFIG_LIST_DATA);
            mDetailDataIndex = intent.getIntExtra(DataKeys.DETAIL_DATA_INDEX, 0);
            mStartIndex = intent.getIntExtra(START_INDEX_KEY, 0);
            mConfigItem = intent.getParcelableExtra(DataKeys.CONFIG_ITEM);

            mDataIndexMapping = new ArrayList<Integer>();

            // Builds mData and its mapping config by config. Configs that are not cached add
            // nothing now and start an asynchronous detail fetch instead.
            for (int i = 0; i < mConfigs.size(); i++) {
                List<MultimediaListData> items = loadDetailDataFromListData(mConfigs.get(i), true);

                if (i == mDetailDataIndex) {
                    // The value is taken before config i's items are appended, so it is the offset
                    // of that config's first item plus mStartIndex. Example: config 0 yields 4
                    // items, detail index 1 and start index 2 give page 6.
                    mCurrentIndex = mData.size() + mStartIndex;
                }

                if (items != null) {
                    mData.addAll(items);
                    int size = items.size();
                    for (int j = 0; j < size; j++) {
                        mDataIndexMapping.add(i);
                    }
                }
            }
        }

        mPagerAdapter = new FullScreenPagerAdapter(getSupportFragmentManager(), mData);
        mViewPager = (DMViewPager) findViewById(R.id.fullscreen_viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(mCurrentIndex);

        // On a new pager, setCurrentItem(0) does not change the page, so onPageSelected is not
        // called for it; it is called here so the first page is still logged, if there is one.
        if (mCurrentIndex == 0 && !mData.isEmpty()) {
            onPageSelected(mCurrentIndex);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * Logs "view_full_photo" when SessionM is in use, plus "lucky_photo" when nextInt(100) falls
     * in 0..19, which is a 20 in 100 chance. It then logs a full-screen event with the title.
     */
    private void logViewPhoto(String title) {
        if (Utility.usingSessionM()) {
            SessionM.getInstance().logAction("view_full_photo");
            Random random = new Random();
            if (random.nextInt(100) < 20) {
                SessionM.getInstance().logAction("lucky_photo");
            }
        }

        Map<String, String> options = new HashMap<String, String>();
        options.put("title", title);
        logFullscreenEvent(title, options);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because mData is either created as an ArrayList or restored by
        // getParcelableArrayList.
        outState.putParcelableArrayList(DataKeys.LIST_DATA, (ArrayList<MultimediaListData>) mData);
        outState.putParcelableArrayList(DataKeys.CONFIG_LIST_DATA, mConfigs);
        outState.putInt(DataKeys.DETAIL_DATA_INDEX, mDetailDataIndex);
        outState.putIntegerArrayList(DataKeys.DATA_INDEX_MAPPING, mDataIndexMapping);
        outState.putParcelable(DataKeys.CONFIG_ITEM, mConfigItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reloads the same saved fields that onCreate already read from this bundle.
        super.onRestoreInstanceState(savedInstanceState);
        mData = savedInstanceState.getParcelableArrayList(DataKeys.LIST_DATA);
        mConfigs = savedInstanceState.getParcelableArrayList(DataKeys.CONFIG_LIST_DATA);
        mDetailDataIndex = savedInstanceState.getInt(DataKeys.DETAIL_DATA_INDEX);
        mDataIndexMapping = savedInstanceState.getIntegerArrayList(DataKeys.DATA_INDEX_MAPPING);
        mConfigItem = savedInstanceState.getParcelable(DataKeys.CONFIG_ITEM);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(PostDetailActivity.EXTRA_CONFIGS, mConfigs);
        // The caller gets back the mConfigs index of the page being shown, not the pager position,
        // or its own index while no page is there.
        intent.putExtra(PostDetailActivity.EXTRA_INDEX, mDataIndexMapping.isEmpty() ? mDetailDataIndex : mDataIndexMapping.get(mCurrentIndex));
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item, including home/up, sets the same result as the back button
        // before the base class handles it.
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(PostDetailActivity.EXTRA_CONFIGS, mConfigs);
        intent.putExtra(PostDetailActivity.EXTRA_INDEX, mDataIndexMapping.isEmpty() ? mDetailDataIndex : mDataIndexMapping.get(mCurrentIndex));
        setResult(RESULT_OK, intent);

        return super.onOptionsItemSelected(item);
    }

    /**
     * getActionBarTitle returns an empty string, so this leaves the action bar with no title text.
     */
    private void updateActionBarTitle() {
        String title = getActionBarTitle();
        getSupportActionBar().setTitle(title);
    }

    private String getActionBarTitle() {
        return "";
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Any scroll movement sets this inherited flag.
        mHasSkippedAnalytic = true;
    }

    @Override
    public void onPageSelected(int index) {
        // The pager position goes through the mapping to reach the config, so the logged title is
        // the config's title, not the item's.
        logViewPhoto(mConfigs.get(mDataIndexMapping.get(index)).title);

        mCurrentIndex = index;
        updateActionBarTitle();
        supportInvalidateOptionsMenu();
    }

    /**
     * Returns the processed items when the config's detail is cached, and null otherwise. When the
     * detail is not cached and isPagination is true, it also starts an asynchronous fetch whose
     * result arrives at onDetailParseFinished.
     */
    private List<MultimediaListData> loadDetailDataFromListData(
            ListData listData, boolean isPagination) {

        List<MultimediaListData> data = null;
        String url = listData.configURL;
        DetailData detailData = Cacher.getCachedDetail(url);
        if (detailData != null) {
            data = processNewData(detailData, listData.type);
        } else if (isPagination) {
            DataController.getInstance().fetchDetailData(url, this);
        }

        return data;
    }

    @Override
    public synchronized void onDetailParseFinished(DetailData detailData) {
        if (detailData != null) {
            List<MultimediaListData> newData = processNewData(detailData, DEFAULT_ITEM_TYPE);
            // Items that arrive asynchronously are mapped to the config their detail came from.
            int newIndex = 0;
            // Finds the first config whose configURL matches the one the detail came from, so the
            // new items map to that config's index.
            while (!mConfigs.get(newIndex).configURL.equals(detailData.configURL)) {
                newIndex++;
            }
            int size = newData.size();
            for (int i = 0; i < size; i++) {
                mDataIndexMapping.add(newIndex);
            }
            // Adds to the shared list and reallocates the fragment array so its length matches the
            // new count.
            mPagerAdapter.addData(newData);
            updateActionBarTitle();
        }
    }

    /**
     * Returns null only for a null detail. Otherwise it returns the detail's items with every
     * entry lacking an imageURL dropped.
     */
    private static List<MultimediaListData> processNewData(DetailData detailData, String type) {
        List<MultimediaListData> newData;
        if (detailData == null) {
            newData = null;
        } else {

            // Check for non gallery detail data being fetched
            if (detailData.getItems() != null && detailData.getListCount() <= 0) {
                MultimediaListData template = new MultimediaListData();
                template.description = detailData.mDescription;
                template.title = detailData.title;
                template.imageURL = detailData.mImageURL;
                template.fullResImageURL = detailData.mFullResImageURL;
                template.videoURL = detailData.mVideoURL;

                if (detailData.mType != null) {
                    template.type = detailData.mType;
                } else {
                    template.type = type;
                }
                detailData.addListItem(template);
            }

            newData = new ArrayList<MultimediaListData>();
            for (MultimediaListData data : detailData.getItems()) {
                // Remove entries without images
                if (!TextUtils.isEmpty(data.imageURL)) {
                    newData.add(data);
                }
            }
        }
        return newData;
    }

    /**
     * Creates one FullScreenFragment per item and keeps a position-indexed array of live
     * fragments. It is also the listener for section pages fetched when paging nears the end.
     */
    private class FullScreenPagerAdapter extends FragmentPagerAdapter
            implements SectionParser.OnSectionParsedListener {

        private final List<MultimediaListData> mImageData;
        /**
         * Its length is kept equal to the item count, and it is reallocated whenever items are
         * added.
         */
        private FullScreenFragment[] mFragments;

        private boolean mIsFetchingNextSet;

        public FullScreenPagerAdapter(FragmentManager fm, List<MultimediaListData> data) {
            super(fm);
            mImageData = data;
            // Sized to the initial list; slots are filled in instantiateItem and cleared in
            // destroyItem.
            mFragments = new FullScreenFragment[mImageData.size()];
            mIsFetchingNextSet = false;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FullScreenFragment fragment = ((FullScreenFragment) super.instantiateItem(container, position));
            mFragments[position] = fragment;
            // Triggers within the last two positions: with 10 items, positions 8 and 9 give 2 and
            // 1.
            if (mFragments.length - position < 3) {
                fetchNextSet();
            }

            return fragment;
        }

        private void fetchNextSet() {
            // The flag lets only one section fetch run at a time. onSectionParseFinished clears
            // it. A search list has no next page to ask for: its URL carries no query.
            if (!mIsFetchingNextSet && mImageData != null && !mConfigItem.getIsSearch()) {
                mIsFetchingNextSet = true;
                // Passes mConfigs.size() + 1 as the index argument, so with five configs held it
                // asks for 6.
                fetchData(mConfigs.size() + 1);
            }
        }

        private void fetchData(int index) {
            DataController.getInstance()
                    .fetchSectionData(mConfigItem.configURL, index, this);
        }

        @Override
        public Fragment getItem(int position) {
            MultimediaListData data = getData(position);
            return FullScreenFragment.getFragment(data);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mFragments[position] = null;
        }

        @Override
        public int getCount() {
            // Reads the shared list, so items added through mData count as soon as the adapter is
            // notified.
            return mImageData.size();
        }

        public MultimediaListData getData(int index) {
            return mImageData.get(index);
        }

        public void addData(List<MultimediaListData> data) {
            mImageData.addAll(data);
            // The new array drops references to fragments already instantiated until the pager
            // re-instantiates them.
            mFragments = new FullScreenFragment[mImageData.size()];
            notifyDataSetChanged();
        }

        @Override
        public void onSectionParseFinished(SectionData sectionData, boolean isPagination) {
            // A failed parse only clears the flag, so the next instantiateItem near the end can
            // try again.
            if (sectionData == null) {
                mIsFetchingNextSet = false;
                return;
            }

            List<ListData> listData = sectionData.getItems();
            List<MultimediaListData> newData = new ArrayList<MultimediaListData>();

            for (int i = 0; i < listData.size(); i++) {
                ListData ldata = listData.get(i);
                // ListData already present (by equals) is skipped, which keeps a repeated section
                // page from adding configs twice.
                if (!mConfigs.contains(ldata)) {

                    // Cached configs add their items now. Uncached ones start a detail fetch, and
                    // their items arrive later through onDetailParseFinished.
                    List<MultimediaListData> items = loadDetailDataFromListData(ldata, true);
                    if (items != null) {
                        int size = items.size();
                        for (int j = 0; j < size; j++) {

                            // Items already in mData are skipped, so no page shows twice; the
                            // mapping entry is added only with its item, at the index ldata gets
                            // in mConfigs below.
                            if (!mData.contains(items.get(j))) {
                                mData.add(items.get(j));
                                mDataIndexMapping.add(mConfigs.size());
                            }
                        }
                    }

                    // The config is added even when its items are not cached yet, so
                    // onDetailParseFinished can later find it by configURL.
                    mConfigs.add(ldata);
                }
            }

            // Items were appended straight to mData, which is mImageData, so only the fragment
            // array and the pager need refreshing.
            mFragments = new FullScreenFragment[mImageData.size()];
            notifyDataSetChanged();
            // Cleared last, after the pager has been notified, so a fetch that instantiateItem
            // triggers during the refresh is still blocked.
            mIsFetchingNextSet = false;
        }
    }
}
