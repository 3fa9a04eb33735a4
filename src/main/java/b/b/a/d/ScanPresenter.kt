package b.b.a.d

import app.net.OcrVehicleCalls
import com.garvorix.max_library.bank_receipt.BankReciptBean
import com.garvorix.max_library.bank_receipt.BankReciptScanActivity
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import lib.ocr.core.presenter.BankPresenter
import java.io.File

/**
 * Bank receipt captured by the camera: the same recognition as the gallery's BankPresenter, sent
 * from the saved file; the receipt goes to deliverResult.
 */
class ScanPresenter : BaseActivityP<BankReciptScanActivity>() {

    fun recognize(imagePath: String) {
        val view = v ?: return
        view.showLoading()
        OcrVehicleCalls.service().recognizeBankReceipt(GarvoRixMax.token,
            OcrVehicleCalls.parts("bank_receipt_ocr_sdk", OcrVehicleCalls.image(File(imagePath))))
            .enqueue(OcrVehicleCalls.callback<BankReciptBean>(view, { bean ->
                v?.stopLoading()
                val error = BankPresenter.bankError(bean)
                if (error == null) v?.deliverResult(bean.data.res) else v?.showError(error.first, error.second)
            }, { code, msg -> v?.stopLoading(); v?.showError(code, msg) }))
    }
}
