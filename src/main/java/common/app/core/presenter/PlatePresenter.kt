/*
 * Runs the plate screen in two steps. It first loads the product's models and passes each one's
 * path and code to the screen. It then uploads the captured image for recognition and sends the
 * reply's data object, as JSON text, to sendSuccess, or shows an error code and message. Callbacks
 * read v again instead of the captured view, so a screen that has detached in the meantime is
 * skipped.
 */
package common.app.core.presenter

import app.net.OcrVehicleCalls
import app.net.OcrVehicleModels
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.car_plate.CarPlateActivity
import com.google.gson.JsonObject
import java.io.File

/**
 * Number plate: the product's models for the screen's detector, then the recognition of the
 * captured plate (the reply's data object goes to sendSuccess).
 */
class PlatePresenter : BaseActivityP<CarPlateActivity>() {

    fun loadModelInfo(productCode: String) {
        // No request is made while no screen is attached.
        val view = v ?: return
        OcrVehicleModels.loadModels(view, productCode, { path, code -> v?.loadModel(path, code) },
            { code, msg -> v?.runOnUiThread { v?.showError(code, msg) } })
    }

    fun recognizePlateImage(imagePath: String) {
        val view = v ?: return
        // Both the success and the error path stop this loading indicator.
        view.showLoading()
        OcrVehicleCalls.service().recognizePlate(GarvoRixMax.token,
            OcrVehicleCalls.parts("license_plate_ocr_sdk", OcrVehicleCalls.image(File(imagePath))))
            .enqueue(OcrVehicleCalls.callback<JsonObject>(view, { reply ->
                v?.stopLoading()
                // A reply without a data object counts as a failure and is shown with its
                // error_code and message fields.
                val data = OcrVehicleCalls.data(reply)
                if (data != null) v?.sendSuccess(data.toString())
                else v?.showError(OcrVehicleCalls.text(reply, "error_code"), OcrVehicleCalls.text(reply, "message"))
            }, { code, msg -> v?.stopLoading(); v?.showError(code, msg) }))
    }
}
