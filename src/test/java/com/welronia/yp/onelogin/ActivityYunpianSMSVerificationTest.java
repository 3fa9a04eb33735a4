package com.welronia.yp.onelogin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityYunpianSMSVerificationTest {
    @Test
    public void getCodeNeedsElevenDigitsAndConfirmAlsoAFourCharacterCode() {
        ActivityYunpianSMSVerification screen = Robolectric.buildActivity(ActivityYunpianSMSVerification.class).setup().get();
        assertFalse(screen.getCodeTv.isEnabled());
        assertFalse(screen.confirmBtn.isEnabled());

        screen.phoneEt.setText("1390000111");
        assertFalse(screen.getCodeTv.isEnabled());
        screen.phoneEt.setText("13900001111");
        assertTrue(screen.getCodeTv.isEnabled());

        screen.codeEt.setText("123");
        assertFalse(screen.confirmBtn.isEnabled());
        screen.codeEt.setText("1234");
        assertTrue(screen.confirmBtn.isEnabled());
    }
}
