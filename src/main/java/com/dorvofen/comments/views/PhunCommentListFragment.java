package com.dorvofen.comments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.dorvofen.comments.R;
import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.comments.model.FacebookData.FacebookPostData;
import com.dorvofen.comments.model.PhunCommentConfig;
import com.dorvofen.comments.model.PhunCommentData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;

/**
 * <b>PRIVATE CLASS</b> - This is a fragment for containing the user
 * interface for a list of comments the user can interact with.
 */
public class PhunCommentListFragment extends ListFragment implements PhunCommentDataController.OnPhunFetchCommentListener, PhunCommentAddCommentView.OnAddCommentListener, PhunCommentAddCommentView.OnCommentTextChangeListener {

	/**
	 * The config data that is used for retrieving data
	 * from a server.
	 */
	private PhunCommentConfig mContentConfig;
	
	/**
	 * <b>private</b> - {@link FacebookPostData} - the instance of the Facebook post data
	 * that is used to create a post.
	 */
	private FacebookPostData mFacebookData;
	
	/**
	 * Used to determine the number of network network connections happening
	 * to turn the activity listener on and off.
	 */
	private int mNetworkCount;
	
	/**
	 * The background of the {@link TextView} in one of the {@link #CommentListAdapter} cells.
	 */
	private int mTextViewBackgroundID;
	
	/**
	 * The divider ID that is used to separate the {@link #CommentListAdapter} cells.
	 */
	private int mDividerID;
	
	/**
	 * The list adapter to hold the fetched data.
	 */
	private CommentListAdapter mListAdapter;
	
	/**
	 * The user interface that the user interacts with
	 * to make a comment.
	 */
	private PhunCommentAddCommentView mAddCommentView;
	
	/**
	 * Listener for when a comment is added.
	 */
	private OnCommentInteractionListener mCommentInteractionListener;
	
	/**
	 * Listener for when the comment has changed.
	 */
	private PhunCommentAddCommentView.OnCommentTextChangeListener mTextChangeListener;
	
	/**
	 * Listener for when network activity is fetching data.
	 */
	private OnCommentNetworkActivity mNetworkListener;
	
	
	/**
	 * Key Arguments to parse out {@link Bundle} data.
	 */
	public static interface PhunCommentListBundleKeys {
		
		/**
		 * Key for showing the no data.
		 */
		public static final String SHOW_NODATA = "phunCommentListBundleKey_NO_DATA";
		
		/**
		 * Key for the configuration data.
		 */
		public static final String CONFIG = "phunCommentListBundleKey_CONFIG";
		
		/**
		 * Key for UI data.
		 */
		public static final String TEXT_VIEW_ID = "phunCommentListBundleKey_TEXT_VIEW_ID";
		
		/**
		 * Key for UI data.
		 */
		public static final String DATA = "phunCommentListBundleKey_DATA";
		
		/**
		 * Key for UI data.
		 */
		public static final String DIVIDER_ID = "phunCommentListBundleKey_DIVIDER_ID";
		
		/**
		 * Key for the Facebook data.
		 */
		public static final String FACEBOOK_DATA = "phunCommentListFacebook_DATA";
		
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list adapter is built here, before onViewCreated, because onViewCreated sets it on
		// the ListView.
		View v = inflater.inflate(R.layout.fragment_comment_list, container, false);
		
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			
			//Parse out the configuration data.
			PhunCommentConfig data = args.getParcelable(PhunCommentListBundleKeys.CONFIG);
			// This starts a fetch and raises the network count, so a fresh fragment always begins
			// loading.
			setConfigData(data);
			
			//Create the list adapter with no data rows added.
			
			List<PhunCommentData> tmp = new ArrayList<PhunCommentData>();
			mListAdapter = new CommentListAdapter(getActivity(), tmp);
			mDividerID = args.getInt(PhunCommentListBundleKeys.DIVIDER_ID);
			mTextViewBackgroundID = args.getInt(PhunCommentListBundleKeys.TEXT_VIEW_ID);
		
