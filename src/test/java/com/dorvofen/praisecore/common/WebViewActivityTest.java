/*
 * Starts WebViewActivity with ARGS_URL and checks the layout in its content view: the WebView at
 * child 0 loads the given URL, and the spinner at child 1 stays visible until the activity's
 * WebViewClient reports the page finished.
 */
package com.dorvofen.praisecore.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void opensThePageAndHidesTheSpinnerOnceLoaded() {
        String url = "http://localhost:8090/pages/about";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.ARGS_URL, url);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent)
                .setup().get();
        // Assumes the activity's content is a single ViewGroup holding the WebView first and the
        // spinner second.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        WebView web = (WebView) layout.getChildAt(0);
        View spinner = layout.getChildAt(1);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // Robolectric's WebView loads nothing, so onPageFinished is called directly on the client
        // the activity installed.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, spinner.getVisibility());
    }
}
