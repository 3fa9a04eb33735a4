package sdk.common.core.presenter

import app.net.OcrVehicleCalls
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.business_license.BusinessLicenseActivity
import com.garvorix.max_library.business_license.BusinessLicenseBean
import com.google.gson.Gson
import java.io.File

/**
 * Business licence (the SDK's product, not the app's company licence call): BusinessLicenseDataBean
 * with imgPath goes to finishWithResult.
 */
class BusinessLicensePresenter : BaseActivityP<BusinessLicenseActivity>() {

    fun recognizeImage(imagePath: String) {
        val view = v ?: return
        view.showLoading()
        OcrVehicleCalls.service().recognizeBusinessLicense(GarvoRixMax.token,
            OcrVehicleCalls.parts("business_license_ocr_sdk", OcrVehicleCalls.image(File(imagePath))))
            .enqueue(OcrVehicleCalls.callback<BusinessLicenseBean>(view, { bean ->
                v?.stopLoading()
                // Gson leaves data null on a failure reply.
                val data = bean.data as Any?
                if (bean.success && data != null) v?.finishWithResult(Gson().toJson(bean.data.apply { imgPath = imagePath }))
                else v?.showRetryDialog(bean.message ?: "")
            }, { _, msg -> v?.stopLoading(); v?.showRetryDialog(msg) }))
    }
}
