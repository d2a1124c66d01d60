/*
 * Comment screen that wraps a PhunCommentListFragment, giving it the comment config and Facebook
 * post data and acting as its listener for text changes, login, network activity and added
 * comments. The send menu item shows only while the input has text, network callbacks drive the
 * action bar spinner, and each added comment is logged through the base class. While resumed, the
 * activity registers itself and the fragment's input view with PhunCommentDataController and
 * clears that registration on pause.
 */
package com.obmenix.android.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.comments.model.FacebookData.FacebookPostData;
import com.dorvofen.comments.model.PhunCommentConfig;
import com.dorvofen.comments.model.PhunCommentData;
import com.dorvofen.comments.views.PhunCommentAddCommentView;
import com.dorvofen.comments.views.PhunCommentListFragment;
import com.obmenix.android.R;

public class CommentActivity extends BaseDemandMediaActivity implements 
																			PhunCommentAddCommentView.OnCommentTextChangeListener, 
																			PhunCommentDataController.OnCommentLoginListener,
																			PhunCommentListFragment.OnCommentNetworkActivity,
																			PhunCommentListFragment.OnCommentInteractionListener{
	
	public interface Keys{
		public static final String CONFIG_KEY = "commentListConfigKey";
		public static final String FACEBOOK_KEY = "commentListFacebookKey";
		public static final String FRAG_KEY = "commentListKey";
	}

	/**
	 * Whether the comment input is non-empty; onPrepareOptionsMenu uses it to show or hide the
	 * send item.
	 */
	private boolean mHasCommentText;
	private PhunCommentConfig mConfig;
	private FacebookPostData mFacebookData;


//Lifecycle methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		
		// Load from both sources
		if(savedInstanceState == null)
		{
			Intent intent = getIntent();
			mConfig = intent.getParcelableExtra(Keys.CONFIG_KEY);
			mFacebookData = intent.getParcelableExtra(Keys.FACEBOOK_KEY);
		}
		else
		{
			mConfig = savedInstanceState.getParcelable(Keys.CONFIG_KEY);
			mFacebookData = savedInstanceState.getParcelable(Keys.FACEBOOK_KEY);
		}

		// The fragment and its arguments are created only when none is found by tag, and a
		// restored fragment keeps the arguments it had.
		PhunCommentListFragment frag = getFrag();
		if(frag == null)
		{
			Bundle params = new Bundle();
			params.putParcelable("phunCommentListBundleKey_CONFIG", mConfig);
			params.putInt("phunCommentListBundleKey_DIVIDER_ID", R.drawable.dm003_comments_divider_line);
			params.putInt("phunCommentListBundleKey_TEXT_VIEW_ID", R.drawable.dm003_comments_textfield);
			params.putParcelable("phunCommentListFacebook_DATA", mFacebookData);
	
			frag = new PhunCommentListFragment();
			frag.setArguments(params);
			getSupportFragmentManager().beginTransaction().add(R.id.commentActivity_layout, frag, Keys.FRAG_KEY).commit();
		}

		// The listeners are set on every creation, including for a restored fragment, so the
		// fragment calls back into this activity instance.
		frag.setOnCommentNetworkActivity(this);
		frag.setOnCommentInteractionListener(this);
		frag.setOnCommentTextChangeListener(this);
		
		// Set the text
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.comment_activity_name);
		
		// Set the progress bar
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(Keys.CONFIG_KEY, mConfig);
		outState.putParcelable(Keys.FACEBOOK_KEY, mFacebookData); 
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Clears the controller's reference to this activity while paused, and onResume sets it
		// again.
		PhunCommentDataController.getInstance().setCommentActivity(null, null, null);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Set the comment stuff
		PhunCommentListFragment frag = getFrag();
		if(frag != null)
		{
			PhunCommentDataController.getInstance().setCommentActivity(this, frag.getInputView(), frag.getInputView());
		}
	}
	
	@Override
	protected void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) 
	{
		PhunCommentDataController.getInstance().updateFacebook(aRequestCode, aResultCode, aData); 
	}
	


//Menu Handlers
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.comment_screen, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menuComment_send);
		// Send stays hidden until onCommentTextChange sees text and invalidates the menu.
		item.setVisible(mHasCommentText);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Send and refresh are reported as handled. Without the fragment, every item, Home
		// included, goes to the base handler.
		boolean itemSelected = true;
		PhunCommentListFragment frag = getFrag();
		if(frag == null)
		{
			itemSelected = super.onOptionsItemSelected(item);
		}
		else
		{
			switch(item.getItemId())
			{
			case R.id.menuComment_send:
				frag.sendComment();
				break;
				
			case R.id.menuComment_refresh:
				frag.refreshContent();
				break; 
					
			default:
				itemSelected = super.onOptionsItemSelected(item);
			}
		}
		
		return itemSelected;
	}

	

	private PhunCommentListFragment getFrag()
	{
		return (PhunCommentListFragment) getSupportFragmentManager().findFragmentByTag(Keys.FRAG_KEY);
	}
	

//Comment Callbacks
	@Override
	public void onCommentTextChange(String text) 
	{
		// The menu is invalidated only when emptiness flips: typing "a" invalidates it, "ab" does
		// not, and clearing back to "" invalidates it again.
		boolean hasText = !text.equals(""); 
		if(hasText != mHasCommentText)
		{
			mHasCommentText = hasText;
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onCommentLogin() 
	{
		getFrag().showKeyboard(true);
	}

	@Override
	public void onCommentLoginFailed() {}

	@Override
	public void onCommentNetworkStart() {
		setSupportProgressBarIndeterminateVisibility(true);		
	}

	@Override
	public void onCommentNetworkStop() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onCommentAdded(String title,
			PhunCommentData comment,
			boolean withFacebook) {
		// Passes the comment title and Facebook flag to the base class's analytic logging.
		logCommentAddedEvent(title, withFacebook);
	}
}
