package lib.shared.app.verify

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Chrome client for the H5 verify pages: a page's file input opens the chooser the page asks for
 * (camera or gallery), whose result comes back through handleActivityResult; the page's own camera
 * requests are granted.
 */
class WebChromeHandler(private val activity: Activity) : WebChromeClient() {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?,
                                   params: FileChooserParams?): Boolean {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        return try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE)
            true
        } catch (e: Exception) {
            filePathCallback = null
            false
        }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        activity.runOnUiThread { request.grant(request.resources) }
    }

    fun handleActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        if (reqCode == REQUEST_FILE) {
            filePathCallback?.onReceiveValue(FileChooserParams.parseResult(resultCode, data))
            filePathCallback = null
        }
    }

    companion object {
        const val REQUEST_FILE = 0x4f43
    }
}
