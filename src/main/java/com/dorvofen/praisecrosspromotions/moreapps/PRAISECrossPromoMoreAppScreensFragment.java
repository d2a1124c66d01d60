package com.dorvofen.praisecrosspromotions.moreapps;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvofen.praisecore.cache.ImageLoader;
import com.dorvofen.praisecore.cache.ImageToLoad;
import com.dorvofen.praisecrosspromotions.PRAISECrossPromotionsResources;
import com.dorvofen.praisecrosspromotions.moreapps.view.PhunPromoPageIndicator;

import java.util.ArrayList;

/**
 * Shows a list of screenshot URLs as swipeable full-size pages in a frameless dialog, starting at
 * a chosen position. The list and position go into the arguments and are read in onCreate, or from
 * saved state after re-creation. onViewCreated builds the adapter once and links the ViewPager to
 * a PhunPromoPageIndicator at the same start page. mCurrentScreenPos is set only from the
 * arguments or saved state, so re-creation reopens at the originally chosen page.
 */
public class PRAISECrossPromoMoreAppScreensFragment extends DialogFragment {

	public static final String TAG = "PRAISECrossPromoMoreAppScreensFragment";
	
    /**
     * These keys serve both the arguments and saved state, so onCreate reads them the same way on
     * either path.
     */
    private static final String ARGS_SCREENS = "ARGS_SCREENS";
    private static final String ARGS_SCREEN_POS = "ARGS_SCREEN_POS";

    private ScreenshotAdapter mScreenshotsAdapter;
    
    private ArrayList<String> mScreenshots;
    private int mCurrentScreenPos;
    
    public static PRAISECrossPromoMoreAppScreensFragment getInstance(ArrayList<String> screenShots, int selectedScreenPos) {
        
    	final PRAISECrossPromoMoreAppScreensFragment frag = new PRAISECrossPromoMoreAppScreensFragment();
    
        final Bundle args = new Bundle();
        args.putStringArrayList(ARGS_SCREENS, screenShots);
        args.putInt(ARGS_SCREEN_POS, selectedScreenPos);
        
        frag.setArguments(args);
        
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (savedInstanceState == null) {
    		mScreenshots = getArguments().getStringArrayList(ARGS_SCREENS);
    		mCurrentScreenPos = getArguments().getInt(ARGS_SCREEN_POS);
    	} else {
    		mScreenshots = savedInstanceState.getStringArrayList(ARGS_SCREENS);
    		mCurrentScreenPos = savedInstanceState.getInt(ARGS_SCREEN_POS);
    	}
    	setStyle(DialogFragment.STYLE_NO_FRAME, PRAISECrossPromotionsResources.style.DetailsDialogFragment);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		return inflater.inflate(PRAISECrossPromotionsResources.layout.phunpromo__screenshots, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	// The adapter, pager and indicator are wired only on the first onViewCreated for this
    	// instance.
    	if (mScreenshotsAdapter == null) {
    		
    		mScreenshotsAdapter = new ScreenshotAdapter(getActivity(), mScreenshots);
    		
    		final ViewPager pager = (ViewPager) view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__screenshotsViewPager);
    		pager.setAdapter(mScreenshotsAdapter);
    		// The pager and indicator are both set to the same position, so the indicator starts
    		// on the page shown.
    		pager.setCurrentItem(mCurrentScreenPos);

    		final PhunPromoPageIndicator pageIndicator = (PhunPromoPageIndicator) view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__screenshotsPageIndicator);
    		pageIndicator.setViewPager(pager);
    		pageIndicator.setCurrentItem(mCurrentScreenPos);
    	}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Clears the static image cache shared by all ImageLoader users.
    	ImageLoader.cleanupCache();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saves the list and the starting position for onCreate to read back.
    	outState.putStringArrayList(ARGS_SCREENS, mScreenshots);
    	outState.putInt(ARGS_SCREEN_POS, mCurrentScreenPos);
    }
    
    /**
     * Each adapter creates its own ImageLoader, since the field is always null when the
     * constructor runs.
     */
    private static class ScreenshotAdapter extends PagerAdapter {
    	
    	private ImageLoader loader = null;
    	
    	private Context context;
    	private ArrayList<String> screenshots;
    	
    	public ScreenshotAdapter(Context context, ArrayList<String> screenshots) {
    		this.context = context;
    		this.screenshots = screenshots;
    		
    		if (loader == null) {
            	loader = new ImageLoader(context);
            }
    	}
    	
		@Override
		public int getCount() {
			return screenshots.size();
		}

		/**
		 * Each page is a new plain ImageView added to the pager at index 0. The view itself is
		 * returned as the page key, which isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			ImageView thumbnail = new ImageView(context);
			
			final ImageToLoad itl = new ImageToLoad(thumbnail, screenshots.get(position), 0);
            loader.displayImage(itl);
            ((ViewPager) collection).addView(thumbnail, 0);
			return thumbnail;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager)collection).removeView((ImageView)view);
		}
		
		@Override
		public void finishUpdate(View view) {
			
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader c) {
			
		}

		/**
		 * No adapter state is kept, so restoreState has nothing to restore.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) {
			
		}
    	
    }
}
