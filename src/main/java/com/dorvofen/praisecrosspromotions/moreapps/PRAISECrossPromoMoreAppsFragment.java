/*
 * Shows a frameless dialog that lists other apps, with three states: a progress view, an error
 * view with a retry button, and the app list. onViewCreated starts in the loading state and starts
 * MoreAppsLoader. The loader calls ParseAPIs.getAppListFromAPI on a worker thread and keeps its
 * last result, so a restarted loader can hand it back without fetching again. onLoadFinished picks
 * the error, empty or list state from that result. Rows are bound by MoreAppsListAdapter, whose
 * icons go through the fragment's ImageLoader, and a tapped row is passed to the host activity,
 * which must implement PRAISECrossPromoMoreAppsListener.
 */
package com.dorvofen.praisecrosspromotions.moreapps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvofen.praisecore.cache.ImageLoader;
import com.dorvofen.praisecore.cache.ImageToLoad;
import com.dorvofen.praisecrosspromotions.PRAISECrossPromotionsResources;
import com.dorvofen.praisecrosspromotions.listeners.PRAISECrossPromoMoreAppsListener;

import java.util.List;

public class PRAISECrossPromoMoreAppsFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<MoreApp>> {
    
    public static final String TAG = "PRAISECrossPromoMoreAppsFragment";
    
    /**
     * The same id is used by initLoader and restartLoader, so a retry replaces the one existing
     * loader rather than adding a second.
     */
    private static final int LOADER_ID = 0;
    /**
     * Built in onCreate and handed to the list adapter in onLoadFinished, so it must exist before
     * the first result arrives.
     */
    private ImageLoader mLoader = null;
    
    private View mProgress;
    private View mErrorLayout;
    private ListView mListView;
    
    /**
     * Sets no arguments, so every call returns a plain new fragment.
     */
    public static PRAISECrossPromoMoreAppsFragment getInstance() {       
        PRAISECrossPromoMoreAppsFragment frag = new PRAISECrossPromoMoreAppsFragment();
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (mLoader == null)
            mLoader = new ImageLoader(getActivity());

        // Must run before the dialog is created, which is why it happens in onCreate and not after
        // the view exists.
        setStyle(DialogFragment.STYLE_NO_FRAME, PRAISECrossPromotionsResources.style.DetailsDialogFragment);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(PRAISECrossPromotionsResources.layout.phunpromo__moreapps, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view starts in the loading state, with the error view hidden and progress shown,
        // until onLoadFinished picks the final state.
        mErrorLayout = view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__errorLayout);
        mErrorLayout.setVisibility(View.GONE);
        
        mProgress = view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__progress);
        mProgress.setVisibility(View.VISIBLE);
        
