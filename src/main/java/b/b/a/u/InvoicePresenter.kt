package b.b.a.u

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.receipt_multiple.ReceiptSacnMultipleActivity
import sdk.base.core.presenter.InvoiceRequests

/**
 * Multiple invoice scan: the detector model and one identification per kept photo, each answered
 * (failures too) through onRecognized(imagePath, result JSON).
 */
class InvoicePresenter : BaseActivityP<ReceiptSacnMultipleActivity>() {

    fun loadModel(productCode: String) {
        InvoiceRequests.loadModels(productCode) { path -> v?.startCountdown(path) }
    }

    fun recognize(imagePath: String) {
        val view = v ?: return
        InvoiceRequests.identifyAsResult(imagePath, view.token, view.deviceId, null) { result ->
            v?.onRecognized(imagePath, result)
        }
    }
}
