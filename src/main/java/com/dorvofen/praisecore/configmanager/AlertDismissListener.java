package com.dorvofen.praisecore.configmanager;

import android.content.DialogInterface;

import com.dorvofen.praisecore.common.PhunLog;

/**
 * Logs the closing of an upgrade alert; its buttons tell the listener what the user chose.
 */
class AlertDismissListener implements DialogInterface.OnDismissListener {

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only logs. The listener is told by the button handlers, not on dismissal.
        PhunLog.d("PRAISE_CORE", "PRAISEConfigManager: upgrade alert dismissed");
    }
}
