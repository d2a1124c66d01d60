package com.dorvofen.praisecore.configmanager;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the no-network alert and the activity that showed it.
 */
class NoNetworkAlertListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    NoNetworkAlertListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Dismissed first, so the dialog does not outlive the finishing activity's window.
        activity.finish();
    }
}
