package com.dorvofen.praisecore.common;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.dorvofen.praisecore.common.utilities.ConvertUtils;
import com.dorvofen.praisecore.configmanager.AppConfigValues;

public class PhunShareIntent extends Intent {	

	public PhunShareIntent()
	{
		this(null, null, null, null, null);
	}
	
	public PhunShareIntent(Context callerContext, String appName, String subjectHtml, String bodyHtml, String appShareUrl) {
		super();
		
		setPhunShareIntent(callerContext, appName, this, subjectHtml, bodyHtml, appShareUrl);
	}
	
	/**
	 * Fills intentToUse as a plain-text ACTION_SEND. The caller's strings are used only when both
	 * subject and body are non-null. Otherwise configured text is used, and failing that, text
	 * built from the app name and store URL.
	 */
	public static void setPhunShareIntent(Context callerContext, String appName, Intent intentToUse, String subjectHtml, String bodyHtml, String appShareUrl)
	{
		intentToUse.setAction(Intent.ACTION_SEND);
		intentToUse.setType("text/plain");

		// check to see if caller set the strings for this share
		if ((subjectHtml != null) && (bodyHtml != null))
		{
			// format the html strings that came in
			String subjectClean = Html.fromHtml(subjectHtml).toString();
			String bodyClean = Html.fromHtml(bodyHtml).toString();
			bodyClean = ConvertUtils.cleanFromHtml(bodyClean);
			
			intentToUse.putExtra(Intent.EXTRA_SUBJECT, subjectClean);
			intentToUse.putExtra(android.content.Intent.EXTRA_TEXT, bodyClean);
		}
		else
		{
			// no share strings, so check config for values
			AppConfigValues config = new AppConfigValues();
			String appNameConfig = config.getAppName();
			
			// if appname from config failed, go get appname from context we were passed
			if (appNameConfig == null && callerContext != null)
			{
				// Only reached when the config has no app name; without a context it stays null.
				appNameConfig = callerContext.getPackageManager().getApplicationLabel(callerContext.getApplicationInfo()).toString();
			}
			
			String appShareUrlConfig = config.getStoreUrl();
			String shareEmailSubjectConfig = config.getShareEmailSubject();
			String shareEmailBodyConfig = config.getShareEmailBody();
			
			// check to see if email body and subject were retrieved
			if ((shareEmailBodyConfig != null) && (shareEmailSubjectConfig != null))
			{
				shareEmailBodyConfig = ConvertUtils.cleanFromHtml(shareEmailBodyConfig);
				
				// The configured body is a format string, and a %s in it receives the store URL.
				// For example, "Get it at %s" becomes "Get it at " followed by the URL. Cleaning
				// runs before formatting, so the URL itself is not cleaned.
				shareEmailBodyConfig = String.format(shareEmailBodyConfig, appShareUrlConfig);
				
				// use the fromHtml methods to remove any html tags
				String subject = Html.fromHtml(shareEmailSubjectConfig).toString();
				String text = Html.fromHtml(shareEmailBodyConfig).toString();
				
				intentToUse.putExtra(Intent.EXTRA_SUBJECT, subject);
				intentToUse.putExtra(android.content.Intent.EXTRA_TEXT, text);
			}
			else
			{
				// no configured share text, so build share strings from appname and app share url here
				putFallbackExtras(appNameConfig, appShareUrlConfig, intentToUse);
			}
		}
	}
	
	/**
	 * Subject and body fall back independently. A null appName gives the generic subject and body.
	 * The URL is used only when appName is present.
	 */
	private static void putFallbackExtras(String appName, String appShareUrl, Intent intent)
	{
		// attempt to build the strings here
		if (appName != null)
		{
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out " + appName);
		}
		else
		{
			// at least set a generic subject
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this app ");
		}
		
		if (appName != null)
		{
			// check if have a appshareurl
			if (appShareUrl != null)
			{
				intent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						Html.fromHtml("I found the Android app " + appName
								+ " and wanted to share it with you."
								+ "Check it out at: " + appShareUrl));
			}
			else
			{
				// no share url, so just put in appname only
				intent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						Html.fromHtml("I found the Android app " + appName
								+ " and wanted to share it with you."));
			}
		}
		else
		{
			// no appname and no share strings, try to build something moderately ok
			intent.putExtra(
					android.content.Intent.EXTRA_TEXT,
					Html.fromHtml("I found a great app and wanted to share it with you."));
		}
	}
}
