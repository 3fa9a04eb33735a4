package sdk.core.app.presenter

import app.image.ModelDownloadHelper
import app.net.CameraApiService
import app.net.CameraCallback
import app.net.OcrIdService
import app.net.RetrofitFactory
import app.util.Logger
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.carverify.CarIdScanActivity
import com.mirorix.bean.camear.ModelBean
import java.io.File

/**
 * Vehicle registration certificate screen: fetches the corner model for a product code, and sends
 * the captured certificate for reading (recognizeResult or showError).
 */
class CarIdScanPresenter : BaseActivityP<CarIdScanActivity>() {
    private val tag = "CarIdScanPresenter"

    fun requestModel(productCode: String) {
        RetrofitFactory.createService(CameraApiService::class.java)
            .getProductModels(GarvoRixMax.token, productCode)
            .enqueue(object : CameraCallback<List<ModelBean.ModelDataBean>>(v) {
                override fun onStart() {}

                override fun onSuccess(beans: List<ModelBean.ModelDataBean>, msg: String?) {
                    ModelDownloadHelper(object : ModelDownloadHelper.OnDownloadFinishedListener {
                        override fun onDownloadFinished(path: String?, modelCode: String) {
                            v?.loadModel(path, modelCode)
                        }
                    }, null).downloadModels(beans)
                }

                override fun onError(errorCode: String?, msg: String?) {
                    Logger.error(tag, "获取登记证模型失败 $errorCode $msg")
                }
            })
    }

    fun recognizeImage(productCode: String, platformNo: String, file: File, type: String) {
        val parts = OcrIdService.parts(file, "productCode", productCode, "platformNo", platformNo,
            "type", type, "outsideNo", GarvoRixMax.outsideNo)
        RetrofitFactory.createService(OcrIdService::class.java).recognizeVrc(GarvoRixMax.token, parts)
            .enqueue(object : CameraCallback<Data>(v) {
                override fun onStart() {}

                override fun onSuccess(data: Data, msg: String?) {
                    v?.recognizeResult(data)
                }

                override fun onError(errorCode: String?, msg: String?) {
                    v?.showError(errorCode ?: "", msg ?: "")
                }
            })
    }
}
