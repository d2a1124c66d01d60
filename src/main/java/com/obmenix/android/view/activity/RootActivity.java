/*
 * Shows a tabbed pager of post lists, one tab per config item from DataController, with a
 * ViewPagerIndicator that also manages a collapsible "more" menu. The nested adapter builds a
 * PostsListFragment for each tab and registers this activity as its fetch and interaction
 * listener. It also keeps the live fragment for each position, so the refresh item can reach the
 * current tab's fragment. The fragments' fetch start and end callbacks drive a counter that swaps
 * the refresh icon for a progress view. Page selection updates mCurrentIndex, logs analytics and,
 * for OPTION1 apps, switches the action bar between logo and title.
 */
package com.obmenix.android.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jirbo.adcolony.AdColony;
import com.sessionm.api.SessionM;
import com.obmenix.android.R;
import com.obmenix.android.core.DmApplication;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.model.ConfigData;
import com.obmenix.android.model.ConfigItem;
import com.obmenix.android.utility.Utility;
import com.obmenix.android.view.custom.DMViewPager;
import com.obmenix.android.view.custom.ErrorDialog;
import com.obmenix.android.view.fragment.PostsListFragment;
import com.obmenix.android.view.indicator.ViewPagerIndicator;

import java.util.List;
import java.util.Locale;

public class RootActivity extends BaseDemandMediaActivity implements ViewPager.OnPageChangeListener, PostsListFragment.OnPostListDataFectchListener, PostsListFragment.OnUserInteractionListener {
    /**
     * SHOW_MENU is the bundle key under which onSaveInstanceState stores, and
     * onRestoreInstanceState reads, whether the more menu was open.
     */
    protected interface RootActivityKeys {
        static final String DATA_KEY = "data_key";
        static final String fragment_key = "POSTS_FRAGMENT_KEY";
        static final String tag = "POSTS_FRAGMENT_TAG";
        static final String SHOW_MENU = "rootActivity_showMenu";
    }

    /**
     * Pages come from the config item list, one fragment per item, with page titles from each
     * item's title.
     */
    private static class DemandMediaPagerAdater extends FragmentPagerAdapter {
        private final List<ConfigItem> data_;
        /**
         * Holds the fragment attached at each position, or null when the page is not instantiated
         * or was destroyed; it is sized once from the list, so the list must not grow afterwards.
         */
        private final PostsListFragment[] fragments_;
        private final PostsListFragment.OnPostListDataFectchListener mFetchListener;
        private final PostsListFragment.OnUserInteractionListener mInteractionListener;

        public DemandMediaPagerAdater(FragmentManager fm, List<ConfigItem> data, PostsListFragment.OnPostListDataFectchListener listener, PostsListFragment.OnUserInteractionListener interactionListener) {
            super(fm);
            data_ = data;
            fragments_ = new PostsListFragment[data.size()];
            mFetchListener = listener;
            mInteractionListener = interactionListener;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem reuses a fragment the FragmentManager already holds under its
            // tag, as after recreation, or else calls getItem; setting listeners here therefore
            // also covers restored fragments that getItem never built.
            PostsListFragment object = (PostsListFragment) super.instantiateItem(container, position);
            fragments_[position] = object;
            object.setOnPostListDataFectchListener(mFetchListener);
            object.setOnUserInteractionListener(mInteractionListener);
            return object;
        }

        @Override
        public PostsListFragment getItem(int index) {
            ConfigItem config = data_.get(index);
            return PostsListFragment.getFragment(config, mFetchListener, mInteractionListener);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PostsListFragment frag = (PostsListFragment) object;
            // Detached fragments lose their listeners so they cannot call back into the activity
            // while off screen.
            frag.setOnPostListDataFectchListener(null);
            frag.setOnUserInteractionListener(null);
            super.destroyItem(container, position, object);
            // Clearing the slot makes itemForIndex return null, so requestData skips a page that
            // is not attached.
            fragments_[position] = null;
        }

        @Override
        public int getCount() {
            return data_.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // get returns null for an out-of-range position, giving a null title instead of an
            // exception; a title "Top Films" becomes "TOP FILMS" in the default locale.
            ConfigItem item = get(position);
            return item == null ? null : item.title.toUpperCase(Locale.getDefault());
        }

        public ConfigItem get(int index) {
            return (index >= 0 && index < data_.size()) ? data_.get(index) : null;
        }

