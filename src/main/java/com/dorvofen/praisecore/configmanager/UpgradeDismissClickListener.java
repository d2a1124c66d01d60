package com.dorvofen.praisecore.configmanager;

import android.content.DialogInterface;

/**
 * Dismisses the upgrade alert and tells the registered listener that the user stays in the app.
 */
class UpgradeDismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The shared instance is read at click time. Without it, or without a listener, nobody is
        // told.
        PRAISEConfigManager manager = PRAISEConfigManager.instance;
        if (manager != null && manager.listener != null) {
            manager.listener.onPRAISEConfigUpdateAlertDismissedToApp();
        }
    }
}
