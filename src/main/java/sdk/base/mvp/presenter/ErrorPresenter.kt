package sdk.base.mvp.presenter

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.common.ErrorActivity

/**
 * The error screen makes no requests; its presenter adds nothing.
 */
class ErrorPresenter : BaseActivityP<ErrorActivity>()