        /**
         * No bounds check: index must lie in 0 to getCount()-1, and the result is null for a page
         * not currently instantiated.
         */
        public PostsListFragment itemForIndex(int index) {
            return fragments_[index];
        }
    }
    
    private ViewPagerIndicator mIndicator;
    private DemandMediaPagerAdater mPagerAdapter;
    /**
     * Number of post fetches in flight across all tabs; while above zero, the refresh item shows a
     * progress view.
     */
    private int mSpinnerCount;
    /**
     * Host of the launch URI, or empty when there is none; it is only read in onCreate to pick the
     * starting tab.
     */
    String Hostname = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        
        // A launch through a URI chooses the starting tab by its host. Without a URI or its host,
        // Hostname stays empty and no tab is forced.
        if (getIntent().getData() != null && getIntent().getData().getHost() != null)
        {
        Hostname = getIntent().getData().getHost();
        }
        mViewPager = (DMViewPager)findViewById(R.id.rootActivity_viewPager);
        mIndicator = (ViewPagerIndicator)findViewById(R.id.rootActivity_viewPagerTitle);
        mIndicator.setOnPageChangeListener(this);
        // This activity is passed as both the fetch and the interaction listener, so every tab
        // reports to the same spinner counter and the same more-menu collapse.
        mPagerAdapter = new DemandMediaPagerAdater(getSupportFragmentManager(), DataController.getConfigData().getConfigItems(), this, this);
        mViewPager.setAdapter(mPagerAdapter);
        mIndicator.setViewPager(mViewPager);
        
        LinearLayout container = (LinearLayout)findViewById(R.id.rootActivity_more);
        mIndicator.setMoreContainer(container);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setIcon(R.drawable.main_logo);
        
        setSupportProgressBarIndeterminateVisibility(false);
        // Exact, case-sensitive host mapping: featured goes to tab 0, comingsoon to 1, outnow to 2
        // and topfilms to 3; any other host leaves the pager on its default tab.
        if(Hostname.equals("featured"))
        {
        	mIndicator.setCurrentItem(0);
        }
        if(Hostname.equals("comingsoon"))
        {
        	mIndicator.setCurrentItem(1);
        }
        if(Hostname.equals("outnow"))
        {
        	mIndicator.setCurrentItem(2);
        }
        if(Hostname.equals("topfilms"))
        {
        	mIndicator.setCurrentItem(3);
        }		
        
        DmApplication app = (DmApplication)getApplication();
        DataController data = DataController.getInstance();
        
