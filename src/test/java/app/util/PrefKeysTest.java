/*
 * Checks the preference-backed session values: with nothing saved the token is empty, server
 * agreement reads true and splash agreement false; saved values read back, and clearSession
 * empties the token and device id but keeps the saved user name.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefKeysTest {
    private final PrefKeys.Companion keys = PrefKeys.Companion;

    @Test
    public void sessionIsSavedAndCleared() {
        assertEquals("", PrefKeys.getToken());
        assertTrue(keys.isAgreeServer());
        assertFalse(keys.isSplashAgreed());
        keys.saveValue(keys.getTokenKey(), "tok");
        keys.saveValue(keys.getDeviceIdKey(), "dev");
        keys.saveValue(keys.getUserNameKey(), "Li");
        keys.saveValue(keys.getSplashAgreedKey(), true);
        assertEquals("tok", PrefKeys.getToken());
        assertEquals("dev", PrefKeys.getDeviceId());
        assertTrue(keys.isSplashAgreed());

        // clearSession takes a Context; the user name still reading back afterwards shows it
        // removes only the session keys, not every saved value.
        keys.clearSession(ApplicationProvider.getApplicationContext());
        assertEquals("", PrefKeys.getToken());
        assertEquals("", PrefKeys.getDeviceId());
        assertEquals("Li", keys.getUserName());
    }
}
