package sdk.lib.core.presenter

import app.net.OcrVehicleCalls
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.car_driver.CarDriverActivity
import com.google.gson.JsonObject

/**
 * Driver's licence: sends the capture as Base64 with its side ("0" front, "1" back); the reply's
 * data with imgPath (the saved file) goes to sendResult.
 */
class CarDriverPresenter : BaseActivityP<CarDriverActivity>() {

    fun uploadImage(imagePath: String, base64: String, side: String) {
        val view = v ?: return
        view.showLoading()
        OcrVehicleCalls.service().recognizeDriverLicense(GarvoRixMax.token,
            OcrVehicleCalls.parts("driving_license_ocr_sdk", null, "image" to base64, "side" to side))
            .enqueue(OcrVehicleCalls.callback<JsonObject>(view, { reply ->
                v?.stopLoading()
                val data = OcrVehicleCalls.data(reply)
                if (data != null) v?.sendResult(data.apply { addProperty("imgPath", imagePath) }.toString())
                else v?.showError(OcrVehicleCalls.text(reply, "message"))
            }, { _, msg -> v?.stopLoading(); v?.showError(msg) }))
    }
}
