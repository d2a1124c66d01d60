package com.obmenix.android.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.comments.model.PhunCommentConfig;
import com.dorvofen.comments.model.PhunCommentData;
import com.dorvofen.comments.views.PhunCommentAddCommentView;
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
import com.obmenix.android.view.custom.ErrorDialog;
import com.obmenix.android.view.fragment.PostDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen that is the container for {@link PostDetailFragment}s. An
 * adapter is used to fetch pages when data is available.
 * 
 */
public class PostDetailActivity extends BaseDemandMediaActivity
		implements ViewPager.OnPageChangeListener,
		PhunCommentDataController.OnPhunFetchCommentListener,
		PhunCommentDataController.OnCommentLoginListener,
		PhunCommentAddCommentView.OnAddCommentListener,
		PhunCommentAddCommentView.OnCancelCommentListener,
		PostDetailFragment.OnAddCommentClickListener,
		PhunCommentAddCommentView.OnCommentTextChangeListener,
		PostDetailFragment.OnNetworkFetchListener,
		PostDetailFragment.OnThumbnailClickedListener {

	public static final String EXTRA_CONFIGS = "EXTRA_CONFIGS";
	public static final String EXTRA_INDEX = "EXTRA_INDEX";

	/** Used as request codes */
	private static final int FULL_SCREEN_REQUEST_CODE = 4;

	/**
	 * Keys used to store or retrieve data in bundles
	 */
	private interface DataKeys {
		String CONFIG = "detailActivityBundleConfigKey";
		String CONFIG_ITEM = "detailActivityBundleConfigItemKey";

		String IN_ADD_COMMENT_MODE = "IN_ADD_COMMENT_MODE";
	}

	/** ViewPager adapter */
	private DetailActivityPagerAdapter mPagerAdapter;

	/** Comment UI's */
	private PhunCommentAddCommentView mAddCommentView;
	private MenuItem mSendCommentItem;

	/** Flag for add comment view mode */
	private boolean mInSendMode;

	/** Flag for flagging whether send icon should load */
	private boolean mLoadSendIcon;

	/** Track whether the comment has text */
	private boolean mAddCommentHasText;

	/** Current data in the adapter */
	private List<ListData> mConfigs;
	private ConfigItem mConfig;

	/** Current phun comment data */
	private PhunCommentConfig mCommentConfig;

	/** Track the number of spinners currently active */
	private int mSpinnerCount;

	/**
	 * Start the detail activity
	 * 
	 * @param activity
	 *            Current activity
	 * @param configs
	 *            Collection of configs to display
	 * @param configItem
	 *            The {@link ConfigItem} for the corresponding system
	 * @param position
	 *            The position to start on
	 */
	public static void startActivity(Activity activity, List<ListData> configs,
			ConfigItem configItem, int position) {
		Intent intent = new Intent(activity, PostDetailActivity.class);

		// The cast requires callers to pass an ArrayList. Any other List type fails here with a
		// ClassCastException.
		intent.putParcelableArrayListExtra(DataKeys.CONFIG,
				(ArrayList<ListData>) configs);
		intent.putExtra(START_INDEX_KEY, position);
		intent.putExtra(DataKeys.CONFIG_ITEM, configItem);

		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		if (savedInstanceState != null) {
			// The list, the comment mode and the config are restored from the bundle in preference
			// to the intent, so pages appended after launch survive recreation.
			mConfigs = savedInstanceState.getParcelableArrayList(DataKeys.CONFIG);
			mInSendMode = savedInstanceState.getBoolean(DataKeys.IN_ADD_COMMENT_MODE);
			mConfig = savedInstanceState.getParcelable(DataKeys.CONFIG_ITEM);
		} else {
			Intent intent = getIntent();
			mConfigs = intent.getParcelableArrayListExtra(DataKeys.CONFIG);
			mConfig = intent.getParcelableExtra(DataKeys.CONFIG_ITEM);
		}

		mPagerAdapter = new DetailActivityPagerAdapter(
				getSupportFragmentManager(), mConfigs, this, this, mConfig);
		mAddCommentView = (PhunCommentAddCommentView) findViewById(R.id.detailActivity_addComments);
		mAddCommentView.setOnAddCommentListener(this);
		mAddCommentView.setOnCancelCommentListener(this);
		mAddCommentView.setOnCommentTextChangeListener(this);
		mAddCommentView.restoreState(savedInstanceState);
		mAddCommentView.getCommentView().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commentViewClicked();
					}
				});

		mViewPager = (DMViewPager) findViewById(R.id.detailActivity_viewPager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setSupportProgressBarIndeterminateVisibility(false);

		// Resets icon in case the activity was recreated
		if (mInSendMode) {
			mLoadSendIcon = true;
		}

		if (Utility.usingSessionM()) {
			SessionM.getInstance().logAction("view_article");
		}
	}

	@Override
	public void onPause() {
		PhunCommentDataController.getInstance().setCommentActivity(null, null, null);
		super.onPause();
	}

	/**
	 * Refresh the data
	 */
	@Override
	public void onResume() {
		/** Make sure details are cached for all passed items */
		for (int i = 0; i < mCurrentIndex; i++) {
			final String url = mConfigs.get(i).configURL;
			DetailData data = Cacher.getCachedDetail(url);
			if (data == null) {
				DataController.getInstance().fetchDetailData(url,
						new DetailParser.OnDetailParsedListener() {
							@Override
							public void onDetailParseFinished(DetailData data) {
								// Do nothing. Just cache
							}
						});
			}
		}

		// The list is set before moving to mCurrentIndex, so that index exists in the adapter. The
		// list and index may have been replaced in onActivityResult, which runs before onResume.
		mPagerAdapter.setListData(mConfigs);
		mViewPager.setCurrentItem(mCurrentIndex);

		updateActionBarTitle();

		ListData currentData = mPagerAdapter.getData(mCurrentIndex);
		mCommentConfig = PhunCommentConfig.getInstance(this,
				currentData.configURL);
		mAddCommentView.setCommentConfig(mCommentConfig);

		// Try claiming the controller
		PhunCommentDataController.getInstance()
				.setCommentActivity(this, mAddCommentView, mAddCommentView);

		refreshCommentContent();

		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The pager reports no page selection for the first page, so its view is logged here
		// instead. This happens only on first load at index 0.
		if (mCurrentIndex == 0 && mIsFirstLoad) {
			ListData currentData = mConfigs.get(0);
			logDetailView(currentData.type, currentData.title);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(DataKeys.IN_ADD_COMMENT_MODE, mInSendMode);
		outState.putParcelableArrayList(DataKeys.CONFIG,
				(ArrayList<ListData>) mConfigs);
		outState.putParcelable(DataKeys.CONFIG_ITEM, mConfig);
		mAddCommentView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);

		mConfigs = savedState.getParcelableArrayList(DataKeys.CONFIG);
		mInSendMode = savedState.getBoolean(DataKeys.IN_ADD_COMMENT_MODE);
		mConfig = savedState.getParcelable(DataKeys.CONFIG_ITEM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FULL_SCREEN_REQUEST_CODE) {
			if (data != null) {
				// The full screen activity returns the possibly grown list and the page to show.
				// onResume applies both.
				mConfigs = data.getParcelableArrayListExtra(EXTRA_CONFIGS);
				mCurrentIndex = data.getIntExtra(EXTRA_INDEX, 0);
			}
		} else {
			PhunCommentDataController.getInstance().updateFacebook(requestCode,
					resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.detail_screen, menu);
		mSendCommentItem = menu.findItem(R.id.menuComment_send);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final PostDetailFragment fragment = getCurrentFrag();
		final MenuItem share = menu.findItem(R.id.menuDetail_share);
		final MenuItem comment = menu.findItem(R.id.menuComment_refresh);
		boolean returnVal = false;

		// The menu items are hidden until the current page's fragment exists and has its data.
		if (fragment == null || !fragment.hasData()) {
			mSendCommentItem.setVisible(false);
			share.setVisible(false);
			comment.setVisible(false);
			returnVal = super.onPrepareOptionsMenu(menu);
		} else {
			share.setVisible(true);
			comment.setVisible(true);

			// Either flag puts the screen into send mode and shows the add comment view. The send
			// item stays visible only while the comment has text.
			if (mInSendMode || mLoadSendIcon) {
				mInSendMode = true;
				mLoadSendIcon = false;

				mSendCommentItem.setVisible(mAddCommentHasText);
				mAddCommentView.show();
			}

			if (!mInSendMode) {
				mSendCommentItem.setVisible(false);
			}

			returnVal = super.onPrepareOptionsMenu(menu);
		}

		return returnVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;

		/** Everything but home requires a network connection */
		if (Utility.isNetworkAvailable(this) || item.getItemId() == android.R.id.home) {
			switch (item.getItemId()) {
			case R.id.menuComment_send:
				commentViewClicked();
				break;
			case R.id.menuComment_refresh:
				refreshCommentContent();
				break;
			case R.id.menuDetail_share:
				int currentIndex = mCurrentIndex;
				ListData data = mPagerAdapter.getData(currentIndex);
				// Share reads the fragment's parsed detail data. The item is visible only when
				// onPrepareOptionsMenu found that data.
				DetailData detailData = mPagerAdapter.getFragment(currentIndex).getData();
				String appName = getString(R.string.app_name);
				String title = detailData.title;

				String subject = String.format("Check out %s", title);
				String extraText = String.format(
						"Check out %s on the %s app for Android. %s", title, appName,
						detailData.shareLink);

				logShareEvent(data.type, title);
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				i.putExtra(android.content.Intent.EXTRA_TEXT, extraText);

				startActivity(Intent.createChooser(i, "Select an action"));
				break;
			default:
				returnVal = super.onOptionsItemSelected(item);
				break;
			}
		} else {
			new ErrorDialog(PostDetailActivity.this,
					Utility.getNoNetconnMessage(PostDetailActivity.this),
					null).show();
		}

		return returnVal;
	}

	/**
	 * Start the progress spinner
	 */
	private void startSpinner() {
		setSupportProgressBarIndeterminateVisibility(true);
		++mSpinnerCount;
	}

	/**
	 * Stop the progress spinner.
	 */
	private void stopSpinner() {
		// The count is clamped at zero, so extra stop calls cannot make it negative. The spinner
		// hides only once every start has been matched by a stop.
		--mSpinnerCount;
		mSpinnerCount = mSpinnerCount < 0 ? 0 : mSpinnerCount;

		if (mSpinnerCount == 0) {
			setSupportProgressBarIndeterminateVisibility(false);
		}

		// The menu depends on fragment data, so it is rebuilt after each fetch ends. That is
		// skipped before the adapter exists.
		if (mPagerAdapter != null) {
			supportInvalidateOptionsMenu();
		}
	}

	private void updateActionBarTitle() {
		String title = getActionBarTitle();
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Get the action bar title.
	 * 
	 * @return Always an empty string
	 */
	private String getActionBarTitle() {
		return "";
	}

	/** Comment View state actions **/

	/**
	 * Send a user comment.
	 * 
	 * @return True if sent, returns false if message not sent.
	 */
	private boolean sendComment() {
		PostDetailFragment fragment = getCurrentFrag();
		boolean returnVal = false;

		if (fragment != null) {
			// Get facebook data, updates fb view
			if (mAddCommentView.sendComment(fragment.getData().getFacebookData()) != null) {
				returnVal = true;
				// This spinner is stopped in onAddComment once the comment is posted.
				startSpinner();
			}
		}

		return returnVal;
	}

	/**
	 * Start the chain of events that are required to open the post comment view
	 * screen.
	 */
	private void commentViewClicked() {
		PostDetailFragment fragment = getCurrentFrag();
		PhunCommentDataController controller = PhunCommentDataController.getInstance();

		// When the user is not logged in, this starts a login. onCommentLogin then calls back into
		// this method, so the same click continues once login succeeds.
		if (!controller.isLoggedIn()) {
			controller.login(PostDetailActivity.this, PostDetailActivity.this);
		} else if (mInSendMode) {
			if (fragment != null) {
				boolean sent = sendComment();

				if (sent) {
					resetAddCommentIcon();
				}
			}
		} else if (fragment != null) {
			changeIconToSend();
		}
	}

	/**
	 * Change the icon to a send icon. Post comment fragment is displaying.
	 */
	private void changeIconToSend() {
		// mLoadSendIcon is cleared here as well, so the restore path in onPrepareOptionsMenu
		// cannot run a second time.
		if (!mInSendMode || mLoadSendIcon) {
			mInSendMode = true;
			mLoadSendIcon = false;
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Reset the add comment icon to show the add comment icon. Also reset
	 * attribute to flag reset.
	 */
	private void resetAddCommentIcon() {
		if (mInSendMode) {
			mInSendMode = false;
		}
		supportInvalidateOptionsMenu();
	}

	/**
	 * Returns the currently displayed fragment.
	 * 
	 * @return Currently displaying fragment. May return null.
	 */
	private PostDetailFragment getCurrentFrag() {
		return mPagerAdapter.get(mCurrentIndex);
	}

	/********************
	 * OnPageChangeListener
	 ********************/

	@Override
	public void onPageScrollStateChanged(int state) {
		// Nothing to do
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Any scroll leaves send mode, so a comment being written never carries over to another
		// page.
		resetAddCommentIcon();
		mHasSkippedAnalytic = true;
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentIndex = position;
		// The fragment is refreshed with the current list entry, because the list may have changed
		// since the fragment was created.
		mPagerAdapter.updateItem(position);

		// Update add comment view to current title and URL
		ListData currentData = mPagerAdapter.getData(position);
		mCommentConfig = PhunCommentConfig.getInstance(PostDetailActivity.this,
				currentData.configURL);
		mAddCommentView.setCommentConfig(mCommentConfig);
		refreshCommentContent();

		updateActionBarTitle();

		// When the analytic is skipped, mHasSkippedAnalytic stays set and no view is logged for
		// this selection.
		if (shouldSkipAnalytic()) {
			mHasSkippedAnalytic = true;
		} else {
			logDetailView(currentData.type, currentData.title);
		}

		supportInvalidateOptionsMenu();
	}

	/******************
	 * OnPhunFetchCommentListener
	 ******************/

	@Override
	public void onFetchCommentsFailed() {
		stopSpinner();
	}

	/********************
	 * OnCommentLoginListener
	 ********************/

	@Override
	public void onCommentLogin() {
		commentViewClicked();
	}

	@Override
	public void onCommentLoginFailed() {
		// Nothing to do
	}

	/********************
	 * OnAddCommentListener
	 ********************/

	@Override
	public void onAddComment(String commentViewName, PhunCommentData data,
			boolean facebook) {
		logCommentAddedEvent(commentViewName, facebook);

		stopSpinner();
		refreshCommentContent();
	}

	@Override
	public boolean onCancel() {
		resetAddCommentIcon();
		return true;
	}

	/**
	 * Handle an add comment click coming from the current fragment
	 */
	@Override
	public void onAddCommentClick(PostDetailFragment fragment) {
		PostDetailFragment current = getCurrentFrag();

		// Clicks from pages other than the one on screen are ignored. The pager keeps neighboring
		// fragments alive, so those pages can still send events.
		if (fragment == current) {
			commentViewClicked();
		}
	}

	@Override
	public void onCommentCanceled(PostDetailFragment fragment) {
		PostDetailFragment current = getCurrentFrag();

		if (fragment == current) {
			resetAddCommentIcon();
		}
	}

	@Override
	public void onCommentTextChange(String text) {
		// The menu is rebuilt only when the text switches between empty and non-empty, not on
		// every keystroke.
		boolean hasText = !text.equals("");

		if (hasText != mAddCommentHasText) {
			mAddCommentHasText = hasText;

			supportInvalidateOptionsMenu();
		}
	}

	/******************
	 * OnNetworkFetchListener
	 ******************/

	@Override
	public void onNetworkStart() {
		startSpinner();
	}

	@Override
	public void onNetworkFinished() {
		stopSpinner();
	}

	@Override
	public void onNoNetwork() {
		// Zeroing the count first makes the following stop hide the spinner, however many fetches
		// were still counted as running.
		mSpinnerCount = 0;
		stopSpinner();
	}

	@Override
	public void onDataRecieved(PostDetailFragment fragment) {
		stopSpinner();
	}

	@Override
	public void onThumbnailClicked(int index, DetailData data,
			int thumbnailIndex) {
		/**
		 * Determine how many list items before the clicked item has no
		 * thumbnail and adjust the index by this amount so the correct item is
		 * selected on the full screen.
		 */
		List<MultimediaListData> items = new ArrayList<MultimediaListData>();

		// Walk the full list, counting the items before the clicked one that have no image, so the
		// index points into the image-only list built below. For example, if items 0 and 1 have no
		// image and thumbnailIndex is 3, the loop reduces it to 2 and then to 1.
		int adjustedIndex = thumbnailIndex;
		for (int i = 0; i < data.getListCount(); i++) {
			MultimediaListData currentItem = data.getListItem(i);
			boolean isEmpty = TextUtils.isEmpty(currentItem.imageURL);

			if (isEmpty && i < thumbnailIndex) {
				--adjustedIndex;
			}
		}

		// Add only items with thumbnails into the list
		for (MultimediaListData listData : data.getItems()) {
			if (!TextUtils.isEmpty(listData.imageURL)) {
				items.add(listData);
			}
		}

		/**
		 * Start the activity
		 */
		MultiMediaItemFullScreenActivity.startActivity(FULL_SCREEN_REQUEST_CODE,
				this, items, adjustedIndex, mConfigs, index, mConfig);
	}

	/********************
	 * OnPhunFetchCommentListener
	 ********************/

	@Override
	public void onFetchCommentsFinished(final List<PhunCommentData> comments) {
		stopSpinner();

		// The comment fetch can finish before the current page's fragment exists. In that case
		// delivery is retried once after 150 ms and then dropped if the fragment is still missing.
		final PostDetailFragment fragment = mPagerAdapter.get(mViewPager.getCurrentItem());
		if (fragment != null) {
			fragment.setCommentData(comments);
		} else {
			// Try again in a bit
			mViewPager.postDelayed(new Runnable() {

				@Override
				public void run() {
					PostDetailFragment fragment = mPagerAdapter.get(mViewPager.getCurrentItem());
					if (fragment != null) {
						fragment.setCommentData(comments);
					}
				}
			}, 150);
		}
	}

	// Get comments
	public void refreshCommentContent() {
		PhunCommentDataController controller = PhunCommentDataController.getInstance();
		controller.getComments(mCommentConfig, this);
		// Each refresh starts a spinner, which is matched by a stop in onFetchCommentsFinished or
		// onFetchCommentsFailed.
		startSpinner();
	}

	/**
	 * ViewPagerAdapter for {@link PostDetailFragment}s.
	 * 
	 */
	private class DetailActivityPagerAdapter extends FragmentPagerAdapter
			implements SectionParser.OnSectionParsedListener {

		/** Data the fragments are populated with */
		private List<ListData> mData;

		/** Listeners for the detail fragment */
		private final PostDetailFragment.OnAddCommentClickListener mClickListener;
		private final PostDetailFragment.OnNetworkFetchListener mNetworkListener;

		/** Current config item */
		private final ConfigItem mConfig;

		/** Flag to indicate if the next data is being fetched */
		private boolean mIsFetchingNextSet;

		public void setListData(List<ListData> data) {
			mData = data;
			notifyDataSetChanged();
		}

		public DetailActivityPagerAdapter(FragmentManager fm,
				List<ListData> data,
				PostDetailFragment.OnAddCommentClickListener addCommentListener,
				PostDetailFragment.OnNetworkFetchListener networkListener,
				ConfigItem configItem) {
			super(fm);

			mData = data;
			mClickListener = addCommentListener;
			mNetworkListener = networkListener;
			mConfig = configItem;
			mIsFetchingNextSet = false;
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
		 * 
		 * Overridden to set the click listener
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Listeners are set again on every instantiation, because a fragment restored by the
			// fragment manager does not go through getItem.
			PostDetailFragment fragment = (PostDetailFragment) super.instantiateItem(
					container, position);

			fragment.setOnAddCommentClickListener(mClickListener);
			fragment.setOnNetworkFetchListener(mNetworkListener);

			/**
			 * Fetch next section if current view has reach within 3 items of
			 * end.
			 */
			if (mData.size() - position < 3) {
				fetchNextSet();
			}

			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			ListData data = getData(position);

			return PostDetailFragment.getFragment(data, position, mClickListener,
					mNetworkListener);
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
		 * 
		 * Overridden to remove click listener
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((PostDetailFragment) object).setOnAddCommentClickListener(null);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		/**
		 * Return the {@link ListData} for the given index
		 * 
		 * @param index
		 *            Index position
		 * 
		 * @return Detail data
		 */
		public ListData getData(int index) {
			return mData.get(index);
		}

		/**
		 * Returns the {@link PostDetailFragment} for the given index.
		 * 
		 * @param index
		 *            Index of fragment
		 * 
		 * @return Fragment for given index.
		 */
		public PostDetailFragment get(int index) {
			FragmentManager fm = getSupportFragmentManager();
			PostDetailFragment fragment = (PostDetailFragment) fm.findFragmentByTag(makeFragmentName(
					mViewPager.getId(), index));

			return fragment;
		}

		public PostDetailFragment getFragment(int index) {
			FragmentManager fm = getSupportFragmentManager();
			PostDetailFragment fragment = (PostDetailFragment) fm.findFragmentByTag(makeFragmentName(
					mViewPager.getId(), index));

			return fragment;
		}

		/**
		 * If item is not null, the fragment for the given index is updated
		 * with the ListData for that index
		 */
		public void updateItem(int index) {
			PostDetailFragment fragment = get(index);

			if (fragment != null) {
				fragment.setListData(getData(index));
			}
		}

		/***********************
		 * OnSectionParsedListener
		 ***********************/

		@Override
		public void onSectionParseFinished(SectionData sectionData,
				boolean isPagination) {
			if (sectionData == null) {
				mIsFetchingNextSet = false;
				return;
			}
			// mData is the same list object as the activity's mConfigs, because onResume passes
			// mConfigs to setListData. Appended items therefore also show up in the saved instance
			// state and in the list given to the full screen activity.
			mData.addAll(sectionData.getItems());
			// Clearing the flag here is the only thing that allows the next fetchNextSet call to
			// request more.
			mIsFetchingNextSet = false;

			notifyDataSetChanged();
		}

		/** Fetches the data for the next section */
		private void fetchNextSet() {
			// A search list has no next page to ask for: its URL carries no query.
			if (!mIsFetchingNextSet && mData != null && !mConfig.getIsSearch()) {
				// Determine next set of items
				mIsFetchingNextSet = true;
				// With 20 items loaded, this requests index 21 from the section feed.
				int nextIndex = mData.size() + 1;

				fetchData(nextIndex);
			}
		}

		/** Fetch data for the given index */
		private void fetchData(int nextIndex) {
			DataController.getInstance().fetchSectionData(mConfig.configURL,
					nextIndex, this);
		}

		/** Generate the pager fragment name */
		private String makeFragmentName(int viewId, int index) {
			// This follows the tag scheme FragmentPagerAdapter uses for the fragments it adds, so
			// the fragment manager can find a page's fragment by view id and position. Only pages
			// the pager has already instantiated are found; for others the lookup returns null.
			return "android:switcher:" + viewId + ":" + index;
		}
	}
}
