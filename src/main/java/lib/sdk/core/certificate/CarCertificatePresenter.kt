/*
 * Sends the file at imagePath with the SDK token, tagged vehicle_certificate_ocr_sdk. It reports
 * back through whatever view is attached when the reply comes.
 */
package lib.sdk.core.certificate

import app.net.OcrVehicleCalls
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.car_certificate.CarCertificateActivity
import com.garvorix.max_library.car_certificate.CarCertificateBean
import com.google.gson.Gson
import java.io.File

/**
 * Vehicle certificate: recognises the capture; the reply's fields with imgPath go to
 * finishWithResult.
 */
class CarCertificatePresenter : BaseActivityP<CarCertificateActivity>() {

    fun uploadCertificate(imagePath: String) {
        // Nothing is sent when no view is attached.
        val view = v ?: return
        view.showLoading()
        // The callbacks read v again rather than view, so a screen detached in the meantime gets
        // no calls.
        OcrVehicleCalls.service().recognizeCertificate(GarvoRixMax.token,
            OcrVehicleCalls.parts("vehicle_certificate_ocr_sdk", OcrVehicleCalls.image(File(imagePath))))
            .enqueue(OcrVehicleCalls.callback<CarCertificateBean>(view, { bean ->
                v?.stopLoading()
                // Gson leaves data null on a failure reply.
                val data = bean.data as Any?
                if (bean.success && data != null) v?.finishWithResult(Gson().toJson(bean.data.apply { put("imgPath", imagePath) }))
                else v?.showError(bean.message ?: "")
            }, { _, msg -> v?.stopLoading(); v?.showError(msg) }))
    }
}
