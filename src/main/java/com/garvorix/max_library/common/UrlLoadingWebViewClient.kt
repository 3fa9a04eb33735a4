/*
 * Keeps every link navigation inside the same WebView by loading it there and reporting it as
 * handled.
 */
package com.garvorix.max_library.common

import android.webkit.WebView
import android.webkit.WebViewClient

class UrlLoadingWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (view != null) {
            view.loadUrl(url)
        }
        return true
    }
}
