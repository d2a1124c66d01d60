/*
 * Plugs the alerts feature into the core module framework and checks an app's manifest for the GCM
 * setup it needs. The constructor passes the module name and the versions and environment from
 * Config to CoreModule; when the core reports it is initialized, the module logs its install state
 * and starts alerts registration through PwAlertsRegister. checkManifest keeps running its checks
 * after one fails and appends each problem as a block of its own, so an empty string means no
 * problem was found; PwAlertsModule turns a non-empty result into an IllegalStateException.
 */
package com.dorvofen.alerts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dorvofen.alerts.internal.AlertsFactory;
import com.dorvofen.core.CoreModule;
import com.dorvofen.core.PwLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Module for Alerts.
 */
class AlertsModule extends CoreModule {
    private static final String TAG = "AlertsModule";
    /**
     * Name given to CoreModule and the only input to hashCode.
     */
    protected static final String mPackageName = "MaaSAlerts";

    /*
     * Protected constructor; the module is obtained through PwAlertsModule.getInstance().
     */
    protected AlertsModule() {
        super(mPackageName, Config.SDK_VERSION, Config.CORE_REQUIRED_VERSION, Config.ENVIRONMENT);
    }

    @Override
    protected final void onCoreInitialized(final Context context, final boolean freshInstall, final boolean upgraded) {
        PwLog.v(TAG, "Core initialzied");
        // Base initialization runs before the install-state log and before registration starts, so
        // registration is started on every call of this callback.
        super.onCoreInitialized(context, freshInstall, upgraded);

        PwLog.d(TAG, "AlertsModule: " + getInstalledVersionCode() + ": fresh = " + isFreshModuleInstall()
                + ", updated = " + isModuleUpdated());

        // Internally register for alerts
        PwAlertsRegister.applicationLaunch(context);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Depends only on the constant name, so every instance hashes to 31 plus the name's hash,
        // matching equals, which compares runtime classes only.
        result = prime * result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Any object of exactly the same runtime class is equal; a subclass instance and a base
        // instance are not.
        if (getClass() != obj.getClass())
            return false;
        return true;
    }

    static String checkManifest(Context context) {

        String errorGCMMsg = "";
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // For package com.example.app this is com.example.app.permission.C2D_MESSAGE.
        String permissionName = packageName + ".permission.C2D_MESSAGE";

        // Check if application defines permission to receive messages.
        try {
            packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            errorGCMMsg = errorGCMMsg + "\n#Application does not define permission " + permissionName + "\n\n";
        }

        // Check if application holds permission to receive messages.
        int res = context.checkCallingOrSelfPermission(permissionName);
        if (res != PackageManager.PERMISSION_GRANTED) {
            errorGCMMsg = errorGCMMsg + "\n#Application does not use permission " + permissionName + "\n\n";
        }

        // Unless testing, check if the application holds the GCM receive permission.
        if (AlertsFactory.getInstance().isTestEnabled() == false) {
            res = context.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE");
            if (res != PackageManager.PERMISSION_GRANTED) {
                errorGCMMsg = errorGCMMsg + "\n#Application does not use permission "
                        + "com.google.android.c2dm.permission.RECEIVE" + "\n\n";
            }
        }

        PackageInfo receiversInfo = null;
        try {
            receiversInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            errorGCMMsg = errorGCMMsg + "\n#Could not get receivers for package " + packageName + "\n\n";
        }

        ActivityInfo[] receivers = receiversInfo.receivers;
        if (receivers == null || receivers.length == 0) {
            errorGCMMsg = errorGCMMsg + "\n#No receiver for package " + packageName + "\n\n";
        } else {
            // Names of receivers declared with the GCM SEND permission; checkReceiver compares
            // resolved receivers against this set.
            Set<String> allowedReceivers = new HashSet<String>();
            for (ActivityInfo receiver : receivers) {
                if ("com.google.android.c2dm.permission.SEND".equals(receiver.permission)) {
                    allowedReceivers.add(receiver.name);
                }
            }
            if (allowedReceivers.isEmpty()) {
                errorGCMMsg = errorGCMMsg
                        + "\n#No receiver allowed to receive com.google.android.c2dm.permission.SEND\n\n";
            }
            // Both actions are still checked when the set is empty, so each action that resolves
            // to a receiver also adds a block.
            errorGCMMsg = errorGCMMsg + checkReceiver(context, allowedReceivers,
                    "com.google.android.c2dm.intent.REGISTRATION");
            errorGCMMsg = errorGCMMsg
                    + checkReceiver(context, allowedReceivers, "com.google.android.c2dm.intent.RECEIVE");
        }
        return errorGCMMsg;
    }

    /**
     * Resolves broadcast receivers in this package for the action and returns one block if none
     * resolve, or one block naming the first receiver outside allowedReceivers; the loop stops
     * there, so later unprotected receivers are not listed.
     */
    private static String checkReceiver(Context context, Set<String> allowedReceivers, String action) {
        String errorMsg = "";
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        final Intent intent = new Intent(action);
        // Restricting the intent to the app's own package keeps receivers of other apps out of the
        // query.
        intent.setPackage(packageName);
        final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty()) {
            errorMsg = errorMsg + "\n#No receivers for action " + action + "\n\n";
        }
        for (ResolveInfo receiver : receivers) {
            String name = receiver.activityInfo.name;
            if (!allowedReceivers.contains(name)) {
                errorMsg = errorMsg + "\n#Receiver " + name
                        + " is not set with permission com.google.android.c2dm.permission.SEND\n\n";
                break;
            }
        }
        return errorMsg;
    }
}
