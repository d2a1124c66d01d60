/*
 * Shows a dialog-style About page for either the company or the developer, filled from the shared
 * config through Helper.getConfigInfo. getInstance stores the chosen ShowAbout and the web-view
 * flag as arguments, and onCreate restores them, taking them from saved state after recreation.
 * onViewCreated hands the inflated layout to showAbout, which loads the logo, turns URLs in the
 * description into links, and appends a button for each configured Facebook, Twitter or website
 * entry. The built URLs are kept in fields so the click listeners and onSaveInstanceState can use
 * them. A click first notifies the host activity when it implements PRAISECrossPromoInfoListener,
 * then opens the URL externally or in WebViewActivity depending on mAboutWebViewActive.
 */
package com.dorvofen.praisecrosspromotions.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvofen.praisecore.cache.ImageLoader;
import com.dorvofen.praisecore.cache.ImageToLoad;
import com.dorvofen.praisecore.common.WebViewActivity;
import com.dorvofen.praisecore.common.utilities.ClickSpan;
import com.dorvofen.praisecore.common.utilities.ConvertUtils;
import com.dorvofen.praisecrosspromotions.PRAISECrossPromotionsResources;
import com.dorvofen.praisecrosspromotions.listeners.PRAISECrossPromoInfoListener;

import java.util.regex.Matcher;

/**
 * Fragment for the About Application
 *
 */
public class PRAISECrossPromoAboutFragment extends DialogFragment {

    public static final String TAG = "PRAISECrossPromoAboutFragment";

    /**
     * These two keys are used both in the arguments bundle and in the saved-state bundle, so
     * onCreate reads either source with the same names.
     */
    private static final String ARGS_ABOUT = "ARGS_ABOUT";
    private static final String ARGS_ABOUT_WEBVIEWACTIVE = "ARGS_ABOUT_WEBVIEW_ACTIVE";

    /**
     * These keys appear only in saved state, because the URLs are built in showAbout rather than
     * passed as arguments.
     */
    private static final String ARGS_FACEBOOK_URL = "ARGS_FACEBOOK_URL";
    private static final String ARGS_TWITTER_URL = "ARGS_TWITTER_URL";
    private static final String ARGS_WEBSITE_URL = "ARGS_WEBSITE_URL";

    private ImageLoader mLoader = null;

    /**
     * Selects which of the three listeners onClick builds.
     */
    private enum OnClicked {
        Click_AboutFacebook,
        Click_AboutTwitter,
        Click_AboutWebsite
    }

    /**
     * The constant's name() is what gets stored in bundles, and valueOf reads it back, so renaming
     * a constant breaks restoring state saved under the old name.
     */
    public enum ShowAbout {
        about_company,
        about_developer
    }

    /**
     * Decides which config keys showAbout reads and which host callbacks the buttons fire.
     */
    private ShowAbout mShowAbout;
    /**
     * When true, every link opens in WebViewActivity; when false, it opens through an ACTION_VIEW
     * intent.
     */
    private boolean mAboutWebViewActive;

    /**
     * Full URLs, or null when the config lacks the entry; the Facebook and Twitter listeners then
     * fall back to a bare resource string, and the website listener falls back to "".
     */
    private String mFacebookUrl;
    private String mTwitterUrl;
    private String mWebsiteUrl;

