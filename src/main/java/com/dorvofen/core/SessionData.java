package com.dorvofen.core;

import android.location.Location;

import java.util.List;

import org.json.JSONObject;

/**
 * Contains the device and application data included in the API calls.
 */
public interface SessionData {

    /**
     * Schema version 1.0.
     */
    static final String SCHEMA_VERSION_1_0 = "1.0";

    /**
     * Get a String representation of the user agent reported by the device.
     *
     * @return user agent information
     */
    String getDeviceUserAgent();

    /**
     * Get the Service Set Identifier.
     *
     * @return the SSID
     */
    String getDeviceSSId();

    /**
     * Get the Service Set Identifier data.
     *
     * @return the SSID data
     */
    String getDeviceSSIdData();

    /**
     * Get the Basic Service Set Identifier.
     *
     * @return the BSSID
     */
    String getDeviceBSSId();

    /**
     * Get the device MAC address.
     *
     * @return device mac address
     */
    String getDeviceMacAddress();

    /**
     * Retrieve the device ip address if one is assigned.
     *
     * @param isIPV4
     *            pass true if you want an IPV4, pass false if you want IPV6
     * @return device ip address
     */
    String getDeviceIp(boolean isIPV4);

    /**
     * Get the type of connection the device uses for the network.
     *
     * @return the connection type
     */
    String getDeviceConnectionType();

    /**
     * Retrieve the carrier for the device.
     *
     * @return device carrier
     */
    String getCarrier();

    /**
     * Get current language of the device.
     *
     * @return the language of the device
     */
    String getDeviceLanguage();

    /**
     * Retrieve if connection is via Wifi.
     *
     * @return indication if wifi is the connection
     */
    String getDeviceWifi();

    /**
     * Retrieve the hardware make of the device.
     *
     * @return the make of the device
     */
    String getDeviceMake();

    /**
     * Retrieve the hardware model of the device.
     *
     * @return the model of the device
     */
    String getDeviceModel();

    /**
     * get a string containing the android build version
     *
     * @return android build version
     */
    String getAndroidBuildVersion();

    /**
     * Retrieve the version of the used operating system
     *
     * @return the version of the operating system
     */
    String getAndroidOS();

    /**
     * Retrieve the Device Id associated to this device session.
     *
     * @return the device Id
     */
    String getDeviceId();

    /**
     * Get the current session id associated to this session of the app being used.
     *
     * @return the session ID
     */
    String getAppSessionId();

    /**
     * Get the version name of the hosting application.
     *
     * @return the version name of the hosting application.
     */
    String getAppVersionName();

    /**
     * Get the version code of the hosting application.
     *
     * @return the version code of the android application.
     */
    int getAppVersionCode();

    /**
     * Get the access key for the root application this device session is accessing.
     *
     * @return the application access key
     */
    String getAppAccessKey();

    /**
     * Retrieve list of supported sensors on this device.
     *
     * @return a list of supported sensors
     */
    List<String> getDeviceSensors();

    /**
     * Get the devices OpenGL Version.
     *
     * @return the OpenGL Version
     */
    String getDeviceOpenGLVersion();

    /**
     * Get the devices screen size.
     *
     * @return screen size
     */
    String getScreenSize();

    /**
     * Get the devices screen density.
     *
     * @return screen density
     */
    String getScreenDensity();

    /**
     * Get the devices screen dpi (dots per inch).
     */
    String getScreenDpi();

    /**
     * Builds the payload of all collected data for the parent application.
     *
     * @param type
     *            the analytics type of the event
     * @param sessionId
     *            the id of the session the event belongs to
     * @param timestamp
     *            the formatted time of the event
     * @param action
     *            the action the event reports
     *
     * @return the data payload
     */
    String getAllDataPayload(String type, String sessionId,
            String timestamp, String action);

    /**
     * Used to add the location to data in the data collection.
     *
     * @param schemaVersion
     *            the schema version of the data.
     * @param location
     *            the location to add to data
     * @param data
     *            JSON object containing the data already generated.
     */
    void addLocationToData(String schemaVersion,
            JSONObject data, Location location);

    /**
     * Used to add a modules data to the data collection.
     *
     * @param schemaVersion
     *            the schema version of the data.
     * @param data
     *            JSON object containing the data already generated.
     * @param modules
     *            the modules that we are going to send.
     */
    void addModulesToData(String schemaVersion, JSONObject data,
            String[] modules);

    /**
     * Used to add the Alert to data in the data collection.
     *
     * @param schemaVersion
     *            the schema version of the data.
     * @param data
     *            JSON object containing the data already generated.
     * @param alertPid
     *            the pid of the alert that we are processing
     */
    void addAlertsPIDData(String schemaVersion, JSONObject data,
            String alertPid);

} /* (end of interface) */
