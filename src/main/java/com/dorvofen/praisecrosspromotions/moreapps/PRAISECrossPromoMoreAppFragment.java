/*
 * Shows the details of one MoreApp in a frameless dialog. The app travels in the arguments as a
 * Parcelable and comes back from saved state on re-creation. onViewCreated binds it to the icon,
 * title, price button, screenshot gallery, description and share button. Each click first tells
 * the host activity through PRAISECrossPromoMoreAppsListener, if the host implements it, and then
 * opens the market URL or a share chooser, or hands the tapped screenshot to the host. The
 * ImageLoader made in onCreate is shared by the icon and the gallery adapter, and onDestroy clears
 * the static ImageLoader cache.
 */
package com.dorvofen.praisecrosspromotions.moreapps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvofen.praisecore.cache.ImageLoader;
import com.dorvofen.praisecore.cache.ImageToLoad;
import com.dorvofen.praisecore.common.PhunShareIntent;
import com.dorvofen.praisecrosspromotions.PRAISECrossPromotionsResources;
import com.dorvofen.praisecore.common.utilities.ConvertUtils;
import com.dorvofen.praisecrosspromotions.listeners.PRAISECrossPromoMoreAppsListener;

import java.util.List;

/**
 * <p>
 * A class to represent the More Apps view
 * 
 * <p>
 * This will display the details of a particular application depending on what
 * is passed in as arguments.
 * 
 */
public class PRAISECrossPromoMoreAppFragment extends DialogFragment {

    public static final String TAG = "PRAISECrossPromoMoreAppFragment";

    /**
     * The same key is used for the arguments and for saved state, so onCreate reads it the same
     * way in both cases.
     */
    private static final String ARGS_DATA = "ARGS_DATA";

    private ImageLoader mLoader = null;

    private MoreApp mMoreApp;

    /**
     * Puts the app into the argument Bundle, so the framework can restore it when it re-creates
     * the fragment.
     */
    public static PRAISECrossPromoMoreAppFragment getInstance(MoreApp moreApp) {

        final PRAISECrossPromoMoreAppFragment frag = new PRAISECrossPromoMoreAppFragment();

        final Bundle args = new Bundle();
        args.putParcelable(ARGS_DATA, moreApp);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the app comes from the arguments; after re-creation it comes from what
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {
            mMoreApp = getArguments().getParcelable(ARGS_DATA);
        } else {
            mMoreApp = savedInstanceState.getParcelable(ARGS_DATA);
        }

        // A loader is made only when none exists, and the same instance is later passed to the
        // gallery adapter.
        if (mLoader == null) {
            mLoader = new ImageLoader(getActivity());
        }
        
        setStyle(DialogFragment.STYLE_NO_FRAME, PRAISECrossPromotionsResources.style.DetailsDialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(PRAISECrossPromotionsResources.layout.phunpromo__moreapp, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ImageView icon = (ImageView)view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__moreappsItemIcon);

        final ImageToLoad itl = new ImageToLoad(icon, mMoreApp.getIconUrl(), PRAISECrossPromotionsResources.drawable.phunpromo__app_icon_placeholder_list);
        mLoader.displayImage(itl);

        final TextView title = (TextView)view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__moreappsItemTitle);
        title.setText(mMoreApp.getAppName());

        final Button price = (Button)view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__moreappsItemBotton);
        // Only the exact strings "0.00" and "0" show the free label. For example, "2.99" shows
        // "$2.99", and "0.0" shows "$0.0".
        if (mMoreApp.getPrice().equals("0.00") || mMoreApp.getPrice().equals("0")) {
            price.setText(PRAISECrossPromotionsResources.string.phunpromo__moreapps_free);
        } else {
            price.setText("$" + mMoreApp.getPrice());
        }

        price.setOnClickListener(onClick(OnClicked.click_store));

