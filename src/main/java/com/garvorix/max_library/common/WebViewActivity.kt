/*
 * Opens a titled page in a WebView, loading the URL extra if one is present and otherwise
 * rendering the HTML content extra. initWebView must run before either load so that JavaScript,
 * DOM storage and the alert and link clients apply from the first page.
 */
package com.garvorix.max_library.common

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebSettings
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web_view.*
import sdk.base.mvp.presenter.WebViewPresenter

class WebViewActivity : BaseActivity<WebViewPresenter>() {
    override fun getLayoutId(): Int {
        return R.layout.activity_web_view
    }

    var title: String? = ""
    var content: String? = ""
    var url: String? = ""

    companion object {}

    override fun createPresenter() = WebViewPresenter()



    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView() {
        val settings: WebSettings = webview.getSettings()
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true // 开启 DOM storage API 功能
        settings.displayZoomControls = false // 隐藏原生的缩放控件
        webview.webChromeClient = AlertChromeClient()
        webview.webViewClient = UrlLoadingWebViewClient()
    }

    override fun initData(savedInstanceState: Bundle?) {
        title = intent.getStringExtra("title")
        content = intent.getStringExtra("content")
        url = intent.getStringExtra("loadUrl")
        iv_close.setOnClickListener {
            finish()
        }
        tv_title.text = title
        initWebView()
        // A null and an empty loadUrl both fall back to content; for example, with no loadUrl
        // extra the content string is rendered as HTML with no base URL.
        if (url.isNullOrEmpty()) {
            webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
        } else {
            webview.loadUrl(url)
        }
    }

}
