/*
 * Shows the built dialog only when its context is an Activity that is not finishing; otherwise the
 * dialog is only created and returned.
 */
package com.garvorix.max_library.common

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog

class WebViewDialog protected constructor(context: Context)
    : AlertDialog.Builder(context) {

    override fun show(): AlertDialog {
        if (context is Activity && !(context as Activity).isFinishing) {
            return super.show()
        }
        return this.create()
    }

    companion object
}
