/*
 * Builds a dialog that shows the host app's icon, name and version, plus a column of action
 * buttons for update, rating, feedback, sharing, the about entries and an optional legal entry.
 * The factory packs the caller's options into the fragment arguments. onCreate reads them back
 * from the arguments on first creation and from the saved state after recreation, and
 * onSaveInstanceState writes them under the same keys. onViewCreated fills the header first and
 * then appends each button in a fixed order; some buttons appear only when a config value is
 * present. Each button's listener first tries the host activity as a PRAISECrossPromoInfoListener
 * and then, for update, rate, feedback and share, starts a default intent.
 */
package com.dorvofen.praisecrosspromotions.info;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvofen.praisecore.cache.ImageLoader;
import com.dorvofen.praisecore.common.PhunLog;
import com.dorvofen.praisecore.common.PhunMarketIntent;
import com.dorvofen.praisecore.common.PhunShareIntent;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;
import com.dorvofen.praisecrosspromotions.PRAISECrossPromotionsResources;
import com.dorvofen.praisecrosspromotions.listeners.PRAISECrossPromoInfoListener;

/**
 * Info dialog fragment that shows the app's header info and offers rate,
 * feedback, share, about and legal actions.
 */
public class PRAISECrossPromoInfoFragment extends DialogFragment {

    /**
     * Prefixed to the debug message logged when the app icon cannot be loaded.
     */
    public static final String TAG = PRAISECrossPromoInfoFragment.class.getSimpleName();

    /**
     * Each key serves both as a fragment argument key and as a saved-state key, so onCreate can
     * read either bundle the same way.
     */
    private static final String ARGS_LEGAL = "ARGS_LEGAL";
    private static final String ARGS_SHARE_FALLBACK_TITLE = "ARGS_SHARE_FALLBACK_TITLE";
    private static final String ARGS_SHARE_FALLBACK_BODY = "ARGS_SHARE_FALLBACK_BODY";
    private static final String ARGS_MARKET_URL = "ARGS_MARKET_URL";

    /**
     * One constant per button; onClick maps each constant to its own listener.
     */
    private enum OnClicked {
        Click_Update,
        Click_RateThisApp,
        Click_SendFeedback,
        Click_ShareThisApp,
        Click_AboutCompany,
        Click_AboutDeveloper,
        Click_Legal
    }

    /**
     * Created in onCreate only if not already set, so a retained instance keeps its loader.
     */
    private ImageLoader mLoader = null;
    private boolean mShowLegal = false;
    /**
     * Set by showHeaderInfo each time the view is built and not saved to state; the Update
     * listener passes it and mAppVersion to the host callback.
     */
    private String mAppName;
    private String mAppVersion;
    private String mShareFallbackTitle;
    private String mShareFallbackBody;
    /**
     * When null, Rate This App falls back to the one-argument PhunMarketIntent constructor.
     */
    private String mMarketUrl;

    /**
     * Creates a fragment to request Info
     *
     * @param showLegal If set to true, a legal button will show in the info
     *                  dialog. Otherwise it will not.
     * @return PRAISECrossPromoInfoFragment
     */
    public static PRAISECrossPromoInfoFragment getInstance(boolean showLegal) {
        // Passing null for all three strings makes share use its default content and rate use the
        // default market intent.
        return getInstance(showLegal, null, null, null);
    }

    /**
     * Creates a fragment to request Info
     *
     * @param showLegal          If set to true, a legal button will show in the
     *                           info dialog. Otherwise it will not.
     * @param shareTxtTitle      Fall back title to be used when Share This App is
     *                           clicked.
     * @param shareTextBody      Fall back body to be used when Share This App is
     *                           clicked.
     * @param marketUrl          If set, it allows the app to tell the fragment
     *                           which url should be used when Rate This App is
     *                           clicked.
     *
     * @return PRAISECrossPromoInfoFragment
     */
    public static PRAISECrossPromoInfoFragment getInstance(boolean showLegal, String shareTxtTitle, String shareTextBody, String marketUrl) {
        // Options travel in the arguments Bundle, which the framework keeps across recreation.
        PRAISECrossPromoInfoFragment info = new PRAISECrossPromoInfoFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_LEGAL, showLegal);
        args.putString(ARGS_SHARE_FALLBACK_TITLE, shareTxtTitle);
        args.putString(ARGS_SHARE_FALLBACK_BODY, shareTextBody);
        args.putString(ARGS_MARKET_URL, marketUrl);
        info.setArguments(args);
        return info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the values come from getArguments(), so the fragment must be built
        // through getInstance or these reads have no Bundle to use; after recreation they come
        // from onSaveInstanceState's Bundle.
        if (savedInstanceState == null) {
            mShowLegal = getArguments().getBoolean(ARGS_LEGAL);
            mShareFallbackTitle = getArguments().getString(ARGS_SHARE_FALLBACK_TITLE);
            mShareFallbackBody = getArguments().getString(ARGS_SHARE_FALLBACK_BODY);
            mMarketUrl = getArguments().getString(ARGS_MARKET_URL);
        } else {
            mShowLegal = savedInstanceState.getBoolean(ARGS_LEGAL);
            mShareFallbackTitle = savedInstanceState.getString(ARGS_SHARE_FALLBACK_TITLE);
            mShareFallbackBody = savedInstanceState.getString(ARGS_SHARE_FALLBACK_BODY);
            mMarketUrl = savedInstanceState.getString(ARGS_MARKET_URL);
        }

