/*
 * Holds the upgrade alert texts as package-wide static fields that init() fills, and until init
 * runs every field is null. Both message templates keep the NNN marker where the app's name is put
 * in.
 */
package com.dorvofen.praisecore.configmanager;

/**
 * The texts of the upgrade alerts. "NNN" in a template stands for the app's name.
 */
final class AlertStrings {

    static String defaultAppName;
    static String alertTitle;
    static String upgradeMessageTemplate;
    static String upgradeButtonLabel;
    static String dismissButtonLabel;
    static String forceUpdateMessageTemplate;
    static String forceUpdateButtonLabel;

    private AlertStrings() {
    }

    static void init() {
        defaultAppName = "This app";
        alertTitle = "Update Available";
        upgradeMessageTemplate = "A new version of NNN is available. Would you like to upgrade now?";
        upgradeButtonLabel = "Upgrade";
        dismissButtonLabel = "Not Now";
        forceUpdateMessageTemplate = "A new version of NNN is required. Please update to continue.";
        forceUpdateButtonLabel = "Update";
    }
}
