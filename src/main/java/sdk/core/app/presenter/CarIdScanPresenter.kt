/*
 * requestModel gives SdkModelLoader the token and product code and forwards the reported path and
 * code to loadModel. recognizeImage uploads the file and its text fields through OcrIdService and
 * routes the reply through CameraCallback. Every result reaches the screen only through v?, so
 * nothing is called while v is null.
 */
package sdk.core.app.presenter

import app.image.SdkModelLoader
import app.net.CameraCallback
import app.net.OcrIdService
import app.net.RetrofitFactory
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.carverify.CarIdScanActivity
import java.io.File

/**
 * Vehicle registration certificate screen: fetches the corner model for a product code, and sends
 * the captured certificate for reading (recognizeResult or showError).
 */
class CarIdScanPresenter : BaseActivityP<CarIdScanActivity>() {
    fun requestModel(productCode: String) {
        SdkModelLoader.load(v, GarvoRixMax.token, productCode, { path, code -> v?.loadModel(path, code) })
    }

    fun recognizeImage(productCode: String, platformNo: String, file: File, type: String) {
        // The text fields follow the file as name/value pairs. outsideNo comes from GarvoRixMax,
        // not from the caller.
        val parts = OcrIdService.parts(file, "productCode", productCode, "platformNo", platformNo,
            "type", type, "outsideNo", GarvoRixMax.outsideNo)
        RetrofitFactory.createService(OcrIdService::class.java).recognizeVrc(GarvoRixMax.token, parts)
            .enqueue(object : CameraCallback<Data>(v) {
                // Left empty, so this request shows no loading state.
                override fun onStart() {}

                override fun onSuccess(data: Data, msg: String?) {
                    // The reply is posted to the UI thread before touching the screen.
                    v?.runOnUiThread { v?.recognizeResult(data) }
                }

                override fun onError(errorCode: String?, msg: String?) {
                    // A null code or message is passed on as an empty string.
                    v?.runOnUiThread { v?.showError(errorCode ?: "", msg ?: "") }
                }
            })
    }
}
