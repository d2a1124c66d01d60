/*
 * Handles the upgrade alert's market button. It opens the configured market URL through an
 * ACTION_VIEW intent started from the dialog's context. It then tells the config manager's
 * listener, if one is registered, and passes it the same URL.
 */
package com.dorvofen.praisecore.configmanager;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dorvofen.praisecore.common.PhunLog;

/**
 * Opens the app's market page from an upgrade alert and tells the registered listener.
 */
class UpgradeMarketClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String marketUrl = new AppConfigValues().getMarketUrl();
        try {
            ((Dialog) dialog).getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException e) {
            // Only a missing activity is caught, and the listener below is still told, so the app
            // learns what the user chose even when no market app opened.
            PhunLog.e("PRAISE_CORE", "Cannot open the market: " + e);
        }
        PRAISEConfigManager manager = PRAISEConfigManager.instance;
        if (manager != null && manager.listener != null) {
            manager.listener.onPRAISEConfigUpdateAlertDismissedToMarket(marketUrl);
        }
    }
}
