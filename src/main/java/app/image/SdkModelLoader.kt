package app.image

import android.content.Context
import app.net.CameraApiService
import app.net.CameraCallback
import app.net.RetrofitFactory
import app.util.Logger
import com.mirorix.bean.camear.ModelBean

/**
 * The OCR library's model files: asks for a product's model list (SDK token header) and hands it
 * to ModelDownloadHelper, which downloads each model into the cache as <modelCode>.pb unless the
 * same version is already there and reports every file with its code. List failures go to onError.
 */
object SdkModelLoader {
    private const val TAG = "SdkModelLoader"

    fun load(context: Context?, token: String, productCode: String,
             onModel: (path: String, modelCode: String) -> Unit,
             onError: (code: String?, msg: String?) -> Unit = { _, _ -> }) {
        RetrofitFactory.createService(CameraApiService::class.java)
            .getProductModels(token, productCode)
            .enqueue(object : CameraCallback<List<ModelBean.ModelDataBean>>(context) {
                override fun onStart() {}

                override fun onSuccess(beans: List<ModelBean.ModelDataBean>, msg: String?) {
                    ModelDownloadHelper(object : ModelDownloadHelper.OnDownloadFinishedListener {
                        override fun onDownloadFinished(path: String, modelCode: String) = onModel(path, modelCode)
                    }, null).downloadModels(beans)
                }

                override fun onError(errorCode: String?, msg: String?) {
                    Logger.error(TAG, "获取模型失败 $productCode $errorCode $msg")
                    onError(errorCode, msg)
                }
            })
    }
}