        mListView     = (ListView) view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__moreappsList);

        Button btn = (Button) view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__errorButton);
        // The error button acts as retry; see onClick for how it restarts loading.
        btn.setOnClickListener(onClick());
        
        // If a loader with this id already exists, initLoader reuses it and redelivers its data;
        // otherwise it builds a new one through onCreateLoader.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A static call, not made through mLoader, so it acts on the ImageLoader class as a whole.
        ImageLoader.cleanupCache();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not save state.
    }
    
    /* LoaderManager */
    
    @Override
    public Loader<List<MoreApp>> onCreateLoader(int id, Bundle bundle) {
        // Gets the activity context, which the loader later uses for the package name, package
        // manager and cache.
        return new MoreAppsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<MoreApp>> loader, List<MoreApp> data) {
    	 
        // A null list means the fetch or JSON parse failed, so the error view is shown as
        // inflated, with its retry button.
        if (data == null) {

            mProgress.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.VISIBLE);

        } else if (data.size() <= 0) {
        	
            // An empty list is not a failure, so retry is hidden and the text changes to the empty
            // message. INVISIBLE keeps the button's space in the layout.
            mProgress.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorLayout.findViewById(PRAISECrossPromotionsResources.id.phunpromo__errorButton).setVisibility(View.INVISIBLE);
            TextView errorMsg = (TextView) mErrorLayout.findViewById(PRAISECrossPromotionsResources.id.phunpromo__errorText);
            errorMsg.setText(PRAISECrossPromotionsResources.string.phunpromo__error_text_empty);
            errorMsg.setVisibility(View.VISIBLE);

        } else  {
        	 
            mProgress.setVisibility(View.GONE);
            
            // The adapter and click listener are set only once, so any later non-empty result
            // leaves the list that is already shown in place.
            if (mListView.getAdapter() == null) {
                MoreAppsListAdapter listAdapter = new MoreAppsListAdapter(data, mLoader);
                mListView.setAdapter(listAdapter);
                mListView.setOnItemClickListener(onItemClick());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MoreApp>> data) {
        // Nothing
    }
    
    //
    // Private methods.
    //

    private View.OnClickListener onClick() {
        // Builds the retry handler used by the error button.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches back to the loading state before the restart, so the user sees progress
                // while the new load runs.
                mErrorLayout.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);

                // restartLoader drops the old loader and calls onCreateLoader again. The new
                // MoreAppsLoader has no cached list, so onStartLoading forces a fresh network
                // load.
                getLoaderManager().restartLoader(LOADER_ID, null, PRAISECrossPromoMoreAppsFragment.this);
                
            }
        };

        return listener;
    }

    private AdapterView.OnItemClickListener onItemClick() {
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no adapter there is nothing to look up for the tapped position, so a
                // generic error toast is shown instead.
                if (mListView.getAdapter() != null) {
                        // The position is also the index into the adapter's list, since getItemId
                        // returns the position.
                        final MoreApp moreApp = (MoreApp) mListView.getAdapter().getItem(position);
                        
                        // The host activity has to implement the listener. If it does not, the
                        // cast throws ClassCastException, which is caught and shown as a toast.
                        try {
                            ((PRAISECrossPromoMoreAppsListener) getActivity()).onPRAISECrossPromoMoreAppsItem(position, moreApp);

                        } catch (ClassCastException e) {
                            Toast.makeText(
                                    getActivity(),
                                    "Must implement PRAISECrossPromoMoreAppsListener in order to receive which app has been selected. ",
                                    Toast.LENGTH_SHORT).show();
                        }
                   


                } else {
                    Toast.makeText(getActivity(),
                                   PRAISECrossPromotionsResources.string.phunpromo__error_text,
                                   Toast.LENGTH_SHORT).show();
                }

            }
        };

        return listener;
    }

    //
    // Private classes
    //

    
    private static class MoreAppsListAdapter extends BaseAdapter {
        private ImageLoader loader = null;
        protected List<MoreApp> moreApps;

        /**
         * Holds the row's child views and is stored as the row's tag, so a recycled row skips the
         * findViewById lookups.
         */
        private final class ViewHolder {
            ImageView thumbNail;
            TextView title;
            Button price;
        }

        public MoreAppsListAdapter(List<MoreApp> moreApps, ImageLoader loader) {
            this.moreApps = moreApps;
            this.loader = loader;
        }

        @Override
        public int getCount() {
            // A null or empty list both give a count of 0, so the ListView draws no rows.
            return moreApps == null || moreApps.size() == 0 ? 0 : moreApps.size();
        }

        @Override
        public Object getItem(int position) {
            return moreApps == null ? null : moreApps.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // saved in the tag is reused.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(PRAISECrossPromotionsResources.layout.phunpromo__moreapps_item,
                                               parent,
                                               false);

                holder = new ViewHolder();

                holder.thumbNail = (ImageView) convertView
                        .findViewById(PRAISECrossPromotionsResources.id.phunpromo__moreappsItemIcon);
                holder.title     = (TextView) convertView
                        .findViewById(PRAISECrossPromotionsResources.id.phunpromo__moreappsItemTitle);
                holder.price     = (Button) convertView
                        .findViewById(PRAISECrossPromotionsResources.id.phunpromo__moreappsItemBotton);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each bind asks the loader for this position's icon with a placeholder, so a recycled
            // row is pointed at its new app's image.
            ImageToLoad itl = new ImageToLoad(holder.thumbNail,
                                              moreApps.get(position).getIconUrl(),
                                              PRAISECrossPromotionsResources.drawable.phunpromo__app_icon_placeholder_list);
            loader.displayImage(itl);

            holder.title.setText(moreApps.get(position).getAppName());
            

            // A price of exactly "0.00" or "0" shows the free string; any other value gets a
            // dollar prefix, so "1.99" shows as "$1.99".
            if (moreApps.get(position).getPrice().equals("0.00") || moreApps.get(position).getPrice().equals("0")) {
                holder.price.setText(PRAISECrossPromotionsResources.string.phunpromo__moreapps_free);
            } else {
                holder.price.setText("$" + moreApps.get(position).getPrice());
            }

            return convertView;
        }
    }

    /*
     * Loads the more-apps list in the background and keeps the last
     * result so it can be redelivered. A null result means the list
     * could not be retrieved.
     */
    private static class MoreAppsLoader extends AsyncTaskLoader<List<MoreApp>> {

        /**
         * The last loaded result, so onStartLoading can hand it back without another network call.
         */
        private List<MoreApp> mMoreApps;

        public MoreAppsLoader(Context context) {
            super(context);
        }

        /**
         * Passes every result on, null included, so onLoadFinished can show the error state.
         */
        @Override
        public void deliverResult(List<MoreApp> data) {
            // Force receive any result
            super.deliverResult(data);
        }

        @Override
        public void onStartLoading() {
            // A cached list is delivered at once. With none yet, forceLoad runs loadInBackground
            // on a worker thread.
            if (mMoreApps != null) {
                deliverResult(mMoreApps);

            } else {
                forceLoad();
            }
        }

        @Override
        protected void onReset() {
            // Clearing the cache means the next start of this loader loads again.
            mMoreApps = null;
        }

        @Override
        public List<MoreApp> loadInBackground() {
            // Runs off the main thread. The result is stored in mMoreApps before it is returned,
            // so a later onStartLoading can reuse it; a null result stays null, so the next start
            // loads again.
            String packageName = getContext().getPackageName();
            PackageManager packageManager = getContext().getPackageManager();

            ParseAPIs manager = new ParseAPIs();

            mMoreApps = manager.getAppListFromAPI(packageName, packageManager, getContext());

            return mMoreApps;
        }

    }

}