    /**
     * Factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param show, about info
     * @param webViewOn, boolean of weather to use a webview for the links or not
     * @return A new instance of fragment PRAISECrossPromoAboutFragment
     */
    public static PRAISECrossPromoAboutFragment getInstance(ShowAbout show, boolean webViewOn) {
        // show must not be null, because show.name() is called on it.
        PRAISECrossPromoAboutFragment info = new PRAISECrossPromoAboutFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_ABOUT, show.name());
        args.putBoolean(ARGS_ABOUT_WEBVIEWACTIVE, webViewOn);
        info.setArguments(args);
        return info;
    }

    /**
     * default constructor
     */
    public PRAISECrossPromoAboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the values come from the arguments set by getInstance. After
        // recreation they come from onSaveInstanceState, which also restores the three URLs.
        if (savedInstanceState == null) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            mShowAbout = ShowAbout.valueOf(getArguments().getString(ARGS_ABOUT));
            mAboutWebViewActive = getArguments().getBoolean(ARGS_ABOUT_WEBVIEWACTIVE, false);
        } else {
            mShowAbout = ShowAbout.valueOf(savedInstanceState.getString(ARGS_ABOUT));
            mAboutWebViewActive = savedInstanceState.getBoolean(ARGS_ABOUT_WEBVIEWACTIVE, false);
            mFacebookUrl = savedInstanceState.getString(ARGS_FACEBOOK_URL);
            mTwitterUrl = savedInstanceState.getString(ARGS_TWITTER_URL);
            mWebsiteUrl = savedInstanceState.getString(ARGS_WEBSITE_URL);
        }

        // The loader needs the activity, so it is created here rather than in a field initializer.
        if (mLoader == null) {
            mLoader = new ImageLoader(getActivity());
        }

        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, PRAISECrossPromotionsResources.style.DetailsDialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_sub, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // showAbout finds the logo and description views inside this layout and appends the
        // buttons to it.
        LinearLayout layoutItems = (LinearLayout) view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoSubLayout);
        showAbout(layoutItems);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The URLs are saved alongside the arguments so a recreated fragment has them before
        // showAbout runs again.
        outState.putString(ARGS_ABOUT, mShowAbout.name());
        outState.putBoolean(ARGS_ABOUT_WEBVIEWACTIVE, mAboutWebViewActive);

        outState.putString(ARGS_FACEBOOK_URL, mFacebookUrl);
        outState.putString(ARGS_TWITTER_URL, mTwitterUrl);
        outState.putString(ARGS_WEBSITE_URL, mWebsiteUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cleanupCache is called statically, not through mLoader.
        ImageLoader.cleanupCache();
    }

    /**
     * Method to display the data depending on the selection {about us OR developer}
     * @param layout - the layout the about items are added to
     */
    private void showAbout(LinearLayout layout) {
        ImageView aboutLogo = (ImageView)layout.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoSubImageLogo);
        TextView aboutDesc = (TextView)layout.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoSubTextDescription);

        String aboutLogoInfo = null;
        String aboutDescInfo = null;
        String aboutFacebook = null;
        String aboutTwitter = null;
        String aboutWebsite = null;

        // The description comes from the "sharekit" node, and everything else comes from
        // "information". Any value is null when its node or key is missing, and that skips the
        // matching block below.
        if (mShowAbout == ShowAbout.about_company) {
            aboutLogoInfo = Helper.getConfigInfo("companyLogoUrl", "information");
            aboutDescInfo = Helper.getConfigInfo("appInfo", "sharekit");
            aboutFacebook = Helper.getConfigInfo("infoFacebookFanPageId", "information");
            aboutTwitter = Helper.getConfigInfo("infoTwitterId", "information");
            aboutWebsite = Helper.getConfigInfo("websiteUrl", "information");
        } else if (ShowAbout.about_developer == mShowAbout) {
            aboutLogoInfo = Helper.getConfigInfo("dorvofenLogoUrl", "information");
            aboutDescInfo = Helper.getConfigInfo("dorvofenInfo", "sharekit");
            aboutFacebook = Helper.getConfigInfo("developerInfoFacebookFanPageId", "information");
            aboutTwitter = Helper.getConfigInfo("developerInfoTwitterId", "information");
            aboutWebsite = Helper.getConfigInfo("developerWebsiteURL", "information");
        }

        // The logo is requested only when a URL is configured; otherwise the ImageView keeps its
        // layout state.
        if (aboutLogoInfo != null) {
            ImageToLoad imageToLoad = new ImageToLoad(aboutLogo, aboutLogoInfo, 0);
            mLoader.displayImage(imageToLoad);
        }

        if (aboutDescInfo != null) {
            // Html.fromHtml turns the markup into plain text, which ConvertUtils then cleans. The
            // same filtered string is shown and scanned, so the match offsets line up with the
            // TextView content.
            String filteredText = ConvertUtils.cleanFromHtml(
                Html.fromHtml(aboutDescInfo).toString());
            aboutDesc.setText(filteredText);

            final Matcher matcher = Helper.urlPattern.matcher(filteredText);
            while (matcher.find()) {
                String text = null;

                int start = matcher.start(1);
                int end = matcher.end();
                text = filteredText.subSequence(start, end).toString();

                if (text.charAt(text.length() - 1) == '.' || text.charAt(text.length() - 1) == ',') {
                    text = text.substring(0, text.length() - 1);
                }

                // The trimmed text and a listener that receives the clicked text are handed to
                // ClickSpan.clickify. That listener follows the same web-view switch as the
                // buttons.
                ClickSpan.clickify(aboutDesc, text, new ClickSpan.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        if (!mAboutWebViewActive) {
                            try {
                                Uri uriAboutText = Uri.parse(text);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uriAboutText);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getActivity(),
                                        "Bad URL",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("args_url", text);
                            startActivity(intent);
                        }
                    }
                });
            }

        }

        if (aboutFacebook != null) {
            // The URL is the phunpromo__url_facebook string followed by the configured id, and it
            // is kept in the field for the listener and for saved state.
            mFacebookUrl = getString(PRAISECrossPromotionsResources.string.phunpromo__url_facebook) + aboutFacebook;

            View facebookButtonItem = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);
            setInfoItem(facebookButtonItem,
                    getString(PRAISECrossPromotionsResources.string.phunpromo__info_facebook_btn),
                    onClick(OnClicked.Click_AboutFacebook));
            // Buttons are appended in the order Facebook, Twitter, website, and a divider follows
            // each one, including the last.
            layout.addView(facebookButtonItem);

            addDivider(layout);
        }
        if (aboutTwitter != null) {
            mTwitterUrl = getString(PRAISECrossPromotionsResources.string.phunpromo__url_twitter) + aboutTwitter;

            View twitterButtonItem = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);
            setInfoItem(twitterButtonItem,
                    getString(PRAISECrossPromotionsResources.string.phunpromo__info_twitter_btn),
                    onClick(OnClicked.Click_AboutTwitter));
            layout.addView(twitterButtonItem);

            addDivider(layout);
        }
        if (aboutWebsite != null) {
            // Unlike Facebook and Twitter, the website value is used as a complete URL with no
            // prefix.
            mWebsiteUrl = aboutWebsite;

            View websiteButtonItem = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);
            setInfoItem(websiteButtonItem,
                    getString(PRAISECrossPromotionsResources.string.phunpromo__info_website_btn),
                    onClick(OnClicked.Click_AboutWebsite));
            layout.addView(websiteButtonItem);

            addDivider(layout);
        }
    }

    /**
     * Dynamically add a divider
     *
     * @param layout - the parent layout that the divider will be added to
     */
    private void addDivider(LinearLayout layout) {
        // Inflated with a null parent and then appended, so it lands after whatever was added
        // last.
        View view = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__divider, null);
        layout.addView(view);
    }

    /**
     * Dynamically set the attributes of the About item
     *
     * @param itemLayout - the layout to set the information into
     * @param title - the menu item name
     * @param clickListener - the item to perform when clicking on the menu item
     */
    private void setInfoItem(View itemLayout, String title, View.OnClickListener clickListener) {
        // The inflated item is made visible explicitly before its button is configured.
        itemLayout.setVisibility(View.VISIBLE);

        Button itemButton = (Button)itemLayout.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoItemButton);
        itemButton.setText(title);
        itemButton.setOnClickListener(clickListener);
    }

    /**
     * On Click listener for the About page menu items
     *
     * @param onClicked - the enum of which onClick listener to use
     * @return an instance of the onClick listener
     */
    private View.OnClickListener onClick(OnClicked onClicked) {
        // Each case builds a listener that reads the fields when it is clicked, not when it is
        // built, so restored URL values are picked up.
        View.OnClickListener onClickListener = null;
        switch (onClicked) {
            case Click_AboutFacebook:
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // If the host activity does not implement
                            // PRAISECrossPromoInfoListener, the cast throws ClassCastException. It
                            // is swallowed, and the URL still opens.
                            if (ShowAbout.about_developer == mShowAbout) {
                                ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoAboutDeveloperFacebook();
                            } else if (ShowAbout.about_company == mShowAbout) {
                                ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoAboutCompanyFacebook();
                            }
                        } catch (ClassCastException cce) {
                            // do nothing
                        }

                        // With no configured id, the bare Facebook resource string is opened
                        // instead.
                        String url = getString(PRAISECrossPromotionsResources.string.phunpromo__url_facebook);
                        if (mFacebookUrl == null) {
                            // use default
                        } else {
                            url = mFacebookUrl;
                        }

                        if (!mAboutWebViewActive) {
                            Uri uriAboutFacebook = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uriAboutFacebook);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("args_url", url);
                            startActivity(intent);
                        }
                    }
                };
                break;
            case Click_AboutTwitter:
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (ShowAbout.about_developer == mShowAbout) {
                                ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoAboutDeveloperTwitter();
                            } else if (ShowAbout.about_company == mShowAbout) {
                                ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoAboutCompanyTwitter();
                            }
                        } catch (ClassCastException cce) {
                            // do nothing
                        }

                        // With no configured id, the bare Twitter resource string is opened
                        // instead.
                        String url = getString(PRAISECrossPromotionsResources.string.phunpromo__url_twitter);
                        if (mTwitterUrl == null) {
                            // use default
                        } else {
                            url = mTwitterUrl;
                        }

                        if (!mAboutWebViewActive) {
                            Uri uriAboutTwitter = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uriAboutTwitter);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("args_url", url);
                            startActivity(intent);
                        }
                    }
                };
                break;
            case Click_AboutWebsite:
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (ShowAbout.about_developer == mShowAbout) {
                                ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoAboutDeveloperWebsite();
                            } else if (ShowAbout.about_company == mShowAbout) {
                                ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoAboutCompanyWebsite();
                            }
                        } catch (ClassCastException cce) {
                            // do nothing
                        }

                        // A website URL has no resource fallback, so a missing one becomes the
                        // empty string.
                        String url = "";
                        if (mWebsiteUrl == null) {
                            // use default, which is blank
                        } else {
                            url = mWebsiteUrl;
                        }

                        // An empty or schemeless URL can find no activity to handle it, which
                        // lands in the toast below.
                        if (!mAboutWebViewActive) {
                            try {
                                Uri uriAboutWebsite = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uriAboutWebsite);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getActivity(),
                                        "Bad URL",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // WebViewActivity receives the URL under "args_url", the same extra
                            // the description links use.
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("args_url", url);
                            startActivity(intent);
                        }
                    }
                };
                break;
        }

        // The switch covers every OnClicked constant, so a non-null argument always yields a
        // listener; a null argument throws when the switch runs.
        return  onClickListener;
    }

}
