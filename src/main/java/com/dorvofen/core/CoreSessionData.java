/*
 * Builds the device, network, application and session facts that analytics events carry. Every
 * getter reads system services, Build fields or the owning session at the moment it is called, and
 * nothing is cached. getAllDataPayload gathers them into one JSON string: nested "device" and
 * "app" objects under top-level fields that hold the caller's type, action, session id and
 * timestamp. The add methods extend a JSONObject the caller already built, in place. Missing
 * services, missing permissions and JSON errors mostly become null values or a logged error rather
 * than exceptions.
 */
package com.dorvofen.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and application data of a session, as sent in the analytics events.
 */
class CoreSessionData implements SessionData {

    private static final String TAG = "CoreSessionData";

    private final Context mContext;
    private final CoreSessionImp mSession;

    CoreSessionData(Context context, CoreSessionImp session) {
        mContext = context;
        mSession = session;
    }

    public String getDeviceUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * Used by the SSID, BSSID and MAC getters, so all three return null when the wifi service is
     * absent or a SecurityException is thrown for a missing permission.
     */
    private WifiInfo wifiInfo() {
        try {
            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            return wifi == null ? null : wifi.getConnectionInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getDeviceSSId() {
        WifiInfo info = wifiInfo();
        return info == null ? null : info.getSSID();
    }

    /**
     * @return the SSID without the quotes Android puts around UTF-8 names
     */
    public String getDeviceSSIdData() {
        String ssid = getDeviceSSId();
        // Removes one quote at the start and one at the end, each on its own: "\"Home\"" becomes
        // "Home", and an unquoted name comes back unchanged.
        return ssid == null ? null : ssid.replaceAll("^\"|\"$", "");
    }

    public String getDeviceBSSId() {
        WifiInfo info = wifiInfo();
        return info == null ? null : info.getBSSID();
    }

    public String getDeviceMacAddress() {
        WifiInfo info = wifiInfo();
        return info == null ? null : info.getMacAddress();
    }

    /**
     * Returns the first non-loopback address of the requested family, walking interfaces and then
     * their addresses in enumeration order. Any exception is logged at debug level only and gives
     * null, including the NullPointerException that Collections.list throws on a null enumeration.
     */
    public String getDeviceIp(boolean isIPV4) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress()
                            && (address instanceof Inet4Address) == isIPV4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            PwLog.d(TAG, "No ip address: " + e);
        }
        return null;
    }

    /**
     * Null when the connectivity service is missing, no network is active, or the network-state
     * permission is lacking; the connection-type and wifi getters both depend on it.
     */
    private NetworkInfo networkInfo() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getDeviceConnectionType() {
        NetworkInfo info = networkInfo();
        return info == null ? null : info.getTypeName();
    }

