package com.dorvofen.comments.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorvofen.comments.R;
import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.comments.model.FacebookData.FacebookPostData;
import com.dorvofen.comments.model.PhunCommentConfig;
import com.dorvofen.comments.model.PhunCommentData;

import java.util.EventListener;

/**
 * <b>PRIVATE CLASS</b> - This is a {@link LinearLayout} that contains the
 * views for the user to see and fill in to add a comment to the database.
 * It contains the {@link FacebookIcon} and the {@link EditText}.
 */
public class PhunCommentAddCommentView extends LinearLayout implements View.OnClickListener, TextWatcher, PhunCommentAddCommentEditText.OnBackButtonPressedListener, PhunCommentDataController.OnPhunPostCommentListener, PhunCommentDataController.OnCommentLoginListener {
	
	/**
	 * The config data that is used for creating
	 * a comment.
	 */
	private PhunCommentConfig mCommentConfig;
	
	/**
	 * Listener for adding a comment.
	 */
	private OnAddCommentListener mAddCommentListener;
	
	/**
	 * Listener for canceling a comment.
	 */
	private OnCancelCommentListener mCancelCommentListener;
	
	/**
	 * Listener for changing the comment text.
	 */
	private OnCommentTextChangeListener mTextChangeListener;
	
	/**
	 * Button that displays if a comment should be posted onto the user's
	 * Facebook wall or not.
	 */
	private FacebookIcon mFacebookButton;
	
	/**
	 * Layout for the Facebook button.
	 */
	private RelativeLayout mFacebookLayout;
	
	/**
	 * The {@link EditText} for the user's comment.
	 */
	private PhunCommentAddCommentEditText mComment;
	
	
	/**
	 * Callback for when a comment is added.
	 */
	public static interface OnAddCommentListener extends EventListener {
		
		/**
		 * Called when a comment is added and sent to the server.
		 * 
		 * @param errorMessage - a {@link String} for if an error occurs.
		 * @param comment - a {@link PhunCommentData} object for holding the data.
		 * @param isPostingToFacebook - {@link boolean} if the comment is also posting to Facebook.
		 */
		public void onAddComment(String errorMessage, PhunCommentData comment, boolean isPostingToFacebook);
		
	}

	/**
	 * Callback for canceling a comment or backing out of the add comment view.
	 */
	public static interface OnCancelCommentListener extends EventListener {
		
		/**
		 * Called when the user cancels the comment or the back button is pressed.
		 * 
		 * @return - a {@link boolean} value for if the cancel button handled
		 *                              the press. TRUE means it was handled, FALSE
		 *                              means it was not.
		 */
		public boolean onCancel();
		
	}
	
	/**
	 * Callback for when the comment changes.
	 */
	public static interface OnCommentTextChangeListener extends EventListener {
		
		/**
		 * Called when the user enters text to the view.
		 * 
		 * @param comment - a {@link String} object that contains the comment.
		 */
		public void onCommentTextChange(String comment);
		
	}
	
	/**
	 * Keys to get data from a saved bundle.
	 */
	private static interface Keys {
		
		/**
		 * Key for if the text is visible.
		 */
		public static final String IS_VISIBLE = "phuncommentaddcommentvisiblekey";
		
		/**
		 * Key for if the comment string.
		 */
		public static final String COMMENT = "phuncommentaddcommentcommentkey";
		
	}
	
