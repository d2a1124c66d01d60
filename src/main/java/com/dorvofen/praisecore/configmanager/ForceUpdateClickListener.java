package com.dorvofen.praisecore.configmanager;

/**
 * The button of the forced update alert: opens the market like the upgrade alert does.
 */
class ForceUpdateClickListener extends UpgradeMarketClickListener {
}
