package com.obmenix.android.ctrl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManagerListener;
import com.obmenix.android.R;
import com.obmenix.android.ctrl.parsers.ConfigParser;
import com.obmenix.android.ctrl.parsers.DetailParser;
import com.obmenix.android.ctrl.parsers.SearchParser;
import com.obmenix.android.ctrl.parsers.SectionParser;
import com.obmenix.android.model.AppTheme;
import com.obmenix.android.model.ConfigData;
import com.obmenix.android.model.PhunConfigData;
import com.obmenix.android.utility.Utility;

/**
 * The app's data access: loads the configuration (the PRAISE configuration, then the content
 * configuration it names, falling back to the last one kept by {@link Cacher}), starts the feed
 * requests, and holds the theme of the loaded configuration.
 */
public final class DataController implements PRAISEConfigManagerListener, ConfigParser.OnConfigParseListener {
    /** Told when a configuration fetch starts and when a configuration is there to use. */
    public interface OnConfigFetchListener {
        void onConfigFetchStart();

        void onConfigFetchFinish();
    }

    /** The image size a feed names per screen density, as the tag under thumbnailURL/imageURL. */
    public enum ScreenType {
        LDPI("ldpi"),
        MDPI("mdpi"),
        HDPI("hdpi"),
        XHDPI("xhdpi");

        private final String mTag;

        ScreenType(String tag) {
            mTag = tag;
        }

        public boolean isType(String tag) {
            return mTag.equals(tag);
        }

