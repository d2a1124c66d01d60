/*
 * Builds the screen for one URL. getWebView creates a frame holding a fill-size WebView with a
 * wrap-size progress bar stacked above it. It then attaches view and chrome clients that are
 * handed this object, and starts the load. Each call builds a new layout and replaces the stored
 * progressBar reference, so only the latest spinner stays reachable.
 */
package com.dorvofen.praisecore.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Builds a full-size web view with a centered spinner over it. The spinner starts visible; the
 * web view's clients hide it once the page has loaded or failed.
 */
public class PhunWebView {
	private Context context;
	private String url;
	/**
	 * Callers assign this directly; it reports either a finished load with its URL or a failure
	 * with the error code, description and failing URL.
	 */
	public WebViewListener listener;
	
	/**
	 * Package-private, so classes in this package, such as the clients given this object, can
	 * reach the spinner.
	 */
	ProgressBar progressBar;

	public PhunWebView(Context context, String url) {
		super();
		this.context = context;
		this.url = url;
	}

	public View getWebView() {
		return createLayout();
	}

	private FrameLayout createLayout() {
		FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		linearLayoutParams.gravity = Gravity.CENTER;
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;

		FrameLayout layout = new FrameLayout(context);
		layout.setLayoutParams(linearLayoutParams);

		progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(layoutParams);
		progressBar.setVisibility(ProgressBar.VISIBLE);

		WebView webview = new WebView(context);
		webview.setLayoutParams(linearLayoutParams);
		layout.addView(webview);
		// Added after the web view so the spinner draws on top of the page.
		layout.addView(progressBar);
		configureWebView(webview);

		return layout;
	}
	
	private void configureWebView(WebView webview){
		webview.setWebViewClient(new PhunWebViewClient(this));
		webview.setWebChromeClient(new PhunWebChromeClient(this));
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setDomStorageEnabled(true);
		// Cached resources and saved form data are cleared before loading, so the page is fetched
		// fresh rather than served from earlier visits.
		webview.clearCache(true);
		webview.clearFormData();
		webview.loadUrl(url);
	}

	 public static interface WebViewListener {
		void onPageLoaded(String url);
		void onError(int errorCode, String description, String failingUrl);
	}
}
