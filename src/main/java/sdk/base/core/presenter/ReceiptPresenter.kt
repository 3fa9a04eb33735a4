/*
 * Runs the invoice scan screen's three server requests. fetchModel hands a downloaded model path
 * to loadModel. recognizeReceipt sends a captured image and passes either the parsed result or an
 * error message to v. checkReceipt sends typed-in invoice fields for verification. Each reply
 * returns early when v is null, so not even stopLoading is called then.
 */
package sdk.base.core.presenter

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.receipt.ReceiptSacnActivity

/**
 * Single invoice scan: the detector model, the identification of the captured invoice and its check.
 */
class ReceiptPresenter : BaseActivityP<ReceiptSacnActivity>() {

    fun fetchModel(productCode: String) {
        InvoiceRequests.loadModels(productCode) { path -> v?.loadModel(path) }
    }

    fun recognizeReceipt(imagePath: String) {
        v?.showLoading()
        InvoiceRequests.identify(imagePath, null, null, null) { content, message ->
            val view = v ?: return@identify
            view.stopLoading()
            // A null content marks a failed identification; message then carries the text for the
            // dialog.
            if (content == null) view.showErrorDialog(message) else view.parseInvoiceJson(InvoiceRequests.ocrResult(content))
        }
    }

    fun checkReceipt(type: String, number: String, code: String, checkCode: String, amount: String, date: String) {
        v?.showLoading()
        InvoiceRequests.check(type, number, code, checkCode, amount, date) { state, message ->
            val view = v ?: return@check
            view.stopLoading()
            // A null state means no verdict came back, which is reported as a server error.
            if (state == null) view.reportServerError(message) else view.reportResult(state)
        }
    }
}