        /**
         * Densities up to 120 map to ldpi, up to 160 to mdpi, up to 240 to hdpi, and above that to
         * xhdpi. For example, 213 gives hdpi and 320 gives xhdpi.
         */
        static ScreenType forDensity(int densityDpi) {
            if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
                return LDPI;
            } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                return MDPI;
            } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
                return HDPI;
            }
            return XHDPI;
        }
    }

    /** Retry delay while neither a fetched nor a kept configuration is there. */
    private static final long CONFIG_RETRY_MS = 5000;

    /**
     * This stays MDPI until setContext sets it from the display.
     */
    public static volatile ScreenType SCREENTYPE = ScreenType.MDPI;
    public static volatile PhunConfigData phunConfigData;

    private static final DataController sInstance = new DataController();
    private static volatile ConfigData sConfigData;
    private static AppTheme sAppTheme;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private OnConfigFetchListener mListener;
    private final Runnable mRetry = new Runnable() {
        @Override
        public void run() {
            // The retry runs for the current listener. Setting it to null stops the retries.
            if (mListener != null) {
                fetchDorvofenConfig(mListener);
            }
        }
    };

    private DataController() {
    }

    public static DataController getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
        Cacher.init(mContext);
        SCREENTYPE = ScreenType.forDensity(mContext.getResources().getDisplayMetrics().densityDpi);
    }

    /**
     * The loaded content configuration. When none is loaded (the process was started on a later
     * screen) the kept one is read.
     */
    public static ConfigData getConfigData() {
        // This is read lazily from the kept response. It stays null when nothing was kept, and is
        // read again on the next call.
        if (sConfigData == null) {
            sConfigData = ConfigParser.parseResponse(Cacher.getCachedConfigResponse());
        }
        return sConfigData;
    }

    public static synchronized AppTheme getAppTheme() {
        if (sAppTheme == null) {
            // Built once per loaded configuration; onParseFinished clears it when a new one
            // arrives.
            sAppTheme = new AppTheme(getConfigData().type, sInstance.mContext);
        }
        return sAppTheme;
    }

    public static int getTheme() {
        ConfigData config = getConfigData();
        // Option1 is used when no configuration is loaded.
        return config != null && config.type == ConfigData.AppType.OPTION2
                ? R.style.Theme_Obmenix_Option2 : R.style.Theme_Obmenix_Option1;
    }

    /**
     * Fetches the configuration; the listener's onConfigFetchFinish follows once a configuration
     * is loaded. While none can be had, the fetch is tried again.
     */
    public void fetchDorvofenConfig(OnConfigFetchListener listener) {
        // Drops a pending retry so at most one is waiting.
        mHandler.removeCallbacks(mRetry);
        mListener = listener;
        listener.onConfigFetchStart();
        // Both the finished and the failed answer from registering lead to loadContentConfig.
        PRAISEConfigManager.register(this);
    }

    public void setOnConfigFetchListener(OnConfigFetchListener listener) {
        mListener = listener;
        if (listener == null) {
            mHandler.removeCallbacks(mRetry);
        }
    }

    /** @return false when no request was started, as there is no network */
    public boolean fetchDetailData(String url, DetailParser.OnDetailParsedListener listener) {
        if (!Utility.isNetworkAvailable(mContext)) {
            return false;
        }
        DetailParser.parseDetail(url, listener);
        return true;
    }

    /**
     * Fetches one page of a section; startIndex counts from 1, and only the first page is cached.
     * @return false when no request was started, as there is no network
     */
    public boolean fetchSectionData(String url, int startIndex, SectionParser.OnSectionParsedListener listener) {
        if (!Utility.isNetworkAvailable(mContext)) {
            return false;
        }
        // The unpaginated url is passed on as well, and the flag is true past the first page,
        // matching the rule that only the first page is cached.
        SectionParser.parseSection(Utility.appendPagination(url, startIndex), url, startIndex > 1, listener);
        return true;
    }

    /** @return false when no request was started, as there is no network */
    public boolean requestSearch(String query, SearchParser.OnSearchParsedListener listener) {
        if (!Utility.isNetworkAvailable(mContext)) {
            return false;
        }
        SearchParser.parseSearch(query, listener);
        return true;
    }

    /** No configuration names AdColony zones, so its ads stay off. */
    public boolean isAdColonyEnabled() {
        return false;
    }

    public String getAdColonyAppId() {
        return null;
    }

    public String getAdColonyFeedZoneId() {
        return null;
    }

    public String getAdColonyInterstitialZoneId() {
        return null;
    }

    public String getAdMarvelPartnerID() {
        return getConfigData().adMarvelPartnerID;
    }

    public String getAdMarvelSiteID() {
        return getConfigData().adMarvelSiteID;
    }

    @Override
    public void onPRAISEConfigRegisterFinished(boolean hasUpgradeApp) {
        loadContentConfig();
    }

    /** The manager still holds the configuration it last saved, if any. */
    @Override
    public void onPRAISEConfigRegisterFailed(String errorMessage) {
        loadContentConfig();
    }

    private void loadContentConfig() {
        PRAISEConfigManager manager = PRAISEConfigManager.getConfigManager();
        // Null when there is no manager, or it holds no configuration JSON.
        PhunConfigData config = manager == null || manager.getConfigJSON() == null
                ? null : Utility.parseConfig(manager.getConfigJSON());
        if (config != null) {
            phunConfigData = config;
            // The comments controller is told only when a configuration was parsed.
            PhunCommentDataController.getInstance().updatePRAISEConfig();
        }
        // Without a content configuration URL, this goes straight to the kept configuration.
        if (config != null && config.services.cmsLiveURL != null) {
            ConfigParser.parseConfig(config.services.cmsLiveURL, this);
        } else {
            onParseFinished(null);
        }
    }

    @Override
    public void onParseFinished(ConfigData data) {
        if (data == null) {
            // A failed or missing fetch falls back to the configuration Cacher kept.
            data = ConfigParser.parseResponse(Cacher.getCachedConfigResponse());
        }
        if (data == null) {
            // A retry reruns the whole fetch, including onConfigFetchStart, on the main thread.
            mHandler.postDelayed(mRetry, CONFIG_RETRY_MS);
            return;
        }
        // The class lock is the one getAppTheme holds, so the theme is never rebuilt from the old
        // configuration after this.
        synchronized (DataController.class) {
            sConfigData = data;
            sAppTheme = null;
        }
        if (mListener != null) {
            mListener.onConfigFetchFinish();
        }
    }

    @Override
    public void onPRAISEConfigHasUpdateNotification() {
        // Alerts need an activity, so none is shown for any other listener.
        if (mListener instanceof Activity) {
            PRAISEConfigManager.showUpgradeAlertNotification((Activity) mListener);
        }
    }

    @Override
    public void onPRAISEConfigHasForceUpdate() {
        if (mListener instanceof Activity) {
            PRAISEConfigManager.showUpgradeAlertForceUpdate((Activity) mListener);
        }
    }

    /** The alert's own button has done what the user chose; nothing is left to do. */
    @Override
    public void onPRAISEConfigUpdateAlertDismissedToApp() {
    }

    @Override
    public void onPRAISEConfigUpdateAlertDismissedToMarket(String marketUrl) {
    }
}
