package com.dorvofen.praisecore.common;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Hides the spinner of a {@link PhunWebView} once the page's progress reaches 100.
 */
class PhunWebChromeClient extends WebChromeClient {

    private final PhunWebView phunWebView;

    PhunWebChromeClient(PhunWebView phunWebView) {
        this.phunWebView = phunWebView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress runs from 0 to 100. Here the spinner is only hidden, never shown again.
        if (newProgress >= 100) {
            phunWebView.progressBar.setVisibility(ProgressBar.GONE);
        }
    }
}
