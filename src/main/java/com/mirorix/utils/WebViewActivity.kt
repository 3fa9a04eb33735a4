/*
 * Shows a page of HTML in a WebView under a title text and a close image, taking either inline
 * markup or an address from the launching Intent. The two companion starters write extras under
 * the same keys that onCreate reads back, so callers never build the Intent by hand. onCreate
 * reads those extras, wires the close and title views, configures the WebView through setupWebView
 * and only then loads, choosing the address when one is present and the inline markup otherwise.
 * Two nested clients keep JavaScript alerts and link taps inside this screen instead of leaving
 * them to WebView defaults.
 */
package com.mirorix.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.mirorix.R
import com.mirorix.base.BaseActivity

class WebViewActivity : BaseActivity() {

    /**
     * Holds shared page sources and launch helpers that callers use without an instance of the
     * activity.
     */
    companion object {
        /**
         * Inline HTML fragment of paragraphs that carry their own font, colour and size styles,
         * with no html or head wrapper, so the WebView renders it as a bare body. Being markup
         * rather than an address, it suits startWithContent, whose path ends in
         * loadDataWithBaseURL.
         */
        val authorizationHtml = "<p class=\"MsoNormal\" align=\"center\" style=\"text-align:center;font-family:Calibri;font-size:10.5pt;\"><b><span style=\"font-family:宋体;color:#666666;font-size:18pt;background:#FFFFFF;\"><span>个人信息使用授权书</span></span></b><b><span style=\"font-family:宋体;color:#666666;font-size:18pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" align=\"center\" style=\"text-align:center;font-family:Calibri;font-size:10.5pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">V1.1</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>您</span> (即授权人本人，以下也称“本人”)正在使用北辰</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>星河</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>软件有限公司联合</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>合作方</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>公司向您提供的身份验证服务</span>(包括人脸识别、身份证 识别、银行卡识别等) (以下简称“本服务”) 为了保障您的合法权益，您应当阅读并遵守本授权书， 请您务必审慎阅读、充分理解授权书条款内容。在您选 择并点击同意本授权书后，即表示您已详细阅读如下条 款，并且您授权同意本服务按照本授权书获取、储存和 使用您的相关信息。</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">1.&nbsp;</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>本人同意并授权，北辰</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>星河</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>软件有限公司及为本服务提供必要技术支持的</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>合作方</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">(以下统称 “被授权人”)，可收集并存储本人在注册、使用服务 时，所提供的姓名，身份证信息、影像，银行卡信息、 影像，身份验证过程中产生的图像视频数据等相关身份 信息以及使用本服务的相关操作及行为信息(例如，操作记录、设备型号、位置信息等)。本服务通过使用这些信息识别本人的身份，以便遵守国家相关法律法规的 规定，为本人提供服务。上述信息属于涉及个人敏感信息，如本人拒绝提供上述信息，被授权人将无法为本人提供本服务，但不影响其为本人提供其他服务。</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:0pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">2.&nbsp;</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>本人同意并授权，为了保障本人的信息安全，被授权人会在现有技术水平下采取合理必要的措施来保护本人的信息，采取物理、技术和行政管理安全措施来降低丢失、误用、非授权访问、披露和更改的风险，包括但不限于传输层数据加密、防火墙和加密存储、物理访问控</span> <span>制以及信息访问授权控制。为此本服务设置了安全程序</span> <span>保护您的信息不会被未经授权的访问所窃取。</span></span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>所有的个人信息被加密储存并放置于国内专业防火墙内，本人理解并明白，由于存在的各种各样的恶意手段，即便被授权人尽力采取上述措施，本人的信息仍有可能被泄漏、</span> <span>毁损或灭失。被授权人对此不承担任何承诺或保证。</span></span></b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:0pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">3.&nbsp;</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>本人同意并授权，基于国家相关法律法规的规定，以及为向本人提供服务及提升服务质量、</span></span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>向本人提供安全、顺畅、高效和个性化的体验的目的</span>(包括支持开发新产品或完善已有产品功能)时，被授权人可能将收集的本人相关信息用作下列用途</span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>：</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(1)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>基于国家相关主管部门的要求向相关部门进行报告；</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(2)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>在本人使用本服务时，被授权人将本人的信息用于身份验证、客户服务、安全防范、诈骗监测、存档和备份用途，确保被授权人提供的产品和服务的安全性；</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(3)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>帮助被授权人设计新产品及服务，改善现有服务；</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(4)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>使被授权人了解本人如何接入和使用本服务，从而满足本人的个性化需求；</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(5)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>开展市场调查与信息数据分析；</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(6)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>经本人授权的其他用途。</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>授权人声明：</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>本授权书是本人向被授权人做出的单方承诺，效力具有独立性。</span> <span>若本人与被授权人发生任何纠纷或争议，首先应友好协商解决；</span></span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>协商不成的，本人同意将纠纷或争议提交本授权书签订地</span>(即中国</span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>浙江省杭州市余杭</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>区</span>)有管辖权的人民法院管辖。</span></b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>本授权书的成立、生效、履行、解释及</span> <span>纠纷解决，适用中华人民共和国大陆地区法律</span>(不包括冲突法)本人已知悉本授权书所有内容(特别是加粗字体内容)</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">&nbsp;</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>的意义以及由此产生的法律效力，自愿作出上述授权，</span> <span>本授权书是本人</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>真实的意思表示，本人同</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>意承担由此带来的一切法律后</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>果</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">! &nbsp;</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>特此授权</span>!</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><span style=\"display:none;\" id=\"__kindeditor_bookmark_start_9__\"></span><br>"

        /**
         * An address rather than markup, so it belongs with startWithUrl; passed to
         * startWithContent, the address text itself would be shown as the page.
         */
        val protocolUrl = "https://docs.example/protocol/20210715.html"

        /**
         * Sets only the title and content extras and leaves loadUrl unset, so onCreate reads
         * loadUrl as null and takes the inline-markup branch.
         */
        fun startWithContent(context: Context, title: String, content: String) {
            context.startActivity(Intent().apply {
                setClass(context, WebViewActivity::class.java)
                putExtra("title", title)
                putExtra("content", content)
            })
        }

        /**
         * Sets the address under loadUrl; when it is non-empty, onCreate loads it and ignores any
         * content extra. An empty string here makes onCreate treat the launch as inline content
         * instead.
         */
        fun startWithUrl(context: Context, title: String, url: String) {
            context.startActivity(Intent().apply {
                setClass(context, WebViewActivity::class.java)
                putExtra("title", title)
                putExtra("loadUrl", url)
            })
        }
    }