	/**
	 * Inflates the layout and hooks up the comment box listeners.
	 */
	public PhunCommentAddCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.view_add_comment, this);
		// Clicking anywhere in the inflated layout, like clicking the text box, goes through the
		// login check before the input is shown.
		v.setOnClickListener(this);

		mFacebookLayout = (RelativeLayout) v.findViewById(R.id.addComment_facebookLayout);
		mFacebookButton = (FacebookIcon) v.findViewById(R.id.addComment_facebook);
		mComment = (PhunCommentAddCommentEditText) v.findViewById(R.id.addComment_editText);
		mComment.setOnClickListener(this);
		mComment.addTextChangedListener(this);
		// The back press from the text box cancels the comment only while the Facebook button is
		// visible.
		mComment.setOnBackButtonPressedListener(this);
	}
	
	/**
	 * This is for the view to save it's state to the {@link Bundle}.
	 * 
	 * @param b - Pass in a {@link Bundle} object to the view to save.
	 *            A 'null' value is ignored.
	 */
	public void saveState(Bundle b) {
		final String isVisible = Keys.IS_VISIBLE;
		final String comment = Keys.COMMENT;
		
		if (b != null) {
			b.putString(comment, mComment.getText().toString());
			// The Facebook button's visibility is saved as the visible flag because it marks
			// whether the input is open.
			b.putBoolean(isVisible, isFacebookShown());
		}
	}
	
	/**
	 * This is for the view to fill it's content and views with the data contained
	 * inside a {@link Bundle}. A 'null' {@link Bundle} hides the Facebook button.
	 * 
	 * @param b - Pass in a {@link Bundle} object to set the view.
	 */
	public void restoreState(Bundle b) {
		if (b != null) {
			final String isVisible = Keys.IS_VISIBLE;
			final String comment = Keys.COMMENT;
			
			// A missing comment key gives null, which clears the text.
			mComment.setText(b.getString(comment));
			
			boolean show = b.getBoolean(isVisible);
			showFacebookButton(show);
		}
		else {
			// With no saved state the input starts closed, with the Facebook button hidden.
			showFacebookButton(false);
		}
	}
	
	/**
	 * Returns the text window token from the {@link EditText} view containing
	 * the user's comment.
	 * 
	 * @return - an {@link IBinder} containing the window token.
	 */
	public IBinder getTextWindowToken() {
		return mComment.getWindowToken();
	}
	
	/**
	 * Shows the view, the Facebook button and the keyboard, giving the
	 * {@link EditText} view focus.
	 */
	public void show() {
		setVisibility(VISIBLE);
		showFacebookButton(true);
		showKeyboard(true);
	}
	
	/**
	 * Hides the view, the Facebook button and the keyboard.
	 */
	public void hide() {
		showFacebookButton(false);
		showKeyboard(false);
		setVisibility(GONE);
	}
	
	/**
	 * Returns if the view is visible or not.
	 * 
	 * @return - a {@link boolean} value of whether it is visible or not. TRUE means
	 *           it is visible and FALSE means it is not.
	 */
	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}
	
	/**
	 * Forces the Facebook button to hide and show.
	 * 
	 * @param show - a {@link boolean} value determining if the view is shown
	 *               or hidden. TRUE means to show it while FALSE means to hide it.
	 */
	public void showFacebookButton(boolean show) {
		// Visibility is only changed on a real change between shown and hidden.
		if (isFacebookShown() != show) {
			int i = show ? VISIBLE : GONE;
			mFacebookLayout.setVisibility(i);
		}
	}
	
	/**
	 * Forces the keyboard to hide and show. This will not hide and show
	 * the Facebook button. 
	 * 
	 * @param show - a {@link boolean} value determining if the keyboard is shown
	 *                 or hidden. TRUE means to show it while FALSE means to hide it.
	 */
	public void showKeyboard(boolean show) {
		// The context is cast to Activity, so this view must be inflated with an Activity context
		// or this throws ClassCastException.
		InputMethodManager imm = (InputMethodManager) ((Activity)getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			// Focus is requested first so the keyboard opens for the comment box.
			mComment.requestFocus();
			imm.showSoftInput(mComment, 0);
		}
		else {
			// The keyboard is hidden before focus is cleared, while the text box still has its
			// window token.
			imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
			mComment.clearFocus();
		}
		
	}
	
	/**
	 * Cancels the user entered comment and clears what was previously
	 * in the {@link EditText} box.
	 * 
	 * @return - a {@link boolean} value returned from the listener. This
	 *           has no effect if the listener was not called.
	 */
	public boolean cancelComment() {
		// Clearing the text fires afterTextChanged with an empty string, which skips the login
		// check.
		mComment.setText(null);
		showFacebookButton(false);
		
		// Returns false when no cancel listener is set.
		return mCancelCommentListener != null ? mCancelCommentListener.onCancel() : false;
	}
	
	/**
	 * Sends the comment and clears the text box.
	 * 
	 * @param facebookData - the {@link FacebookPostData} object for creating a
	 *                       Facebook post.
	 * @return - a {@link PhunCommentData} object containing the data sent
	 *           to the server.
	 */
	public PhunCommentData sendComment(FacebookPostData facebookData) {
		// Whitespace-only input trims to empty and sends nothing, so null is returned.
		String comment = getText().trim();
		
		PhunCommentData data;
		if (comment != null && !comment.equals("")) {
			PhunCommentData.PhunCommentAuthor author = PhunCommentDataController.getInstance().getCurrentUser();
			data = new PhunCommentData();
			// With no current user the local copy keeps its default author; the fragment later
			// matches it by text and an invalid author.
			if (author != null) {
				data.author.name = author.name;
				data.author.thumbnailURL = author.thumbnailURL;
			}
			data.comment = comment;
			// The Facebook flag is read at send time; onPostCommentFinished reads it again later,
			// so toggling in between changes what the listener sees.
			PhunCommentDataController.getInstance().postComment(mCommentConfig, comment, mFacebookButton.isOn(), facebookData, this);
			
			// Clearing happens after the post call has taken the text, so the sent comment is not
			// lost.
			cancelComment();
			showKeyboard(false);
		}
		else {
			data = null;
		}
		
		
		return data;
	}
	
	/**
	 * Returns the text that the user has entered into the
	 * {@link EditText} box.
	 * 
	 * @return - a {@link String} object containing the user data.
	 */
	public String getText() {
		return mComment.getText().toString();
	}
	
	/**
	 * Returns the {@link EditText} view.
	 * 
	 * @return - an {@link EditText} object.
	 */
	public EditText getCommentView() {
		return mComment;
	}
	
	/**
	 * <b>PRIVATE METHOD</b> - This should not be used by anything
	 * accept by {@link PhunCommentListFragment}.
	 * 
	 * Sets the configuration data for the view.
	 * 
	 * @param config - a {@link PhunCommentConfig} object.
	 */
	public void setCommentConfig(PhunCommentConfig config) {
		mCommentConfig = config;
	}
	
	/**
	 * Sets the {@link OnAddCommentListener} for when the comment
	 * is added to the server.
	 * 
	 * @param listener - a {@link OnAddCommentListener} object.
	 */
	public void setOnAddCommentListener(OnAddCommentListener listener) {
		mAddCommentListener = listener;
	}
	
	/**
	 * Sets the {@link OnCancelCommentListener} for when the comment
	 * is canceled.
	 * 
	 * @param listener - a {@link OnCancelCommentListener} object.
	 */
	public void setOnCancelCommentListener(OnCancelCommentListener listener) {
		mCancelCommentListener = listener;
	}
	
	/**
	 * Sets the {@link OnCommentTextChangeListener} for when the user
	 * types into the {@link EditText} view.
	 * 
	 * @param listener - a {@link OnCommentTextChangeListener} object.
	 */
	public void setOnCommentTextChangeListener(OnCommentTextChangeListener listener) {
		mTextChangeListener = listener;
	}
	
	private boolean isFacebookShown() {
		boolean show = mFacebookLayout.getVisibility() == VISIBLE;
		return show;
	}
	
	private boolean logIn() {
		PhunCommentDataController ctrl = PhunCommentDataController.getInstance();
		// True means a login was started and the caller must not open the input.
		boolean loggingIn = ctrl.isLoggedIn() == false;
		if (loggingIn) {
			// The context is cast to Activity for login, so the same Activity context rule applies
			// here.
			PhunCommentDataController.getInstance().login((Activity)getContext(), this);
			showKeyboard(false);
			// The input is closed during login; onCommentLogin reopens it through onClick.
			showFacebookButton(false);
		}
		
		return loggingIn;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorvofen.comments.ctrl.PhunCommentDataController.OnCommentLoginListener#onCommentLogin()
	 */
	@Override
	public void onCommentLogin() {
		//Allow clicking of the comment box or the Facebook button.
		onClick(null);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorvofen.comments.ctrl.PhunCommentDataController.OnCommentLoginListener#onCommentLoginFailed()
	 */
	@Override
	public void onCommentLoginFailed() {
		//Ignore
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Shows the input only when already logged in; otherwise login runs and onCommentLogin
		// calls back into this method.
		boolean loggingIn = logIn();
		if (loggingIn == false) {
			show();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorvofen.comments.views.PhunCommentAddCommentEditText.OnBackButtonPressedListener#onBackButtonPressed()
	 */
	@Override
	public boolean onBackButtonPressed() {
		boolean handled = false;
		// The visible Facebook button marks the input as open, so back only cancels an open
		// comment and otherwise passes through.
		if (isFacebookShown()) {
			cancelComment();
			handled = true;
		}
		
		return handled;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dorvofen.comments.ctrl.PhunCommentDataController.OnPhunPostCommentListener#onPostCommentFinished(java.lang.String, com.dorvofen.comments.model.PhunCommentData)
	 */
	@Override
	public void onPostCommentFinished(String errorMessage, PhunCommentData data) {
		if (mAddCommentListener != null) {
			// The Facebook flag is the button's state now, not necessarily the one used when the
			// post was sent.
			mAddCommentListener.onAddComment(errorMessage, data, mFacebookButton.isOn());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String currentText = s.toString();
		
		if (mTextChangeListener != null) {
			mTextChangeListener.onCommentTextChange(currentText);
		}
		
		// Every non-empty edit checks login, so typing while logged out starts the login and
		// closes the keyboard.
		if (currentText.equals("") == false) {
			//If some text has been entered and we are not logged in, then show the login.
			logIn();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//Ignore
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//Ignore
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorvofen.comments.ctrl.PhunCommentDataController.OnPhunPostCommentListener#onPostCommentFailed()
	 */
	@Override
	public void onPostCommentFailed() {
		// Only this toast runs on failure; the add-comment listener is not called, so the
		// fragment's network count is not decremented here.
		Toast t = Toast.makeText(getContext(), "Your comment was not added to the server.", Toast.LENGTH_SHORT);
		t.show();
	}
	
}
