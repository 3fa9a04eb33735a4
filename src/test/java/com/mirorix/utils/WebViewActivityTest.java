/*
 * Robolectric tests that start WebViewActivity with the title "T" and either a "loadUrl" or a
 * "content" extra, then read back through the WebView's shadow which load call the activity made.
 */
package com.mirorix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.mirorix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page shows the URL it was given, or else the inline HTML. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Builds a fresh activity for each call; setup() takes it through create, start and resume, so
     * its views and first load exist before the assertions read them.
     */
    private static WebViewActivity open(String extra, String value) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), WebViewActivity.class)
                .putExtra("title", "T").putExtra(extra, value);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void urlWinsOverContentAndInlineHtmlLoadsWithoutUrl() {
        WebViewActivity page = open("loadUrl", WebViewActivity.Companion.getProtocolUrl());
        assertEquals("T", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        WebView web = page.findViewById(R.id.webview);
        assertEquals(WebViewActivity.Companion.getProtocolUrl(), shadowOf(web).getLastLoadedUrl());

        web = open("content", "<p>hi</p>").findViewById(R.id.webview);
        // A null last-loaded URL shows loadUrl was never called; the HTML is read back from the
        // shadow's record of loadDataWithBaseURL instead.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("<p>hi</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
