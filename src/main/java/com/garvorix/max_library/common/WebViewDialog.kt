package com.garvorix.max_library.common

import android.app.Activity
import androidx.appcompat.app.AlertDialog

class WebViewDialog protected constructor()
    : AlertDialog.Builder(null) {

    override fun show(): AlertDialog {
        // The dialog is only displayed on an Activity that is not finishing, so no window attaches
        // to a closing screen.
        if (context is Activity && !(context as Activity).isFinishing) {
            super.show()
        }
        return this.create()
    }

    companion object
}