        if (mLoader == null) {
            mLoader = new ImageLoader(getActivity());
        }
        // Applied in onCreate so the frameless style is in place before the dialog is created.
        setStyle(STYLE_NO_FRAME, PRAISECrossPromotionsResources.style.DetailsDialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(PRAISECrossPromotionsResources.layout.phunpromo__info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header is filled before the buttons, so mAppName and mAppVersion are set before any
        // listener can read them.
        showHeaderInfo(view);
        LinearLayout layoutItems = (LinearLayout) view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoLayout);

        // The call order fixes the on-screen order: rate, feedback, share, about company, about
        // developer, then legal when enabled.
        showRateThisApp(layoutItems);
        showSendFeedback(layoutItems);
        showShareThisApp(layoutItems);
        showAboutCompany(layoutItems);
        showAboutDeveloper(layoutItems);

        if (mShowLegal) {
            showLegal(layoutItems);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on fragment destruction, not on each view teardown.
        ImageLoader.cleanupCache();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate's restore branch.
        outState.putBoolean(ARGS_LEGAL, mShowLegal);
        outState.putString(ARGS_SHARE_FALLBACK_TITLE, mShareFallbackTitle);
        outState.putString(ARGS_SHARE_FALLBACK_BODY, mShareFallbackBody);
        outState.putString(ARGS_MARKET_URL, mMarketUrl);
    }

    /**
     * Makes the inflated item visible and sets the label and listener on its inner button, not on
     * the item root.
     */
    private void setInfoItem(View itemLayout, String itemName, View.OnClickListener itemListener) {
        itemLayout.setVisibility(View.VISIBLE);
        Button button = (Button) itemLayout.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoItemButton);
        button.setText(itemName);
        button.setOnClickListener(itemListener);
    }

    private void showHeaderInfo(View view) {
        PRAISEConfigManager configManager = PRAISEConfigManager.getConfigManager();
        View header = view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoLayoutHeader);

        header.setVisibility(View.VISIBLE);

