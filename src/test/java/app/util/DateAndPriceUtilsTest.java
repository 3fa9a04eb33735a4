/*
 * Pins down DateUtils' date checks and PriceUtils' addition with direct calls.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DateAndPriceUtilsTest {

    @Test
    public void dateRules() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // isToday looks only at the date part, so a time after it still matches.
        assertTrue(DateUtils.Companion.isToday(today + " 08:30:00"));
        assertFalse(DateUtils.Companion.isToday("2020-01-01"));
        assertFalse(DateUtils.Companion.isToday("short"));
        assertEquals(today.substring(0, 4), DateUtils.Companion.formatCurrentDate("yyyy"));
        // An invalid pattern yields an empty string, not an exception; q is not a SimpleDateFormat
        // letter.
        assertEquals("", DateUtils.Companion.formatCurrentDate("bad pattern q"));
    }

    @Test
    public void pricesAddAndTruncateToTwoDecimals() {
        // 1.005 + 2 = 3.005, truncated rather than rounded to 3.00. Likewise -1.239 + 0 becomes
        // -1.23, truncated toward zero.
        assertEquals("3.00", PriceUtils.Companion.addDecimals("1.005", "2"));
        assertEquals("-1.23", PriceUtils.Companion.addDecimals("-1.239", "0"));
        // A null or a comma-decimal input yields "0", without two decimals.
        assertEquals("0", PriceUtils.Companion.addDecimals(null, "1"));
        assertEquals("0", PriceUtils.Companion.addDecimals("12,5", "1"));
    }
}
