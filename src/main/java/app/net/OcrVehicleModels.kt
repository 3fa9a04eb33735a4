package app.net

import android.content.Context
import app.image.ModelDownloadHelper
import com.garvorix.max_library.base.GarvoRixMax
import com.mirorix.bean.camear.ModelBean

/** The model list of an OCR library product (plate, VIN, vehicle licence), as ModelDownloadHelper keeps it. */
object OcrVehicleModels {

    /**
     * Asks for the product's models and downloads each; onModel gets every model's file and code
     * (cached ones at once), onError the failure of the list request.
     */
    @JvmStatic
    fun loadModels(context: Context, productCode: String, onModel: (path: String, code: String) -> Unit,
                   onError: (code: String, msg: String) -> Unit) {
        RetrofitFactory.createService(CameraApiService::class.java)
            .getProductModels(GarvoRixMax.token, productCode)
            .enqueue(object : CameraCallback<List<ModelBean.ModelDataBean>>(context) {
                override fun onStart() {}

                override fun onSuccess(beans: List<ModelBean.ModelDataBean>, message: String?) {
                    ModelDownloadHelper(object : ModelDownloadHelper.OnDownloadFinishedListener {
                        override fun onDownloadFinished(path: String, modelCode: String) = onModel(path, modelCode)
                    }, null).downloadModels(beans)
                }

                override fun onError(errorCode: String?, msg: String?) = onError(errorCode ?: "", msg ?: "")
            })
    }

}
