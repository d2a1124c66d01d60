package com.obmenix.android.core;

import android.app.Application;
import android.content.pm.PackageManager;

import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;
import com.obmenix.android.R;
import com.obmenix.android.ctrl.DataController;

/**
 * The application: sets up the library modules the first screen relies on (the PRAISE
 * configuration manager, the comments controller) and the data controller.
 */
public class DmApplication extends Application {
    public static final String TAG = "DmApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised before the controllers so the configuration manager is ready when the first
        // screen starts.
        PRAISEConfigManager.init(this, getString(R.string.praise_sdk_key));
        DataController.getInstance().setContext(this);
        PhunCommentDataController.getInstance().setContext(this);
    }

    /** The version name of the installed app. */
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string, not null, when the package cannot be found.
            return "";
        }
    }
}
