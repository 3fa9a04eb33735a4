/*
 * Robolectric tests of the launch screen, each storing preferences before the activity is built.
 * With consent already saved, no dialog appears and the screen opens login and finishes when there
 * is no token. Otherwise a policy dialog shows: agreeing saves consent and, with a saved token,
 * opens the main screen; each of its two links opens the web page screen; and disagreeing calls
 * System.exit(0) without saving consent or starting a screen.
 */
package com.mirorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import app.util.PrefKeys;

import com.mirorix.activity.login.LoginActivity;
import com.mirorix.utils.WebViewActivity;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Start of the app: consent first, then login or main screen by the saved token. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Takes the next started Intent off the queue; if none was started the call on null throws,
     * which fails the test.
     */
    private static String nextScreen(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void agreedWithoutTokenOpensLoginAndCloses() {
        // Consent is saved and no token is, so the dialog is skipped and login is expected.
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getSplashAgreedKey(), true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void agreeingToPolicySavesConsentThenOpensMainWithToken() {
        // Only a token is saved; consent is not, so the policy dialog must show first.
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), "token-1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        policy.findViewById(R.id.btn_agree).performClick();
        assertTrue(PrefKeys.Companion.isSplashAgreed());
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void policyLinksOpenTheirPagesAndDisagreeingExitsWithoutConsent() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog policy = ShadowDialog.getLatestDialog();
        TextView content = policy.findViewById(R.id.tv_privacy_content);
        android.text.Spanned text = (android.text.Spanned) content.getText();
        // Collects every clickable span in the privacy text; exactly two are expected.
        android.text.style.ClickableSpan[] links = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
        assertEquals(2, links.length);
        for (android.text.style.ClickableSpan link : links) {
            // onClick is called directly rather than through a touch; each link must start the web
            // page screen.
            link.onClick(content);
            Intent page = shadowOf(splash).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        }

        // System.exit(0) would end this JVM: a security manager turns it into an exception here.
        int[] exit = {-1};
        // The previous manager is kept and put back in finally, so later tests run without the
        // exit trap.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overrides allow everything, including setting the manager back
            // afterwards; only checkExit throws.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                // The status is recorded before throwing, so the assertion below sees the value
                // passed to exit.
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            policy.findViewById(R.id.btn_disagree).performClick();
        } catch (SecurityException expected) {
            // the exit
        } finally {
            System.setSecurityManager(before);
        }
        // exit[0] starts at -1, so 0 here proves exit was called, and with status 0.
        assertEquals(0, exit[0]);
        assertFalse(PrefKeys.Companion.isSplashAgreed());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