        // Show update button if need
        View update = view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoButtonUpdate);
        // The Update button is visible and clickable only when the config manager reports an
        // upgrade; otherwise it is GONE and takes no space.
        if (configManager.hasUpgradeApp()) {
            update.setVisibility(View.VISIBLE);
            update.setOnClickListener(onClick(OnClicked.Click_Update));
        } else {
            update.setVisibility(View.GONE);
        }

        final ImageView appIcon = (ImageView) view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoImageAppIconHolder);
        // If the package name is not found, the error is only logged and the icon view keeps its
        // layout default.
        try {
            final Drawable iconToSet = getActivity().getPackageManager().getApplicationIcon(getActivity().getPackageName());
            appIcon.setImageDrawable(iconToSet);
        } catch (PackageManager.NameNotFoundException e) {
            PhunLog.d("PRAISE_PHUNPROMO", TAG + "[" + "showHeaderInfo" + "]: NameNotFoundException " + e.toString());
        }

        // The label comes from the package manager, which can differ from the "name" config value
        // used in the feedback email.
        mAppName = getActivity().getPackageManager().getApplicationLabel(getActivity().getApplicationInfo()).toString();
        TextView tvTitle = (TextView) view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoTextAppTitle);
        tvTitle.setText(mAppName);


        // getAppVersion returns "" when package info cannot be read; the check below then leaves
        // the version TextView with its layout text.
        mAppVersion = getAppVersion();

        if (!mAppVersion.equals("")) {
            TextView tvVersion = (TextView) view.findViewById(PRAISECrossPromotionsResources.id.phunpromo__infoTextAppVersion);
            tvVersion.setText(mAppVersion);
        }
    }

    /**
     * Every item added through here is followed by a divider, so the list ends with a divider
     * after the last item.
     */
    private void addView(LinearLayout layout, View view) {
        layout.addView(view);
        addDivider(layout);
    }

    private void addDivider(LinearLayout layout) {
        // A fresh divider is inflated per call because one View can have only one parent.
        View divider = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__divider, null);
        layout.addView(divider);
    }

    private void showRateThisApp(LinearLayout layout) {
        // The button is added only when the value is exactly "1"; any other value, such as "0", or
        // null logs a warning and skips it.
        String ratingsEnabled = Helper.getConfigInfo("ratingsEnabled", "feedback");
        if (ratingsEnabled != null) {
            if (ratingsEnabled.equals("1")) {
                View rateThisApp = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);
                setInfoItem(rateThisApp, getString(PRAISECrossPromotionsResources.string.phunpromo__info_rate_this_app_btn), onClick(OnClicked.Click_RateThisApp));
                addView(layout, rateThisApp);
            } else {
                PhunLog.w("PRAISE_PHUNPROMO", "Rate This App is not set. Please refer the PRAISE SDK GUIDE to turn on Rate This App.");
            }
        } else {
            PhunLog.w("PRAISE_PHUNPROMO", "Rate This App is not set. Please refer the PRAISE SDK GUIDE to turn on Rate This App.");
        }
    }

    private void showSendFeedback(LinearLayout layout) {
        // Any non-null support email shows the button; the address itself is read again when the
        // button is clicked.
        String supportEmail = Helper.getConfigInfo("supportEmail", "provisioning");
        if (supportEmail != null) {
            View sendFeedback = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);
            setInfoItem(sendFeedback, getString(PRAISECrossPromotionsResources.string.phunpromo__info_send_feedback_btn), onClick(OnClicked.Click_SendFeedback));
            addView(layout, sendFeedback);
        } else {
            PhunLog.w("PRAISE_PHUNPROMO", "Send Feed is not set. Please refer the PRAISE SDK GUIDE to turn on Rate This App.");
        }
    }

    private void showShareThisApp(LinearLayout layout) {
        // Share is always added, with no config check.
        View shareThisApp = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);
        setInfoItem(shareThisApp, getString(PRAISECrossPromotionsResources.string.phunpromo__info_share_this_app_btn), onClick(OnClicked.Click_ShareThisApp));
        addView(layout, shareThisApp);
    }

    private void showAboutCompany(LinearLayout layout) {
        View about = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);

        // No button is added when the company value is null.
        String company = Helper.getConfigInfo("company", "information");
        if (company != null) {
            // The label joins the "about" string resource and the company with a space, e.g.
            // resource "About" and company "Example Co" give "About Example Co".
            company = getString(PRAISECrossPromotionsResources.string.phunpromo__info_about) + " " + company;
            setInfoItem(about, company, onClick(OnClicked.Click_AboutCompany));
            addView(layout, about);
        } else {
            PhunLog.w("PRAISE_PHUNPROMO", "About Company is not set. Please refer the PRAISE SDK GUIDE to turn on Rate This App.");
        }
    }

    private void showAboutDeveloper(LinearLayout layout) {
        View about = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);

        // Same pattern as About Company, with the developerCompany value.
        String developerCompany = Helper.getConfigInfo("developerCompany", "information");
        if (developerCompany != null) {
            developerCompany = getString(PRAISECrossPromotionsResources.string.phunpromo__info_about) + " " + developerCompany;
            setInfoItem(about, developerCompany, onClick(OnClicked.Click_AboutDeveloper));
            addView(layout, about);
        } else {
            PhunLog.w("PRAISE_PHUNPROMO", "About Developer is not set. Please refer the PRAISE SDK GUIDE to turn on Rate This App.");
        }
    }

    private void showLegal(LinearLayout layout) {
        View legal = LayoutInflater.from(getActivity()).inflate(PRAISECrossPromotionsResources.layout.phunpromo__info_item, null);
        // Reached only when mShowLegal is true; the label is fixed text from resources.
        String legalStr = getString(PRAISECrossPromotionsResources.string.phunpromo__info_legal_btn);

        setInfoItem(legal, legalStr, onClick(OnClicked.Click_Legal));
        addView(layout, legal);
    }

    /**
     * Returns a new listener per call. Every enum constant has its own case, so the default null
     * is reached only by a constant added later without a case.
     */
    private View.OnClickListener onClick(final OnClicked click) {
        switch (click) {
            case Click_Update: {
                // The host activity need not implement the listener: a failed cast skips the
                // callback and the market intent is still started.
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Startup new activity to market if available (optional depending
                        // on requirements)

                        try {
                            ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoInfoUpdate(mAppName, mAppVersion);
                        } catch (ClassCastException e) {
                        }

                        try {
                            // With no activity able to handle the market intent, a long toast
                            // shows instead of an uncaught exception.
                            startActivity(new PhunMarketIntent("PRAISE_PHUNPROMO"));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), PRAISECrossPromotionsResources.string.phunpromo__error_text_missing_market, Toast.LENGTH_LONG).show();
                        }
                    }
                };
            }
            case Click_RateThisApp: {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Startup new activity to market if available (optional
                        // depending on requirements)

                        try {
                            ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoInfoRateThisApp();
                        } catch (ClassCastException e) {
                        }

                        try {
                            // A market URL given to getInstance overrides the default market
                            // target.
                            if (mMarketUrl != null) {
                                startActivity(new PhunMarketIntent("PRAISE_PHUNPROMO",
                                        mMarketUrl));
                            } else {
                                startActivity(new PhunMarketIntent("PRAISE_PHUNPROMO"));
                            }
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), PRAISECrossPromotionsResources.string.phunpromo__error_text_missing_market, Toast.LENGTH_LONG).show();
                        }
                    }
                };
            }
            case Click_SendFeedback: {
                return new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {

                        // Startup new activity to mail and populate initial feedback if available (optional depending on requirements)
                        try {
                            ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoInfoSendFeedback();
                        } catch (ClassCastException e) {
                        }

                        // Unlike rate and update, a failure to start this chooser is not caught
                        // here.
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                        // Prepare the email information
                        String appName = Helper.getConfigInfo("name", "information");
                        String appVersion = getAppVersion();
                        String manufacturer = Build.MANUFACTURER;
                        String modelNumber = Build.MODEL;
                        // Manufacturer and model joined with a space, e.g. manufacturer "Maker"
                        // and model "X1" give "Maker X1".
                        String deviceName = manufacturer + " " + modelNumber;
                        String firmware = Build.VERSION.RELEASE;

                        // Three leading newlines leave empty lines above the device details.
                        // Example: name "Demo", version "v1.2.7", device "Maker X1", release "9"
                        // give the lines Demo, v1.2.7, Maker X1, Firmware v9.
                        String body = "\n\n\n" + appName + "\n" + appVersion + "\n" + deviceName + "\n" + "Firmware v" + firmware;
                        String mailStr = getString(PRAISECrossPromotionsResources.string.phunpromo__info_send_mail);

                        // The message/rfc822 type narrows the chooser toward email handlers.
                        emailIntent.setType("message/rfc822");
                        // EXTRA_EMAIL takes an array, so the single support address is wrapped in
                        // a one-element array.
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Helper.getConfigInfo("supportEmail", "provisioning")});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " Feedback");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

                        // The chooser title comes from the phunpromo__info_send_mail string
                        // resource.
                        startActivity(Intent.createChooser(emailIntent, mailStr));
                    }
                };
            }
            case Click_ShareThisApp: {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoInfoShareThisApp();
                        } catch (ClassCastException e) {
                        }

                        Intent intent = new Intent();
                        // The fallback title and body are used only as a pair; if either is null,
                        // both are passed as null to PhunShareIntent.
                        if (mShareFallbackTitle != null && mShareFallbackBody != null){
                            PhunShareIntent.setPhunShareIntent(getActivity(), "PRAISE_PHUNPROMO", intent,
                                    mShareFallbackTitle, mShareFallbackBody, null);
                        } else {
                            PhunShareIntent.setPhunShareIntent(getActivity(), "PRAISE_PHUNPROMO", intent, null, null, null);
                        }

                        // setPhunShareIntent fills the empty intent in place before the chooser
                        // wraps it; the chooser title is a fixed English string.
                        startActivity(Intent.createChooser(intent, "Share This App"));
                    }
                };
            }
            // Only the host callback runs; with no listener on the activity the click does nothing
            // visible.
            case Click_AboutCompany: {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There's no default layout for this. App will need to implement, hence only a
                        // callback.
                        try {
                            ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoInfoAboutCompany();
                        } catch (ClassCastException e) {
                        }

                    }
                };
            }
            // Same as About Company, with the developer callback.
            case Click_AboutDeveloper: {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There's no default layout for this. App will need to implement, hence only a
                        // callback.
                        try {
                            ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoInfoAboutDeveloper();
                        } catch (ClassCastException e) {
                        }
                    }
                };
            }
            // Callback only, like the about entries; the button exists only when the legal option
            // was set.
            case Click_Legal: {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There's no default layout for this. App will need to
                        // implement, hence only a callback.
                        try {
                            ((PRAISECrossPromoInfoListener) getActivity()).onPRAISECrossPromoInfoLegal();
                        } catch (ClassCastException e) {
                        }
                    }
                };
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Builds "v" + versionName + "." + versionCode, e.g. versionName "2.1" and versionCode 14 give
     * "v2.1.14". The package info is fetched twice, once per part.
     */
    private String getAppVersion() {
        String version = "";

        try {
            version = "v" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + "." +
                    getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the message is logged and the empty string is returned, which
            // showHeaderInfo treats as "no version".
            Log.e("PRAISE-DefaultCrossPromoActivity", "NameNotFoundException, Cannot get App Version. Msg:" + e.getMessage());
        }

        return version;
    }
}
