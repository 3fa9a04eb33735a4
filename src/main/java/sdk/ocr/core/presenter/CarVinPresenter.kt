package sdk.ocr.core.presenter

import app.net.OcrVehicleCalls
import app.net.OcrVehicleModels
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.car_vin.CarVinActivity
import com.garvorix.max_library.car_vin.VinBean
import com.google.gson.Gson
import java.io.File

/**
 * VIN: the product's models for the screen's detector, then the recognition of the captured VIN
 * (VinDataBean as JSON to reportSuccess).
 */
class CarVinPresenter : BaseActivityP<CarVinActivity>() {

    fun requestSdkConfig(productCode: String) {
        val view = v ?: return
        OcrVehicleModels.loadModels(view, productCode, { path, code -> v?.loadModel(path, code) },
            { code, msg -> v?.runOnUiThread { v?.showErrorDialog(code, msg) } })
    }

    fun uploadVin(imagePath: String) {
        val view = v ?: return
        view.showLoading()
        OcrVehicleCalls.service().recognizeVin(GarvoRixMax.token,
            OcrVehicleCalls.parts("vin_code_ocr_sdk", OcrVehicleCalls.image(File(imagePath))))
            .enqueue(OcrVehicleCalls.callback<VinBean>(view, { bean ->
                v?.stopLoading()
                // Gson leaves data null on a failure reply.
                if (bean.success && (bean.data as Any?) != null) v?.reportSuccess(Gson().toJson(bean.data))
                else v?.showErrorDialog(bean.error_code ?: "", bean.message ?: "")
            }, { code, msg -> v?.stopLoading(); v?.showErrorDialog(code, msg) }))
    }
}
