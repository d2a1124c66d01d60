/*
 * Shared string constants for the alerts package: keys for analytics, notification intent data,
 * stored pids, a stored pid and the device id, plus a log tag.
 */
package com.dorvofen.alerts.internal;

public final class Common {

    public static final String ALERTS_ANALYTICS_ID = "com.dorvofen.alerts.analytics";

    public static final String NOTIFICATION_INTENT_KEY = "com.dorvofen.alerts.alertdata";

    public static final String STORED_ALERT_PIDS = "com.dorvofen.alerts.pids";

    public static final String STORED_ALERT_PID = "com.dorvofen.alerts.pid";

    public static final String STORED_DEVICE_ID = "com.dorvofen.alerts.deviceid";

    public final static String TAG = "DORVOFEN_ALERTS";

}
