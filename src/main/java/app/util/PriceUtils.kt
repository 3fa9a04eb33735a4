/*
 * Adds two decimal strings exactly with BigDecimal and truncates the sum to two places, falling
 * back to "0" on bad input.
 */
package app.util

import android.text.TextUtils
import java.math.BigDecimal

class PriceUtils {
    companion object {
        /**
         * 字符串相加，保留两位小数
         */
        fun addDecimals(num1: String?, num2: String?): String {
            var result = "0"
            try {
                // A null or non-numeric argument throws here, and the catch turns that into "0".
                val b1 = BigDecimal(num1)
                val b2 = BigDecimal(num2)
                // ROUND_DOWN truncates toward zero: "1.239" plus "0" gives "1.23", and "-1.239"
                // gives "-1.23". Whole results gain zeros, so "2" plus "3" gives "5.00".
                val readyPrice = b1.add(b2).setScale(2, BigDecimal.ROUND_DOWN)
                result = if (TextUtils.isEmpty(readyPrice.toString())){
                    "0"
                } else {
                    readyPrice.toString()
                }
            } catch (e: Exception) {
                result = "0"
            }
            return result

        }
    }
}