        final Gallery gallery = (Gallery)view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__moreappsItemGallery);
        // The adapter and selection are set only when the gallery has no adapter yet. With more
        // than two screenshots, index 2 is selected; otherwise index 1 is. For example, five
        // screenshots select the third and two select the second.
        if (gallery.getAdapter() == null) {
            final MoreAppGalleryAdapter galleryAdapter = new MoreAppGalleryAdapter(mLoader, mMoreApp.getScreenShotUrls());
            gallery.setAdapter(galleryAdapter);
            gallery.setOnItemClickListener(onItemClickGallery());

            if (mMoreApp.getScreenShotUrls().size() > 2) {
                gallery.setSelection(2);
            } else {
                gallery.setSelection(1);
            }
        }

        final TextView description = (TextView)view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__moreappsItemDescription);
        // The description is cleaned, then parsed by Html.fromHtml, which turns tags and entities
        // into plain text, and that text is cleaned again. Markup that only appears after parsing
        // therefore also goes through the cleanup.
        String cleanedDesc = ConvertUtils.cleanFromHtml(mMoreApp.getDescription());
        Spanned marked_up = Html.fromHtml(cleanedDesc);
        cleanedDesc = ConvertUtils.cleanFromHtml(marked_up.toString());
        description.setText(cleanedDesc, TextView.BufferType.SPANNABLE);

        final Button share = (Button)view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoItemButton);
        share.setText(PRAISECrossPromotionsResources.string.phunpromo__info_share_this_app_btn);
        share.setOnClickListener(onClick(OnClicked.click_share));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The cache is static, so clearing it affects every ImageLoader user, not just this
        // fragment's loader.
        ImageLoader.cleanupCache();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current app under the same key that onCreate reads when re-created.
        outState.putParcelable(ARGS_DATA, mMoreApp);
    }

    /**
     * Chooses which listener onClick builds for the price (store) button and the share button.
     */
    private enum OnClicked {
        click_store, click_share
    };

    private View.OnClickListener onClick(final OnClicked click) {

        View.OnClickListener listener = null;

        switch (click) {

            case click_store:

                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Let the host activity know a call to the app store is about to happen.
                        try {
                            ((PRAISECrossPromoMoreAppsListener)getActivity()).onPRAISECrossPromoMoreAppToMarket();
                        } catch (ClassCastException e) {
                        }

                        // A host that does not implement the listener throws ClassCastException
                        // above, which is ignored, so the store link still opens.
                        if (mMoreApp != null) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(mMoreApp.getMarketUrl()));
                            // If no installed app handles the market URI, a long toast shows
                            // instead of crashing.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getActivity(), PRAISECrossPromotionsResources.string.phunpromo__error_text_missing_market,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                };

                break;
            case click_share:

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Let the host activity know a call to the share is about to happen.
                        try {
                            ((PRAISECrossPromoMoreAppsListener)getActivity()).onPRAISECrossPromoMoreAppShare();
                        } catch (ClassCastException e) {
                        }

                        if (mMoreApp != null) {
                            final String subject = getString(PRAISECrossPromotionsResources.string.phunpromo__share_subject);
                            // The body reads "<body1> <app name> <body2> <market URL> " followed
                            // by a blank line and the raw description.
                            final String body = getString(PRAISECrossPromotionsResources.string.phunpromo__share_body1) + " " + mMoreApp.getAppName()
                                    + " " + getString(PRAISECrossPromotionsResources.string.phunpromo__share_body2) + " "
                                    + mMoreApp.getMarketUrl() + " \n\n" + mMoreApp.getDescription();

                            final Intent intent = new Intent();
                            // The body is HTML-escaped with TextUtils.htmlEncode before being
                            // given to PhunShareIntent, and the intent is wrapped in a chooser so
                            // the user picks the target app.
                            PhunShareIntent.setPhunShareIntent(getActivity(), "PRAISE_PHUNPROMO", intent, subject, TextUtils.htmlEncode(body), null);
                            startActivity(Intent.createChooser(intent, "Share This App"));
                        }

                    }
                };

                break;
        }

        return listener;
    }

    private AdapterView.OnItemClickListener onItemClickGallery() {

        AdapterView.OnItemClickListener listener = new Gallery.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Unlike the button clicks, a host that does not implement the listener gets a
                // short toast here, because only the host can show the tapped screenshot.
                try {
                    ((PRAISECrossPromoMoreAppsListener)getActivity()).onPRAISECrossPromoMoreAppViewScreenshots(position, mMoreApp.getScreenShotUrls());
                } catch (ClassCastException e) {
                    Toast.makeText(
                            getActivity(),
                            "Must implement PRAISECrossPromoMoreAppsListener in order listen what screenshot has been selected.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        return listener;
    }

    /**
     * Holds the MoreApp's own screenshot list reference, not a copy, and loads images through the
     * fragment's shared loader.
     */
    private static class MoreAppGalleryAdapter extends BaseAdapter {

        private List<String> screenshots;
        private ImageLoader loader = null;

        public MoreAppGalleryAdapter(ImageLoader loader, List<String> screenshots) {
            this.loader = loader;
            this.screenshots = screenshots;
        }

        @Override
        public int getCount() {
            // A null or empty list gives zero items, so the gallery shows nothing.
            if (screenshots == null || screenshots.size() == 0) {
                return 0;
            } else {
                return screenshots.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the URL; getView looks up the URL by position
            // itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder view;

            // The inflated layout's root is cast straight to ImageView, so that layout must have
            // an ImageView as its root. Recycled views get their holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__moreapp_gallery_item, parent, false);
                view = new ViewHolder();
                view.screenshot = (ImageView)convertView;
                convertView.setTag(view);
            } else {
                view = (ViewHolder)convertView.getTag();
            }

            // Each bind requests the URL at this position into the possibly recycled ImageView.
            final ImageToLoad itl = new ImageToLoad(view.screenshot, screenshots.get(position), 0);
            loader.displayImage(itl);

            return convertView;
        }

        private final class ViewHolder {
            ImageView screenshot;
        }

    }
}
