/*
 * Shows a PhunWebView for a URL passed under ARGS_URL. It keeps that URL across recreation through
 * saved state and removes all stored cookies when destroyed.
 */
package com.dorvofen.praisecore.common;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;

public class WebViewActivity extends Activity {
	
	public  final static String ARGS_URL = "args_url";
	
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A first start requires intent extras to exist; a recreated activity uses the URL stored
		// by onSaveInstanceState instead.
		if(savedInstanceState == null){
			url = getIntent().getExtras().getString(ARGS_URL);
		} else {
			url = savedInstanceState.getString(ARGS_URL);
		}
		PhunWebView webView = new PhunWebView(this, url);
		setContentView(webView.getWebView());
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		CookieManager.getInstance().removeAllCookie();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putString(ARGS_URL, url);
	}
}
