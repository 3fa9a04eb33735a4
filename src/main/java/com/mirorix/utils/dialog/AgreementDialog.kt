/*
 * Builds the popup's view and wires it in the constructor, so the WebView and buttons exist before
 * any setter runs. Callers chain setText and the two listener setters, each of which returns the
 * same dialog. setText pushes HTML straight into the WebView with a null base URL.
 */
package com.mirorix.utils.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import app.util.Logger
import com.mirorix.R
import razerdp.basepopup.BasePopupWindow

/**
 * Popup that renders HTML text in a WebView. Both buttons call dismiss() and then pass this dialog to
 * their listener, which may be unset.
 */
class AgreementDialog (context: Context):BasePopupWindow(context) {

    var cancelListener :((AgreementDialog)->Unit)? =null
    var yesListener :((AgreementDialog)->Unit)? =null
    lateinit var btn_cancel: Button
    lateinit var btn_yes: Button
    lateinit var webView: WebView
    /**
     * Holds the last text passed to setText, even when it is empty.
     */
    var text = ""

    /**
     * This must run in init because setText dereferences webView, a lateinit assigned only inside
     * onCreateContentView.
     */
    init {
        setContentView(onCreateContentView())
    }

    fun setCancelListener(cancelListener:(AgreementDialog)->Unit):AgreementDialog{
        this.cancelListener =cancelListener
        return this
    }

    fun setYesListener(yesListener:(AgreementDialog)->Unit):AgreementDialog{
        this.yesListener =yesListener
        return this
    }

    /**
     * Empty text skips loading and keeps any earlier page.
     */
    fun setText(text:String):AgreementDialog{
        this.text = text
        if(this.text.isNotEmpty()){
            webView.loadDataWithBaseURL(null,this.text,"text/html", "utf-8",  null)
        }
        // Logs on every call, including empty text that was not loaded.
        Logger.error("设置内容",this.text)
        return this
    }

    private fun onCreateContentView(): View {
        val popView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_agreement,null)
        webView = popView.findViewById(R.id.webview)
        btn_cancel = popView.findViewById(R.id.btn_cancel)
        btn_yes = popView.findViewById(R.id.btn_yes)

        btn_cancel.setOnClickListener {
            dismiss()
            cancelListener?.invoke(this)
        }

        btn_yes.setOnClickListener {
            dismiss()
            yesListener?.invoke(this)
        }
        initWebView()
        return popView
    }

    /**
     * Enables JavaScript for the loaded HTML and turns off zoom, including the built-in and
     * on-screen controls.
     */
    fun initWebView() {
        // 获取WebSettings
        val settings = webView.settings

        // 启用JavaScript
        settings.setJavaScriptEnabled(true)

        // 禁用缩放
        settings.setSupportZoom(false)
        settings.setBuiltInZoomControls(false)
        settings.setDisplayZoomControls(false)
    }
}
