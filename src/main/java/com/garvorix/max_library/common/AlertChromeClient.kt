/*
 * Shows each page's JavaScript alert as a non-cancelable native dialog with one button, and
 * confirms the alert at once rather than after the tap.
 */
package com.garvorix.max_library.common

import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog

class AlertChromeClient : WebChromeClient() {
    override fun onJsAlert(webView: WebView, url: String?, message: String?, result: JsResult): Boolean {
        val mBuilder = AlertDialog.Builder(webView.context)
        mBuilder.setMessage(message).setPositiveButton("确定", null)
        mBuilder.setCancelable(false)
        mBuilder.create().show()
        result.confirm()
        return true
    }
}
