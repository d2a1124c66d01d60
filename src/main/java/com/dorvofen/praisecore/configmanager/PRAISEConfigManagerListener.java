package com.dorvofen.praisecore.configmanager;

/**
 * Receives the result of the PRAISE config registration and the upgrade callbacks. All PRAISE
 * modules should be called after onPRAISEConfigRegisterFinished has been called.
 */
public interface PRAISEConfigManagerListener {

    /**
     * Called when the registration to the PRAISE server failed.
     *
     * @param errorMessage tells the developer how they can fix their apps to successfully register
     *        to the PRAISE server
     */
    void onPRAISEConfigRegisterFailed(String errorMessage);

    /**
     * Called when the registration to the PRAISE server finished.
     *
     * @param hasUpgradeApp Informs you if there is an updated version of the app or not
     */
    void onPRAISEConfigRegisterFinished(boolean hasUpgradeApp);

    /**
     * Called after registration when an upgrade the user should be notified about is available.
     */
    void onPRAISEConfigHasUpdateNotification();

    /**
     * Called when the upgrade alert is dismissed and the user stays in the app.
     */
    void onPRAISEConfigUpdateAlertDismissedToApp();

    /**
     * Called when the upgrade alert is dismissed to go to the app's market page.
     *
     * @param marketUrl - url to app's market
     */
    void onPRAISEConfigUpdateAlertDismissedToMarket(String marketUrl);

    /**
     * Called after registration when the app has to be upgraded before it can be used.
     */
    void onPRAISEConfigHasForceUpdate();
}
