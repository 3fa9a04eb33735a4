/*
 * Robolectric tests that build the library's success, error and web page screens from Intents,
 * press a button on each and check the outcome. For the result screens, a listener writes each
 * callback as text into the shared `got` buffer, and one string comparison then checks which
 * callback ran and with what arguments. JUnit makes a new instance for each test method, so the
 * buffer starts empty in every test.
 */
package com.garvorix.max_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.garvorix.max_library.base.GarvoRixMax;
import com.garvorix.max_library.common.ErrorActivity;
import com.garvorix.max_library.common.SuccessActivity;
import com.garvorix.max_library.interfaces.ResultListener;

import android.webkit.WebView;
import android.widget.TextView;

import com.garvorix.max_library.common.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The result screens hand their data, on "back", to the listener their title names.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {
    /**
     * Holds the text of every callback received during one test; the tests compare its whole
     * content, so a second callback would also fail them.
     */
    private final StringBuilder got = new StringBuilder();

    /**
     * Each call returns a new listener that writes onSuccess as "success <data>" and onError as
     * "error <code> <msg>", so onError(7, m) becomes "error 7 " followed by m.
     */
    private ResultListener listener() {
        return new ResultListener() {
            @Override
            public void onSuccess(String data) {
                got.append("success ").append(data);
            }

            @Override
            public void onError(int code, String msg) {
                got.append("error ").append(code).append(' ').append(msg);
            }
        };
    }

    @Test
    public void successStartedFromTheAppContextReportsToTheLiveListener() {
        Application app = ApplicationProvider.getApplicationContext();
        // start is called below with no Activity, so its Intent is looked for on the application's
        // shadow, which is why the same application is passed to init first.
        GarvoRixMax.INSTANCE.init(app);
        GarvoRixMax.INSTANCE.setLiveListener(listener());
        // The title argument is what routes the result to the live listener set above; the last
        // argument is the data that must come back unchanged.
        SuccessActivity.Companion.start(0, "活体检测", "", "通过", "{\"ok\":true}");
        // The captured Intent is passed to buildActivity so the screen reads exactly the extras
        // that start put into it.
        Intent started = shadowOf(app).getNextStartedActivity();

        Activity activity = Robolectric.buildActivity(SuccessActivity.class, started).setup().get();
        activity.findViewById(R.id.text_back).performClick();

        assertEquals("success {\"ok\":true}", got.toString());
        // The back button both reports the result and closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorReportsCodeAndMessageToTheAuthenticationListener() {
        // No init or start here: the Intent is built by hand, so only the extras the screen reads
        // matter, the title choosing the authentication listener and errorCode and errorMsg
        // becoming the two onError arguments.
        GarvoRixMax.INSTANCE.setAuthentication(listener());
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ErrorActivity.class)
                .putExtra("title", "身份认证").putExtra("errorCode", 7).putExtra("errorMsg", "不一致");

        Activity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        activity.findViewById(R.id.text_back).performClick();

        assertEquals("error 7 不一致", got.toString());
    }

    @Test
    public void libraryWebPageShowsItsUrlElseItsHtml() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), WebViewActivity.class).putExtra("title", "说明");
        // A copy carries both loadUrl and content, leaving the title-only intent unchanged for the
        // second launch; with both present the URL is what gets loaded.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, new Intent(intent)
                .putExtra("loadUrl", "https://example.org/a").putExtra("content", "<p>x</p>")).setup().get();
        assertEquals("说明", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://example.org/a", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // The second launch carries content but no URL, so nothing is loaded by URL and the HTML
        // goes through loadDataWithBaseURL instead.
        page = Robolectric.buildActivity(WebViewActivity.class, intent.putExtra("content", "<p>x</p>")).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("<p>x</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The close icon finishes the page just as back does on the result screens.
        page.findViewById(R.id.iv_close).performClick();
        assertTrue(page.isFinishing());
    }
}
