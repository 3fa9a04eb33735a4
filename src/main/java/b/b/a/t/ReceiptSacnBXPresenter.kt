package b.b.a.t

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.receipt_bx.ReceiptSacnBXActivity
import sdk.base.core.presenter.InvoiceRequests

/**
 * Reimbursement scan: the detector model and one identification per kept photo, each answered
 * (failures too) through onSuccess(imagePath, ReceiptBXResultBean JSON).
 */
class ReceiptSacnBXPresenter : BaseActivityP<ReceiptSacnBXActivity>() {

    fun downloadModel(productCode: String) {
        InvoiceRequests.loadModels(productCode) { path -> v?.initInvoiceModel(path) }
    }

    fun recognizeReceipt(imagePath: String) {
        val view = v ?: return
        InvoiceRequests.identifyAsResult(imagePath, view.token, view.deviceId, view.reimbursementId) { result ->
            v?.onSuccess(imagePath, result)
        }
    }
}