    /**
     * These start as empty strings but onCreate replaces them with getStringExtra results, which
     * are null for any key the Intent lacks, hence the nullable types.
     */
    private var title: String? = ""
    private var content: String? = ""
    private var loadUrl: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // The keys must match the ones the companion starters write; a mismatched key leaves the
        // field null.
        title = intent.getStringExtra("title")
        content = intent.getStringExtra("content")
        loadUrl = intent.getStringExtra("loadUrl")

        // Finishing the activity returns the user to whichever screen launched it.
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        // A null title leaves the text view empty rather than failing.
        findViewById<TextView>(R.id.tv_title).also {
            it.text = title
        }
        // Settings and clients are applied before either load call so that the very first page
        // already runs with JavaScript, DOM storage and the custom clients.
        setupWebView()
        // isNullOrEmpty treats a missing extra and an empty string alike. For example, a launch
        // through startWithContent leaves loadUrl null, so the markup branch runs; a launch
        // through startWithUrl with a non-empty address takes the else branch.
        if (loadUrl.isNullOrEmpty()) {
            // A null base URL gives the markup no origin to resolve relative links against, and
            // declaring text/html with utf-8 lets the non-ASCII text render as written. Unlike
            // loadData, this call does not require characters such as '#' or '%' in the markup to
            // be escaped. The content extra has to be present on this branch, since the non-null
            // assertion throws when it is absent.
            findViewById<WebView>(R.id.webview).loadDataWithBaseURL(null, content!!, "text/html", "utf-8", null)
        } else {
            // The assertion cannot fail here because the check above already excluded null.
            findViewById<WebView>(R.id.webview).loadUrl(loadUrl!!)
        }

    }

    /**
     * The annotation only silences the lint warning about enabling JavaScript; it has no effect at
     * run time.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        // JavaScript lets page scripts run, including alert calls that reach JsAlertChromeClient;
        // DOM storage gives scripts localStorage and sessionStorage; hiding the zoom controls
        // keeps on-screen zoom buttons off the page.
        findViewById<WebView>(R.id.webview).settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            displayZoomControls = false
        }
        // Each findViewById call returns the same WebView, so both clients end up attached to the
        // one view that onCreate later loads.
        findViewById<WebView>(R.id.webview).webChromeClient = JsAlertChromeClient()
        findViewById<WebView>(R.id.webview).webViewClient = UrlLoadWebViewClient()
    }



    /**
     * Replaces the WebView's default alert handling with an AlertDialog that shows the script's
     * message and a single confirm button.
     */
    class JsAlertChromeClient : WebChromeClient() {
        override fun onJsAlert(webView: WebView, url: String?, message: String?, result: JsResult): Boolean {
            // The WebView's context is this activity, so the dialog attaches to the current
            // window.
            AlertDialog.Builder(webView.context).run {
                // With a null listener, tapping the button just dismisses the dialog; a null
                // message yields a dialog with no text.
                setMessage(message).setPositiveButton("确定", null)
                // Back presses and taps outside cannot close the dialog, so only the button
                // dismisses it.
                setCancelable(false)
                create().show()
            }
            // Confirming straight away lets the script's alert call return at once, without
            // waiting for the tap; the dialog stays visible while the page keeps running.
            result.confirm()
            // Returning true tells the WebView the alert is handled, so it shows no dialog of its
            // own.
            return true
        }
    }

    /**
     * Keeps every navigation inside this WebView instead of handing links to another app.
     */
    class UrlLoadWebViewClient : WebViewClient() {
        /**
         * Always returns true, cancelling the WebView's own handling and reloading the address in
         * the same view, so every followed link stays on this screen. When the view or address is
         * null, nothing loads, yet the navigation is still cancelled.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (view != null && url != null) {
                view.loadUrl(url)
            }
            return true
        }
    }

}
