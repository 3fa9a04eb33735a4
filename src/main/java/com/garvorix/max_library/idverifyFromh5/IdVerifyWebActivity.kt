/*
 * Hosts a web identity or video verification page in a WebView. initView picks the page base by
 * whether a name was passed, asks for camera and storage permissions, and configures the WebView.
 * It then signs the request and hands it to the presenter. openUrl loads baseUrl followed by a
 * parameter string, and pages can close the screen through a JavaScript bridge named "android".
 */
package com.garvorix.max_library.idverifyFromh5

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.text.format.DateFormat
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import kotlinx.android.synthetic.main.activity_id_verify_web.*
import app.util.PermissionHelper
import app.util.Md5Util
import lib.shared.app.verify.IdVerifyWebPresenter
import lib.shared.app.verify.WebChromeHandler
import java.util.Date

class IdVerifyWebActivity : BaseActivity<IdVerifyWebPresenter>() {

    /**
     * Kept as a field so onActivityResult forwards results to the same instance the WebView uses.
     */
    val webChromeClient = WebChromeHandler(this)
    override fun getLayoutId(): Int {
        return R.layout.activity_id_verify_web
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        // Any returned result marks this screen's own result as RESULT_OK, which lets
        // IdInputInfoActivity close itself afterwards.
        setResult(Activity.RESULT_OK)
        webChromeClient.handleActivityResult(reqCode, resultCode, data)
        super.onActivityResult(reqCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Walks back through page history before leaving the screen.
        if (webview.canGoBack()) webview.goBack()
        else finish()
    }

    override fun initView(savedInstanceState: Bundle?) {
        val name = intent.getStringExtra("name")?:""
        val idno = intent.getStringExtra("idno")?:""
        // An empty name selects the video page, otherwise the identity page.
        baseUrl = if (name == "") filmUrl else idCardUrl
        requestPermissionsBase(object : PermissionHelper.PermissionCallback {
            override fun onGranted() {
            }

            override fun onDenied(state: Int) {
                finish()
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        webview.settings.apply {
            javaScriptEnabled = true
        }

        webview.settings.apply {
            useWideViewPort = true
            loadWithOverviewMode = true
            domStorageEnabled = true
            defaultTextEncodingName = "UTF-8"
            // 设置是否允许访问文件
            allowContentAccess = true // 是否可访问内容提供商的内容
            allowFileAccess = true // 是否可访问本地文件
            // 是否允许通过file url加载的Javascript读取本地文件
            allowFileAccessFromFileURLs = false
            // 是否允许通过file url加载的Javascript读取全部资源(包括文件,http,https)
            allowUniversalAccessFromFileURLs = false

            // 是否允许JavaScript执行
            javaScriptEnabled = true
            // 是否支持页面可缩放
            setSupportZoom(true)
        }
        webview.webViewClient = SslRefusingWebViewClient()
        webview.webChromeClient = webChromeClient
        // Fourteen-digit local timestamp, used both in the signature and in the request.
        val timeStamp = DateFormat.format("yyyyMMddHHmmss", Date().time).toString()

        // Concatenates the same values passed to requestVerify below, in the same order; the empty
        // third argument is not part of it.
        val signBefore = name + idno + timeStamp + "android" + "finishCurrentPage"
        val sign = Md5Util.md5(signBefore)
        p?.requestVerify(name,idno,"",timeStamp,sign,"android","finishCurrentPage")
        // Exposes JavascriptBridge to page scripts as "android"; only methods marked
        // @JavascriptInterface are callable.
        webview.addJavascriptInterface(JavascriptBridge(), "android")
    }

    private val filmUrl = "https://h5.verify.example/publish_video/#/?params_url="
    private val idCardUrl = "https://h5.verify.example/publish_identity/#/?params_url="

    var baseUrl = ""

    fun openUrl(paramUrl: String) {
        // If baseUrl is still empty because initView has not run, only the parameter string is
        // loaded.
        val url = "$baseUrl$paramUrl"
        webview.loadUrl(url)
    }

    override fun createPresenter(): IdVerifyWebPresenter {
        return IdVerifyWebPresenter()
    }

    /**
     * 用作回调
     */
    inner class JavascriptBridge {
        /**
         * Accepts log text from the page and discards it.
         */
        @JavascriptInterface
        fun insertLog(log: String) {
        }

        @JavascriptInterface
        fun finishCurrentPage(msg: String) {
            finish()
        }

        /**
         * Two overloads let the page close the screen with or without a message; the message is
         * ignored.
         */
        @JavascriptInterface
        fun finishCurrentPage() {
            finish()
        }
    }


    class SslRefusingWebViewClient : WebViewClient() {
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Refuse to load pages whose certificate fails validation
            handler?.cancel()
        }
    }


}
