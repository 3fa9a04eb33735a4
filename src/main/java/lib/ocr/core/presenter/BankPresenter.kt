package lib.ocr.core.presenter

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.net.OcrVehicleCalls
import com.garvorix.max_library.bank_receipt.BankReciptBean
import com.garvorix.max_library.bank_receipt.BankReciptDisplayActivity
import com.garvorix.max_library.bank_receipt.DataBean
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Bank receipt picked from the gallery: sends the picked image; the receipt (BankResBean) goes to
 * sendBankJson, a failure to showError with the reply's own code and text.
 */
class BankPresenter : BaseActivityP<BankReciptDisplayActivity>() {

    fun recognize(uri: Uri) {
        val view = v ?: return
        val bytes = view.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        if (bytes == null) {
            view.showError("", "图片读取失败")
            return
        }
        val name = DocumentFile.fromSingleUri(view, uri)?.name ?: "bank_receipt.jpg"
        view.showLoading()
        OcrVehicleCalls.service().recognizeBankReceipt(GarvoRixMax.token, OcrVehicleCalls.parts("bank_receipt_ocr_sdk",
            OcrVehicleCalls.image(name, RequestBody.create(MediaType.parse("image/*"), bytes))))
            .enqueue(OcrVehicleCalls.callback<BankReciptBean>(view, { bean ->
                v?.stopLoading()
                val error = bankError(bean)
                if (error == null) v?.sendBankJson(bean.data.res) else v?.showError(error.first, error.second)
            }, { code, msg -> v?.stopLoading(); v?.showError(code, msg) }))
    }

    companion object {
        /**
         * Null when the reply holds a receipt, else its (code, text): the data's own when set,
         * otherwise the reply's (Gson may leave data, res, code and msg null).
         */
        @JvmStatic
        fun bankError(bean: BankReciptBean): Pair<String, String>? {
            val data = bean.data as DataBean?
            if (bean.success && data != null && data.flag && (data.res as Any?) != null) return null
            val code = (data?.code as String?).orEmpty().ifEmpty { (bean.error_code as String?).orEmpty() }
            val msg = (data?.msg as String?).orEmpty().ifEmpty { (bean.message as String?).orEmpty() }
            return code to msg
        }
    }
}