    public String getCarrier() {
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getDeviceWifi() {
        NetworkInfo info = networkInfo();
        // Always "true" or "false" and never null; having no active network counts as "false".
        return String.valueOf(info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public String getDeviceMake() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getAndroidBuildVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getAndroidOS() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceId() {
        // Null until the session has a context, because CoreSessionImp.getDeviceId looks up the
        // stored or generated id only once keys are registered.
        return mSession.getDeviceId();
    }

    public String getAppSessionId() {
        // If no session has opened yet, getSessionId creates and keeps a random id, so this call
        // can fix the id that a later session start replaces.
        return mSession.getSessionId(mContext);
    }

    private PackageInfo packageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getAppVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    public int getAppVersionCode() {
        PackageInfo info = packageInfo();
        // 0 when the package info cannot be read, matching the fallback CoreSessionImp uses when
        // it checks the installed version.
        return info == null ? 0 : info.versionCode;
    }

    public String getAppAccessKey() {
        return mSession.getAccessKey();
    }

    public List<String> getDeviceSensors() {
        List<String> names = new ArrayList<String>();
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
                names.add(sensor.getName());
            }
        }
        // Empty rather than null when there is no sensor service, so the payload's "sensors" array
        // is always present.
        return names;
    }

    public String getDeviceOpenGLVersion() {
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        return am == null ? null : am.getDeviceConfigurationInfo().getGlEsVersion();
    }

    public String getScreenSize() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Width first, in pixels of the current display configuration, for example "1080x1920".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public String getScreenDensity() {
        return String.valueOf(mContext.getResources().getDisplayMetrics().density);
    }

    public String getScreenDpi() {
        return String.valueOf(mContext.getResources().getDisplayMetrics().densityDpi);
    }

    /**
     * With org.json, putting a null value removes the key, so every getter that returns null
     * simply leaves its field out of the payload. Building it calls getDeviceIp twice, and each
     * call walks all network interfaces. Returns null, after an error log, if any put throws
     * JSONException.
     */
    public String getAllDataPayload(String type, String sessionId, String timestamp,
            String action) {
        try {
            JSONObject device = new JSONObject()
                    .put("make", getDeviceMake())
                    .put("model", getDeviceModel())
                    .put("os", getAndroidOS())
                    .put("buildVersion", getAndroidBuildVersion())
                    .put("language", getDeviceLanguage())
                    .put("userAgent", getDeviceUserAgent())
                    .put("carrier", getCarrier())
                    .put("connectionType", getDeviceConnectionType())
                    .put("wifi", getDeviceWifi())
                    .put("ssid", getDeviceSSIdData())
                    .put("bssid", getDeviceBSSId())
                    .put("macAddress", getDeviceMacAddress())
                    .put("ipv4", getDeviceIp(true))
                    .put("ipv6", getDeviceIp(false))
                    .put("sensors", new JSONArray(getDeviceSensors()))
                    .put("openGLVersion", getDeviceOpenGLVersion())
                    .put("screenSize", getScreenSize())
                    .put("screenDensity", getScreenDensity())
                    .put("screenDpi", getScreenDpi());
            JSONObject app = new JSONObject()
                    .put("versionName", getAppVersionName())
                    .put("versionCode", getAppVersionCode());
            // The session id and timestamp come from the caller, not from mSession; only the
            // application id, access key and device id are read from the session here.
            return new JSONObject()
                    .put("schemaVersion", SCHEMA_VERSION_1_0)
                    .put("type", type)
                    .put("action", action)
                    .put("sessionId", sessionId)
                    .put("timestamp", timestamp)
                    .put("applicationId", mSession.getApplicationId())
                    .put("accessKey", getAppAccessKey())
                    .put("deviceId", getDeviceId())
                    .put("app", app)
                    .put("device", device)
                    .toString();
        } catch (JSONException e) {
            PwLog.e(TAG, "Cannot build the payload: " + e);
            return null;
        }
    }

    /**
     * A null data or location leaves data untouched. Otherwise any existing "location" entry is
     * replaced by one holding latitude, longitude, accuracy in metres and the fix time in epoch
     * milliseconds.
     */
    public void addLocationToData(String schemaVersion, JSONObject data, Location location) {
        if (data == null || location == null) {
            return;
        }
        try {
            data.put("location", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("time", location.getTime()));
        } catch (JSONException e) {
            PwLog.e(TAG, "Cannot add the location: " + e);
        }
    }

    public void addModulesToData(String schemaVersion, JSONObject data, String[] modules) {
        if (data == null || modules == null) {
            return;
        }
        // The array keeps the order of the given module strings, which
        // CoreModuleManager.getInstallModules builds in install order.
        JSONArray array = new JSONArray();
        for (String module : modules) {
            array.put(module);
        }
        try {
            // Replaces any "modules" entry already in data.
            data.put("modules", array);
        } catch (JSONException e) {
            PwLog.e(TAG, "Cannot add the modules: " + e);
        }
    }

    public void addAlertsPIDData(String schemaVersion, JSONObject data, String alertPid) {
        if (data == null) {
            return;
        }
        try {
            // A null alertPid removes any existing "alertPid" key instead of storing a JSON null.
            data.put("alertPid", alertPid);
        } catch (JSONException e) {
            PwLog.e(TAG, "Cannot add the alert pid: " + e);
        }
    }
}
