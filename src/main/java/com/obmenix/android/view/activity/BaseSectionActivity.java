/*
 * Section screen that hosts one PostsListFragment for the ConfigItem passed through startActivity.
 * It logs the navigation stage on first creation and shows the action bar spinner while the
 * fragment reports fetches in progress.
 */
package com.obmenix.android.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmenix.android.R;
import com.obmenix.android.model.ConfigItem;
import com.obmenix.android.view.fragment.PostsListFragment;

public class BaseSectionActivity extends BaseDemandMediaActivity implements PostsListFragment.OnPostListDataFectchListener {

	
	private interface Keys
	{
		public final static String CONFIG = "baseSectionActivityConfigKey";
		public final static String FRAG = "baseSectionActivityFragKey";
	}
	
	private ConfigItem mConfigItem;
	private int mSpinnerCount;
	
	/**
	 * The config travels under Keys.CONFIG, and onCreate reads it back from the intent even after
	 * recreation.
	 */
	public static void startActivity(Activity act, ConfigItem config)
	{
		Intent intent = new Intent(act, BaseSectionActivity.class);
		intent.putExtra(Keys.CONFIG, config);
		act.startActivity(intent);
	}

	// Lifecycle methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basic_section);
		
		mConfigItem = getIntent().getParcelableExtra(Keys.CONFIG);
		
		// Log nav event
		if(savedInstanceState == null)
		{
			// Logged only on a fresh launch, so recreation does not log the same navigation again.
			logMultiStageEvent(mConfigItem.title, mConfigItem.section, mConfigItem.getCurrentNavStage());
		}
		
		// The fragment is looked up by tag first because a recreated activity already has it
		// restored, and adding another would create a duplicate.
		PostsListFragment frag = (PostsListFragment) getSupportFragmentManager().findFragmentByTag(Keys.FRAG);
		if(frag == null)
		{
			frag = PostsListFragment.getFragment(mConfigItem, this);
			getSupportFragmentManager().beginTransaction().add(R.id.baseSectionContentView, frag, Keys.FRAG).commit();
		}
		
		// Set title, go back home and set icon
		getSupportActionBar().setTitle(mConfigItem.title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.small_logo);
		
		// Set the progress bar
		setSupportProgressBarIndeterminateVisibility(false);
	}

	// Fetch callbacks
	@Override
	public void onPostFetchStart()
	{
		mSpinnerCount++;
		setSupportProgressBarIndeterminateVisibility(true);
	}
	
	@Override
	public void onPostFetchEnd()
	{
		// Counts overlapping fetches: start, start, end leaves 1 and the spinner stays, and a
		// second end reaches 0 and hides it. An extra end is clamped at 0 instead of going
		// negative.
		mSpinnerCount--;
		mSpinnerCount = mSpinnerCount < 0 ? 0 : mSpinnerCount;
			
		if(mSpinnerCount == 0)
		{
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}
}
