package com.mirorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import app.util.PrefKeys;

import com.mirorix.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Start of the app: consent first, then login or main screen by the saved token. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static String nextScreen(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void agreedWithoutTokenOpensLoginAndCloses() {
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getSplashAgreedKey(), true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void agreeingToPolicySavesConsentThenOpensMainWithToken() {
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), "token-1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        policy.findViewById(R.id.btn_agree).performClick();
        assertTrue(PrefKeys.Companion.isSplashAgreed());
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }
}