		// AdColony is set up only when the controller enables it, with an options string built
		// from the app version, for example "version:" + version + ",store:google", plus the app
		// and zone ids.
		if( data.isAdColonyEnabled() ){
			AdColony.configure( this, "version:" + app.getVersion() + ",store:google", 
					data.getAdColonyAppId(), 
					data.getAdColonyFeedZoneId(),
					data.getAdColonyInterstitialZoneId() ); 
		}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(RootActivityKeys.SHOW_MENU, mIndicator.isShowingMenu());
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        boolean show = inState.getBoolean(RootActivityKeys.SHOW_MENU);
        // Re-selects the tab held in mCurrentIndex, then reopens the more menu only if it was open
        // when the state was saved.
        mIndicator.setCurrentItem(mCurrentIndex);
        if (show) {
            mIndicator.showMoreMenu(show);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mIsFirstLoad) {
            logAppLaunch();
        }
        // On first load, with tab 0 current, the first tab's list view is logged here; other tabs
        // are logged from onPageSelected.
        if (mCurrentIndex == 0 && mPagerAdapter != null && mIsFirstLoad) {
            String title = mPagerAdapter.get(0).title;
            logListView(title);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open more menu first and only leaves the activity when the menu is
        // already closed.
        if (mIndicator.isShowingMenu()) {
            mIndicator.showMoreMenu(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.root_screen, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshIcon = menu.findItem(R.id.menuRoot_refresh);
        if (refreshIcon != null) {
            View actionView = refreshIcon.getActionView();
            // The action view changes only when the spinner state differs from what is shown; for
            // example, a count of 2 with the progress view already set leaves it alone.
            if (mSpinnerCount > 0 && actionView == null) {
                refreshIcon.setActionView(R.layout.actionbar_indeterminate_progress);
            }
            if (mSpinnerCount == 0 && actionView != null) {
                refreshIcon.setActionView(null);
            }
        }
        MenuItem sessionMIcon = menu.findItem(R.id.mPoints);
        // The root_screen menu must define mPoints, since its visibility is set without a null
        // check.
        sessionMIcon.setVisible(Utility.usingSessionM());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        // Without a network, every item, including those left to super, only shows the error
        // dialog and is reported as handled.
        if (!Utility.isNetworkAvailable(this)) {
            new ErrorDialog(this, Utility.getNoNetconnMessage(this), null).show();
        } else {
            switch (item.getItemId()) {
                case R.id.menuRoot_search:
                    onSearchRequested();
                    break;
                case R.id.menuRoot_refresh:
                    // Refresh forces the current tab's fragment to reload; nothing happens if that
                    // page is not instantiated.
                    requestData(mCurrentIndex, true);
                    break;
                case R.id.menuRoot_info:
                    startCrossPromo(CrossPromoActivity.CrossPromoTypes.INFO);
                    break;
                case R.id.menuRoot_settings:
                    startCrossPromo(CrossPromoActivity.CrossPromoTypes.SETTINGS);
                    break;
                case R.id.menuRoot_more_apps:
                    startCrossPromo(CrossPromoActivity.CrossPromoTypes.MORE_APPS);
                    break;
                case R.id.mPoints:
                    logRewardsView();
                    SessionM.getInstance().presentActivity(SessionM.ActivityType.PORTAL);
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    private void startCrossPromo(CrossPromoActivity.CrossPromoTypes type) {
        Intent intent = new Intent(this, CrossPromoActivity.class);
        intent.putExtra(CrossPromoActivity.BundleKeys.CROSS_PROMO_TYPE_KEY, type.getType());
        startActivity(intent);
    }

    /**
     * Looks up the live fragment at index through the adapter's array and asks it to update,
     * forcing a reload when force is true.
     */
    private void requestData(int index, boolean force) {
        DemandMediaPagerAdater adapter = (DemandMediaPagerAdater) mViewPager.getAdapter();
        PostsListFragment frag = adapter.itemForIndex(index);
        if (frag != null) {
            frag.update(force);
        }
    }

    /**
     * Every start redraws the menu so the progress view appears; stopSpinner redraws only when the
     * count reaches zero. With two fetches the count goes 0, 1, 2, then 1 with no redraw, then 0
     * with a redraw that removes the spinner.
     */
    private void startSpinner() {
        mSpinnerCount++;
        supportInvalidateOptionsMenu();
    }

    private void stopSpinner() {
        mSpinnerCount--;
        // Clamping keeps an extra end callback from driving the count negative, which would
        // otherwise keep the spinner hidden through the next start.
        mSpinnerCount = (mSpinnerCount < 0) ? 0 : mSpinnerCount;
        if (mSpinnerCount == 0) {
            supportInvalidateOptionsMenu();
        }
    }

    private void dismissMoreSection() {
        mIndicator.collapse();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Any scroll sets mHasSkippedAnalytic; onPageSelected checks shouldSkipAnalytic before
        // logging.
        mHasSkippedAnalytic = true;
    }

    @Override
    public void onPageSelected(int index) {
        // For OPTION1 apps, tabs from index 4 up are logged as more views; for example, index 5
        // goes to logMoreView and index 2 to logListView.
        mCurrentIndex = index;
        String title = mPagerAdapter.get(index).title;
        ActionBar actionBar = getSupportActionBar();
        ConfigData.AppType type = DataController.getConfigData().type;
        if (shouldSkipAnalytic()) {
            mHasSkippedAnalytic = true;
        } else if (type == ConfigData.AppType.OPTION1 && index >= 4) {
            logMoreView(title);
        } else {
            logListView(title);
        }
        // For OPTION1 apps, tab 0 shows the main logo with no title, and any other tab shows the
        // small logo with the tab's title; other app types leave the action bar as set in
        // onCreate.
        if (index == 0) {
            if (type == ConfigData.AppType.OPTION1) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setIcon(R.drawable.main_logo);
                actionBar.setTitle(null);
            }
        } else {
            if (type == ConfigData.AppType.OPTION1) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setIcon(R.drawable.small_logo);
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public void onPostFetchStart() {
        startSpinner();
    }

    @Override
    public void onPostFetchEnd() {
        stopSpinner();
    }

    @Override
    public void onUserInteraction(PostsListFragment frag) {
        // Any interaction inside a list collapses the indicator's more section.
        dismissMoreSection();
    }
}
