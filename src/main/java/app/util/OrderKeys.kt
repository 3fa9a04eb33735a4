/*
 * Holds two string keys and an email format check.
 */
package app.util

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Key常量定义
 */
class OrderKeys {

    companion object {
        var notifyUserDataKey = "notfiyUserData"

        var invoiceListDataKey = "OrderInvoiceListActivity_data"

        fun isValidEmail(email: String?): Boolean {
            if (email == null || email.isEmpty()) {
                return false
            }
            // Only letters, digits, underscore and hyphen are allowed in the local part and in
            // each domain label, and at least one dot suffix is required. So a local part
            // containing a dot, or an address with a plus sign, fails.
            val emailPattern = "^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+\$"
            val pattern = Pattern.compile(emailPattern)
            val matcher: Matcher = pattern.matcher(email)
            return matcher.matches()
        }
    }
}
