/*
 * Hides PhunWebView's progress bar when a page load ends, whether it finished or failed, and
 * passes the outcome to the view's listener when one is set.
 */
package com.dorvofen.praisecore.common;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Hides the spinner of a {@link PhunWebView} when its page has loaded or failed, and tells the
 * view's listener.
 */
class PhunWebViewClient extends WebViewClient {

    private final PhunWebView phunWebView;

    PhunWebViewClient(PhunWebView phunWebView) {
        this.phunWebView = phunWebView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        phunWebView.progressBar.setVisibility(ProgressBar.GONE);
        // The listener is optional, and without one the spinner is still hidden.
        if (phunWebView.listener != null) {
            phunWebView.listener.onPageLoaded(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The error path hides the spinner too, so a failed load does not leave it showing.
        phunWebView.progressBar.setVisibility(ProgressBar.GONE);
        if (phunWebView.listener != null) {
            phunWebView.listener.onError(errorCode, description, failingUrl);
        }
    }
}
