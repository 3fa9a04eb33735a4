package sdk.internal.core.presenter

import app.net.OcrVehicleCalls
import app.net.OcrVehicleModels
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.driving.CarDrivingActivity
import com.google.gson.JsonObject
import java.io.File

/**
 * Vehicle licence: downloads the product's two models (the screen opens vehicle_detect.pb and
 * vehicle_which.pb by name, so loadModel runs once both are there), then recognises a side
 * ("face"/"back"); the reply's data with imgPath goes to finishWithResult.
 */
class DrivingPresenter : BaseActivityP<CarDrivingActivity>() {

    private val models = HashSet<String>()

    fun initSdk(productCode: String) {
        val view = v ?: return
        OcrVehicleModels.loadModels(view, productCode, { _, code ->
            synchronized(models) {
                models.add(code)
                if (models.containsAll(listOf("vehicle_detect", "vehicle_which"))) v?.loadModel()
            }
        }, { _, msg -> v?.runOnUiThread { v?.showError(msg) } })
    }

    fun uploadImage(imagePath: String, type: String) {
        val view = v ?: return
        view.showLoading()
        OcrVehicleCalls.service().recognizeVehicleLicense(GarvoRixMax.token,
            OcrVehicleCalls.parts("vehicle_ocr_sdk", OcrVehicleCalls.image(File(imagePath)), "type" to type))
            .enqueue(OcrVehicleCalls.callback<JsonObject>(view, { reply ->
                v?.stopLoading()
                val data = OcrVehicleCalls.data(reply)
                if (data != null) v?.finishWithResult(data.apply { addProperty("imgPath", imagePath) }.toString())
                else v?.showError(OcrVehicleCalls.text(reply, "message"))
            }, { _, msg -> v?.stopLoading(); v?.showError(msg) }))
    }
}
