/*
 * Builds the app's look once from a theme option and a Context: two fonts from assets, an accent
 * color parsed from the shared config, and per-option colors, send icon and indicator text size
 * from resources. The constructor sets the shared values, then one init method fills the
 * option-specific fields, so any field an option skips keeps its Java default.
 */
package com.obmenix.android.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.obmenix.android.R;
import com.obmenix.android.ctrl.DataController;

public class AppTheme {
	private static final String FONT_NAME = "Roboto-Regular.ttf";
	private static final String DB_FONT_NAME = "Roboto-BoldCondensed.ttf";
	
	private final Context mContext;
	public Typeface font;
	public Typeface databaseTitleFont;
	
	//Common item
	public float indicatorTextSize;
	public int actionBarColor;
	public int actionBarAccentColor;
	public int sendIcon;
	public int moreLineColor;
	
	
	public AppTheme (ConfigData.AppType type, Context context) {
		mContext = context;
		font = Typeface.createFromAsset(context.getAssets(), FONT_NAME);
		databaseTitleFont = Typeface.createFromAsset(context.getAssets(), DB_FONT_NAME);
		
		// Reads the accent color string from the DataController config, so that config must
		// already be loaded. Color.parseColor throws IllegalArgumentException for a string it
		// cannot parse.
		String local = DataController.getInstance().getConfigData().accentColorValue;
		actionBarAccentColor = Color.parseColor(local);
		
		switch (type) {
			case OPTION1:
				initOption1();
				break;
			case OPTION2:
				initOption2();
				break;
		}
	}
	
	private void initOption1 () {
		sendIcon = R.drawable.dm002_shared_btn_send;
		actionBarColor = getResourceColor(R.color.option1_action_bar_color);
		moreLineColor = getResourceColor(R.color.option1_more_line_color);
		indicatorTextSize = getResourceDimension(R.dimen.indicator_text_size);
	}
	
	private void initOption2 () {
		sendIcon = R.drawable.dm002_shared_btn_send;
		actionBarColor = getResourceColor(R.color.option2_action_bar_color);
		indicatorTextSize = getResourceDimension(R.dimen.indicator_text_size);
	}
	
	private int getResourceColor(int id) {
		return mContext.getResources().getColor(id);
	}
	
	private float getResourceDimension(int id) {
		return mContext.getResources().getDimension(id);
	}
}
