/*
 * Holds alerts settings read once, when the class loads, from a properties resource on the class
 * path, with built-in values kept when that resource cannot be loaded.
 */
package com.dorvofen.alerts;

import java.io.IOException;
import java.util.Properties;

/**
 * Configuration variables for a MaaS Alerts.
 */

public final class Config {
    
    public static final String ENVIRONMENT;  
    public static final String SDK_VERSION;
    protected static final String CORE_REQUIRED_VERSION;

    protected static final String BASE_URL;
    
    protected static final String S3_URL;
    
    static {
        Properties prop;
        String t_env, t_sdk_v, t_core_req, t_base_url, t_s3_url;
        prop = new Properties();
        t_env = "prod";
        t_sdk_v = "1.1.1";
        t_core_req = "1.2.0";
        t_base_url = "https://alerts-api.example/v1.0";
        t_s3_url = "https://bucket-storage.example";
        try {
            // A missing resource makes getResourceAsStream return null, and Properties.load then
            // throws NullPointerException, which is caught so the defaults stay.
            prop.load(Config.class.getClassLoader().getResourceAsStream("com/dorvofen/alerts/internal/config.properties"));
            // After a successful load each value is replaced by its property, which is null when
            // the key is absent.
            t_env = prop.getProperty("environment");
            t_sdk_v = prop.getProperty("sdkVersion");
            t_core_req = prop.getProperty("coreReq");
            t_base_url = prop.getProperty("baseUrl");
            t_s3_url = prop.getProperty("s3Url");
        } catch(NullPointerException e) {
            
        } catch(IOException e) {
            
        }
        // The final fields are assigned once here, after the try, from temporaries that hold
        // either the defaults or the loaded values.
        ENVIRONMENT = t_env;
        SDK_VERSION = t_sdk_v;
        CORE_REQUIRED_VERSION = t_core_req;
        BASE_URL = t_base_url;
        S3_URL = t_s3_url;
    }

}
