package com.dorvofen.comments.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.EventListener;

/**
 * <b>PRIVATE CLASS</b> - This is a custom {@link EditText} that allows
 * back button presses to be registered.
 */
public class PhunCommentAddCommentEditText extends EditText {

	
	/**
	 * Listener for when the back button is pressed.
	 */
	private OnBackButtonPressedListener mBackListener;
	
	
	/**
	 * Listener for when the back button is pressed.
	 */
	public static interface OnBackButtonPressedListener extends EventListener {
		
		/**
		 * Called when the back button is pressed.
		 * 
		 * @return - a {@link boolean} value for if the back button was consumed.
		 * 'TRUE' means the back button was consumed and 'FALSE' means it was not.
		 */
		public boolean onBackButtonPressed();
		
	}
	
	public PhunCommentAddCommentEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Sets the {@link OnBackButtonPressedListener}.
	 * 
	 * @param listener - the {@link OnBackButtonPressedListener} instance.
	 */
	public void setOnBackButtonPressedListener(OnBackButtonPressedListener listener) {
		mBackListener = listener;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.TextView#onKeyPreIme(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean handled = false;
	
		// Only the key-up of back is taken, and only when a listener is set; key-down and every
		// other key still reach the normal handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && 
				event.getAction() == KeyEvent.ACTION_UP && 
				mBackListener != null) {
			//Hide the keyboard, then let the listener decide whether the event is consumed.
			final InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden whatever the listener returns, so back always closes the
			// keyboard even when the event is not consumed.
			mgr.hideSoftInputFromWindow(getWindowToken(), 0);
			// The listener's result decides whether the back press goes on to the activity.
			handled = mBackListener.onBackButtonPressed();
		}
		else {
			handled = super.onKeyPreIme(keyCode, event);
		}
		
		return handled;
	}

}