			//Parse out the Facebook data.
			mFacebookData = args.getParcelable(PhunCommentListBundleKeys.FACEBOOK_DATA);
		}
		else {
			//Get the configuration data.
			mContentConfig = savedInstanceState.getParcelable(PhunCommentListBundleKeys.CONFIG);
			
			//Get the array of old data.
			List<PhunCommentData> tmp = savedInstanceState.getParcelableArrayList(PhunCommentListBundleKeys.DATA);
			// After a restore no fetch is started; the saved list is shown until refreshContent or
			// setConfigData.
			mListAdapter = new CommentListAdapter(getActivity(), tmp);
			
			//See if we are putting the 'No data' view into the data.
			boolean showNoData = savedInstanceState.getBoolean(PhunCommentListBundleKeys.SHOW_NODATA);
			if (showNoData) {
				mListAdapter.addNoDataCell();
			}
			
			//Get the other data.
			mDividerID = savedInstanceState.getInt(PhunCommentListBundleKeys.DIVIDER_ID);
			mTextViewBackgroundID = savedInstanceState.getInt(PhunCommentListBundleKeys.TEXT_VIEW_ID);
			
			//Get the Facebook data.
			mFacebookData = savedInstanceState.getParcelable(PhunCommentListBundleKeys.FACEBOOK_DATA);
		}
		
		return v;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//Save the configuration data.
		outState.putParcelable(PhunCommentListBundleKeys.CONFIG, mContentConfig);
		
		//Save the list of data.
		ArrayList<PhunCommentData> tmp = (ArrayList<PhunCommentData>) mListAdapter.getData();
		// The cast holds because the adapter's list is always an ArrayList, from either creation
		// path.
		outState.putParcelableArrayList(PhunCommentListBundleKeys.DATA, tmp);
		
		//Save the other data stuff.
		outState.putInt(PhunCommentListBundleKeys.DIVIDER_ID, mDividerID);
		outState.putInt(PhunCommentListBundleKeys.TEXT_VIEW_ID, mTextViewBackgroundID);
		outState.putBoolean(PhunCommentListBundleKeys.SHOW_NODATA, mListAdapter.isShowingNoData());
		
		//Save the Facebook data.
		outState.putParcelable(PhunCommentListBundleKeys.FACEBOOK_DATA, mFacebookData);

		// The input view saves its text and open state into the same bundle, so its keys must
		// differ from the list keys.
		mAddCommentView.saveState(outState);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//Display the data.
		ListView list = getListView();
		list.setAdapter(mListAdapter);
		
		//Get the custom views.
		Drawable d = view.getResources().getDrawable(mDividerID);
		list.setDivider(d);
		
