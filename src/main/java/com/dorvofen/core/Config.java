/*
 * Resolves SDK-wide constants once, in a static initializer: hard-coded defaults are set first,
 * then overridden from a properties resource on the classpath when that resource is present.
 */
package com.dorvofen.core;

import java.io.IOException;
import java.util.Properties;

public final class Config {

	public static final String SDK_VERSION;

	public static final String ENVIRONMENT;
	public static final String MARS_URL = "https://mars-api.vendor.example/v1.0/api/register/";

	public static final boolean DEBUG;
	protected static final String BASE_URL;
	public static final String BASE_ANALYTICS_URL;

	static {
		boolean t_debug = true;
		String t_env = "prod";
		String t_sdk_v = "1.2.1";
		String t_base_url = "https://core-api.vendor.example/v1.0";
		String t_base_analytics_url = "https://analytics-api.vendor.example/v1.0";

		Properties prop = new Properties();
		try {
			// getResourceAsStream returns null when the resource is absent, and Properties.load
			// then throws NullPointerException. In that case the defaults are kept and DEBUG is
			// false. When the resource loads, any key it lacks makes getProperty return null,
			// which replaces the default.
			prop.load(Config.class.getClassLoader().getResourceAsStream(
					"com/dorvofen/core/internal/config.properties"));
			t_env = prop.getProperty("environment");
			t_sdk_v = prop.getProperty("sdkVersion");
			t_base_url = prop.getProperty("baseUrl");
			t_base_analytics_url = prop.getProperty("baseAnalyticsUrl");
		} catch (NullPointerException e) {
			// No properties resource bundled: release build
			t_debug = false;
		} catch (IOException e) {
		}

		// Assigning after the try/catch gives each final field exactly one assignment on every
		// path.
		ENVIRONMENT = t_env;
		SDK_VERSION = t_sdk_v;
		BASE_URL = t_base_url;
		BASE_ANALYTICS_URL = t_base_analytics_url;
		DEBUG = t_debug;
	}

}
