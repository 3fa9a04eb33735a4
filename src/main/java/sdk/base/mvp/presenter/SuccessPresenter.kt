package sdk.base.mvp.presenter

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.common.SuccessActivity

/**
 * The success screen makes no requests; its presenter adds nothing.
 */
class SuccessPresenter : BaseActivityP<SuccessActivity>()