		//Set up the comment input view.
		mAddCommentView = (PhunCommentAddCommentView) view.findViewById(R.id.commentUI_commentInput);
		mAddCommentView.setCommentConfig(mContentConfig);
		mAddCommentView.setOnAddCommentListener(this);
		mAddCommentView.setOnCommentTextChangeListener(this);
		// On first creation savedInstanceState is null, which starts the input closed.
		mAddCommentView.restoreState(savedInstanceState);
	}
	
	/**
	 * Sends the comment in the text box using the configuration data to the server.
	 */
	public void sendComment() {
		// The count is raised only when something was sent; a null result gets no add callback.
		PhunCommentData data = mAddCommentView.sendComment(mFacebookData);
		
		if (data != null) {
			updateNetworkCount();
			// The comment is shown right away; onAddComment later fills in the server data.
			mListAdapter.addComment(data);
		}
	}
	
	/**
	 * Cancels the text in the user interface.
	 */
	public void cancelComment() {
		mAddCommentView.cancelComment();
	}
	
	/**
	 * Displays the keyboard if it is not showing and vice versa.
	 * 
	 * @param show - a {@link boolean} value for showing the keyboard.
	 *               TRUE means to show and FALSE means to hide the keyboard.
	 */
	public void showKeyboard(boolean show) {
		mAddCommentView.showFacebookButton(show);
		mAddCommentView.showKeyboard(show);
	}
	
	/**
	 * Refreshes the view with the same configuration file. 
	 */
	public void refreshContent() {
		PhunCommentDataController.getInstance().getComments(mContentConfig, this);
		updateNetworkCount();
	}
	
	private void updateNetworkCount() {
		// Start is reported only on the step from 0 to 1, so overlapping requests give one start.
		if (mNetworkCount == 0) {
			if (mNetworkListener != null) {
				mNetworkListener.onCommentNetworkStart();
			}
		}
		mNetworkCount++;
	}
	
	private void decrementNetworkCount() {
		// Stop is reported only on the step from 1 to 0; an extra decrement makes the count
		// negative and loses later start events.
		if (mNetworkCount == 1) {
			if (mNetworkListener != null) {
				mNetworkListener.onCommentNetworkStop();
			}
		}
		mNetworkCount--;
	}
	
	/**
	 * Gets the configuration data that was used to configure
	 * the list and ask for data from a server.
	 * 
	 * @return - a {@link PhunCommentConfig} object.
	 */
	public PhunCommentConfig getConfigData() {
		return mContentConfig;
	}
	
	/**
	 * Sets the {@link PhunCommentConfig} object and
	 * asks the server for data again.
	 * 
	 * @param config - a {@link PhunCommentConfig} object.
	 */
	public void setConfigData(PhunCommentConfig config) {
		mContentConfig = config;
		// The fetch starts before the count goes up; a callback arriving in between would report
		// stop before start.
		PhunCommentDataController.getInstance().getComments(config, this);
		updateNetworkCount();
	}
	
	/**
	 * Returns the view that handles the input from the user.
	 * 
	 * @return a {@link PhunCommentAddCommentView} object.
	 */
	public PhunCommentAddCommentView getInputView() {
		return mAddCommentView;
	}
	
	/**
	 * Sets the listener for when the list starts and stops fetching data
	 * from the server.
	 * 
	 * @param listener - a {@link OnCommentNetworkActivity} object.
	 */
	public void setOnCommentNetworkActivity(OnCommentNetworkActivity listener) {
		mNetworkListener = listener;
	}
	
	/**
	 * Sets the listener for when the user adds a comment to the server.
	 * 
	 * @param listener - a {@link OnCommentInteractionListener} object.
	 */
	public void setOnCommentInteractionListener(OnCommentInteractionListener listener) {
		mCommentInteractionListener = listener;
	}
	
	/**
	 * Sets the listener for when the user changes the comment.
	 * 
	 * @param listener - a {@link PhunCommentAddCommentView.OnCommentTextChangeListener} object.
	 */
	public void setOnCommentTextChangeListener(PhunCommentAddCommentView.OnCommentTextChangeListener listener) {
		mTextChangeListener = listener;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorvofen.comments.ctrl.PhunCommentDataController.OnPhunFetchCommentListener#onFetchCommentsFinished(java.util.List)
	 */
	@Override
	public void onFetchCommentsFinished(List<PhunCommentData> data) {
		decrementNetworkCount();
		
		// An empty result adds the no-data cell only when the list holds no rows and no cell yet;
		// rows already shown stay.
		boolean showNoData = data.size() == 0 &&//If there is no data, and....
		            mListAdapter.getCount() == 0;//There is no data and no 'no data' cell in the view.
		if (showNoData) {
			//Add the no data cell.
			mListAdapter.addNoDataCell();
		}
		else if (data.size() > 0) {
			// New rows are merged by ID, so refreshing does not duplicate comments.
			mListAdapter.updateComments(data);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorvofen.comments.ctrl.PhunCommentDataController.OnPhunFetchCommentListener#onFetchCommentsFailed()
	 */
	@Override
	public void onFetchCommentsFailed() {
		// A failed fetch still ends its request, so the count must drop here as well.
		decrementNetworkCount();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorvofen.comments.views.PhunCommentAddCommentView.OnAddCommentListener#onAddComment(java.lang.String, com.dorvofen.comments.model.PhunCommentData, boolean)
	 */
	@Override
	public void onAddComment(String errorMessage, PhunCommentData data, boolean postToFacebook) {
		decrementNetworkCount();
		//Find the cell and update the data.
		List<PhunCommentData> listData = mListAdapter.getData();
		for (PhunCommentData tmp : listData) {
			// The local copy is found by text and an invalid author; two pending identical
			// comments match the first one found. The interaction listener is told either way.
			boolean isLocalCopy = tmp.comment.equals(data.comment) && 
		                tmp.author.isValid() == false;
			if (isLocalCopy) {
				tmp.copy(data);
				mListAdapter.notifyDataSetChanged();
				break;
			}
		}
		
		if (mCommentInteractionListener != null) {
			mCommentInteractionListener.onCommentAdded(errorMessage, data, postToFacebook);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorvofen.comments.views.PhunCommentAddCommentView.OnCommentTextChangeListener#onCommentTextChange(java.lang.String)
	 */
	@Override
	public void onCommentTextChange(String comment) {
		if (mTextChangeListener != null) {
			mTextChangeListener.onCommentTextChange(comment);
		}
	}
	
	/**
	 * Callback for when the list starts and stops network activity.
	 */
	public static interface OnCommentNetworkActivity extends EventListener {
		
		/**
		 * Called when a network call is started.
		 */
		public void onCommentNetworkStart();
					
		/**
		 * Called when a network call is stopped.
		 */
		public void onCommentNetworkStop();
			
	}
	
	/**
	 * Callback for when a user adds a comment to the server.
	 */
	public interface OnCommentInteractionListener extends EventListener {
		
		/**
		 * Called when the user adds a comment and finished with the server.
		 * 
		 * @param errorMessage - a {@link String} for error messaging. NULL means no error.
		 * @param data - the {@link PhunCommentData} object for the configuration.
		 * @param postToFacebook - a {@link boolean} value for if it is posting to Facebook.
		 */
		public void onCommentAdded(String errorMessage, PhunCommentData data, boolean postToFacebook);
		
	}
	
	/**
	 * Callback for when a comment is clicked on by a user and a login is requested.
	 */
	public interface OnCommentClickedListener extends EventListener {
		
		/**
		 * Called when a user clicks on a comment and there is
		 * a request to login.
		 * 
		 * @return - a {@link boolean} value for if the list should show
		 *           the login form. TRUE means it will request to login and
		 *           FALSE means it will be ignored.
		 */
		public boolean onRequestLogin();
		
	}

	/**
	 * Adapter for the list of comments.
	 */
	public static class CommentListAdapter extends BaseAdapter {
		
		/**
		 * Whether the no data cell should be shown.
		 */
		private boolean mShowNoDataCell;
		
		/**
		 * Whether the pagination cell should be shown.
		 */
		private boolean mShowPaginationCell;
		
		/**
		 * The list of data that is held in the list view.
		 */
		private List<PhunCommentData> mData;
		
		/**
		 * Download service for downloading images into the view.
		 */
		private AQuery mAQuery;
		
		/**
		 * Date formatter for parsing date strings from the data string.
		 */
		private SimpleDateFormat mDateFormat;
		
		/**
		 * Date string for representing a general date.
		 */
		private SimpleDateFormat mGenericFormat;
		
		/**
		 * Creates the adapter around the given list of comments.
		 */
		public CommentListAdapter(Context context, List<PhunCommentData> data) {
			mData = data;
			mAQuery = new AQuery(context);
			// 'Z' reads offsets like +0000 and not +00:00, which is why getView rewrites the
			// offset before parsing.
			mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			// Dates older than a day show as month and day, for example "March 05".
			mGenericFormat = new SimpleDateFormat("MMMM dd");
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			int count = mData.size();
			// At most one extra row is added, for no data or pagination; getItem gives null for
			// it.
			count += mShowNoDataCell || mShowPaginationCell ? 1 : 0;
			return count;
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public PhunCommentData getItem(int position) {
			// Positions past the data, such as the extra row, give null.
			return position >= mData.size() ? null : mData.get(position);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.item_comment_list, parent, false);
				
				CellViews v = new CellViews();
				v.content = (RelativeLayout) convertView.findViewById(R.id.commentUICell_content);
				v.noData = (RelativeLayout) convertView.findViewById(R.id.commentUICell_noData);
				
				v.icon = (ImageView) convertView.findViewById(R.id.commentUICell_icon);
				v.author = (TextView) convertView.findViewById(R.id.commentUICell_author);
				v.comment = (TextView) convertView.findViewById(R.id.commentUICell_comment);
				v.date = (TextView) convertView.findViewById(R.id.commentUICell_date);
				convertView.setTag(v);
			}
			
			CellViews v = (CellViews) convertView.getTag();
			
			// While the flag is set every row shows the no-data view, even rows with data.
			if (mShowNoDataCell) {
				//If there is no data and we should be showing the 'no data'
				//text, then show it. There should not be any other data.
				v.content.setVisibility(View.GONE);
				v.noData.setVisibility(View.VISIBLE);
			}
			else {
				PhunCommentData data = getItem(position);
				v.content.setVisibility(View.VISIBLE);
				v.noData.setVisibility(View.GONE);
				
				//Set the view to display.
				{
					final ImageView icon = v.icon;
					// The thumbnail is loaded into this cell's icon; a reused cell can get a late
					// bitmap from an earlier row.
					mAQuery.id(icon).image(data.author.thumbnailURL, false, true, 0, 0, new BitmapAjaxCallback() {
						
						@Override
						public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							icon.setImageBitmap(bm);
						}
						
					});
				}
				
				//Get the date string and format it.
				Date date = null;
				if (data.date != null) {
					try {
						// Turns "2013-01-01T10:00:00+00:00" into "...+0000" so the 'Z' pattern can
						// parse it; other offsets with a colon fail.
						String dateString = data.date.replaceAll("[+]00:00", "+0000");
						date = mDateFormat.parse(dateString);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				// If the date fails to parse, the recycled date text from an earlier row stays.
				if (date != null) {
					String dateString = parseDateString(date);
					v.date.setText(dateString);
				}
				
				v.author.setText(data.author.name);
				v.comment.setText(data.comment);
			}
			
			return convertView;
		}
		
		private String parseDateString(Date date) {
			Date currentDate = new Date();
			// Age in ms; for example 5,400,000 ms is 5400 s, which is 90 min, which is 1 h, giving
			// "1 hour ago".
			long ms = currentDate.getTime() - date.getTime();
			
			//Get the seconds, minutes, and hours.
			long seconds = ms / 1000;
	        long minutes = seconds / 60;
	        long hours = minutes / 60;
        
	        String dateString;
	        // The thresholds step from seconds to minutes to hours, and at 24 hours or more the
	        // date is shown.
	        if (seconds < 60) {
	        	dateString = format(seconds, "second");
	        }
	        else if (minutes < 60) {
	        	dateString = format(minutes, "minute");
	        }
	        else if (hours < 24) {
	        	dateString = format(hours, "hour");
	        }
	        else {
	        	dateString = mGenericFormat.format(date);
	        }
        
	        return dateString;
       }
        
        private String format(long amount, String type) {
        	// Zero becomes 1 so a just-posted comment reads "1 second ago"; future dates give
        	// negative values and a plural form.
        	if (amount == 0) {
        		amount = 1;
        	}
        	//Get the right plural form of the string format.
        	type = amount != 1 ? type + "s" : type;
        	type = String.format("%d %s ago", amount, type);
        		
        	return type;
        }
        
		/**
		 * Adds the comment to the data and goes to the top of
		 * the data list.
		 * 
		 * @param comment - the {@link PhunCommentData} object.
		 */
		public void addComment(PhunCommentData comment) {
			mShowNoDataCell = false;
			// New comments go first, so the list stays newest-first.
			mData.add(0, comment);
			notifyDataSetChanged();
		}
		
		/**
		 * Adds the no data cell into the view if the view is not
		 * already showing it.
		 */
		public void addNoDataCell() {
			//Make sure the no data cell is not already showing.
			if (mShowNoDataCell == false) {
				mShowNoDataCell = true;
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Tells whether the no data cell is added to the view.
		 * 
		 * @return - a {@link boolean} value of whether we are showing the
		 *           no data view. 'TRUE' means it is showing while 'FALSE' means
		 *           it is not showing.
		 */
		public boolean isShowingNoData() {
			return mShowNoDataCell;
		}
		
		/**
		 * Checks to see if the data in the view is contained in the current data
		 * set, and if not, it will add it to the data set and make it appear in
		 * the view.
		 * 
		 * @param data - the {@link PhunCommentData} list.
		 */
		public void updateComments(List<PhunCommentData> data) {
			// A non-empty update always removes the no-data row.
			mShowNoDataCell = false;
			
			//Go through the data backwards and add what is missing, then refresh the view.
			//Uses the data's ID to ensure no duplicate items show up on the list.
			for (int i = data.size() - 1; i >= 0; i--) {
				PhunCommentData item = data.get(i);
				boolean found = false;
				for (PhunCommentData tmp : mData) {
					// A local unsent comment has no id yet, so the server item's id is compared.
					if (item.id.equals(tmp.id)) {
						found = true;
						break;
					}
				}
				
				//If I did not find it, then add it.
				if (found == false) {
					mData.add(0, item);
				}
			}
			
			
			notifyDataSetChanged();
		}
		
		/**
		 * Returns the current data that the adapter is holding.
		 * 
		 * @return - a {@link List} of {@link PhunCommentData} objects.
		 */
		public List<PhunCommentData> getData() {
			return mData;
		}
		
		/**
		 * Holder for the views of a list cell.
		 */
		private static class CellViews {
			
			//******************************************
			// Comment cell views.
			//******************************************
			
			public RelativeLayout content;
			public ImageView icon;
			public TextView author;
			public TextView date;
			public TextView comment;
			
			//******************************************
			// No data cell view.
			//******************************************
			
			public RelativeLayout noData;
			
		}
		
	}
	
}
