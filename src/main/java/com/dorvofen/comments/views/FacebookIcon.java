package com.dorvofen.comments.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.dorvofen.comments.R;

/**
 * <b>PRIVATE CLASS</b>
 */
public class FacebookIcon extends View implements View.OnClickListener {

	/**
	 * Background drawable shown while the icon is off; 0 when the attribute is missing.
	 */
	private int mDefaultImageID;
	
	private int mSelectedImageID;
	
	private boolean mIsSelected;
	
	/**
	 * Reads the default and selected images from the attributes and
	 * restores the saved on/off state.
	 */
	public FacebookIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FacebookIcon);
		mDefaultImageID = array.getResourceId(R.styleable.FacebookIcon_defaultImage, 0);
		mSelectedImageID = array.getResourceId(R.styleable.FacebookIcon_selectedImage, 0);
		array.recycle();

		setOnClickListener(this);
		// With nothing saved the preference defaults to true, so a fresh install starts with the
		// icon on.
		setIsOn(getSavedState());
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Each click flips the state, and setIsOn saves it and swaps the background.
		setIsOn(mIsSelected == false);
	}
	
	/**
	 * Returns if the Facebook button is on or off.
	 * 
	 * @return - a {@link boolean} value of the on or off state.
	 */
	public boolean isOn() {
		return mIsSelected;
	}
	
	/**
	 * Sets the Facebook button to be on or off.
	 * 
	 * @param on - a {@link boolean} value of the on or off state.
	 */
	public void setIsOn(boolean on) {
		// The field is set before saving because setSavedState writes mIsSelected, not its own
		// argument.
		mIsSelected = on;
		setSavedState(on);
		// A missing image attribute leaves the ID at 0, which clears the background.
		setBackgroundResource(mIsSelected ? mSelectedImageID : mDefaultImageID);
	}
		
	/**
	 * The state lives in private shared preferences, so every FacebookIcon in the app shares one
	 * on/off value.
	 */
	private boolean getSavedState() {
		final String key = Keys.Key;
		final String name = Keys.NAME;
		
		SharedPreferences prefs = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		boolean on = prefs.getBoolean(key, true);
		return on;
	}
	
	private void setSavedState(boolean on) {
		final String key = Keys.Key;
		final String name = Keys.NAME;
		
		SharedPreferences prefs = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Writes the field rather than the parameter; both match only because setIsOn assigns the
		// field first.
		edit.putBoolean(key, mIsSelected);
		// commit() writes synchronously, so the stored value is current as soon as setIsOn
		// returns.
		edit.commit();
	}
	
	/**
	 * Keys for finding data.
	 */
	private interface Keys {
		
		/**
		 * Key for determining on/off state.
		 */
		public static final String Key = "phunCommentFacebookIconKey";
		
		/**
		 * Key for saved data.
		 */
		public static final String NAME = "phunCommentFacebookPreferencesKey";
		
	}
	
}
