/*
 * Gates Android logging behind one process-wide switch. Debug, info and verbose messages reach the
 * system log only after setShowLog(true), while warnings and errors are always written. The tag
 * constants give each module its own log channel.
 */
package com.dorvofen.praisecore.common;

import android.util.Log;

public class PhunLog {
	public static final String LOG_PRAISE = "PRAISE_CORE";
	public static final String LOG_PHUNDEALS = "PRAISE_PHUNDEALS";
	public static final String LOG_PHUNADS = "PRAISE_ADS";
	public static final String LOG_PHUNALERTS = "PRAISE_ALERTS";
	public static final String LOG_PHUNPROMO = "PRAISE_CROSSPROMO";
	public static final String LOG_PHUNANALYTICS = "PRAISE_POCKETSHARE";
	
	/**
	 * Starts false, so quiet-level output is dropped until a caller turns it on.
	 */
	private static boolean showLog = false;
	
	public static void setShowLog(boolean show)
	{	
		showLog = show;
	}
	
	public static void d(String tag, String message)
	{
		if (showLog)
		{
			Log.d(tag, message);
		}
	}
	
	public static void i(String tag, String message)
	{
		if (showLog)
		{
			Log.i(tag, message);
		}
	}
	
	public static void v(String tag, String message)
	{
		if (showLog)
		{
			Log.v(tag, message);
		}
	}
	
	public static void w(String tag, String message)
	{
		Log.w(tag,  message);
	}
	
	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}
}
