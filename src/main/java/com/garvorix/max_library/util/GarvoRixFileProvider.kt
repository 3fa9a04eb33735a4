/*
 * Extends the AndroidX FileProvider so that, when the provider is created, it also initialises
 * GarvoRixMax with the application; queries pass straight through to FileProvider.
 */
package com.garvorix.max_library.util

import android.app.Application
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal

import androidx.core.content.FileProvider

import com.garvorix.max_library.base.GarvoRixMax

class GarvoRixFileProvider : FileProvider() {
    override fun onCreate(): Boolean {
        var applicationContext = context!!.applicationContext
        // Falls back to the application stored in GarvoRixMax when the context gives no
        // application context.
        if (null == applicationContext) {
            applicationContext = GarvoRixMax.app
        }
        GarvoRixMax.init(applicationContext as Application)
        return true
    }

    override fun query(uri: Uri, strings: Array<out String>?, bundle: Bundle?, cancellationSignal: CancellationSignal?): Cursor? {
        return super.query(uri, strings, bundle, cancellationSignal)
    }
}
