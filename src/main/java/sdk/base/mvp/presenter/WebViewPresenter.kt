package sdk.base.mvp.presenter

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.common.WebViewActivity

/**
 * The web view screen makes no requests; its presenter adds nothing.
 */
class WebViewPresenter : BaseActivityP<WebViewActivity>()
