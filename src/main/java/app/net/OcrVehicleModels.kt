package app.net

import android.content.Context
import app.image.DownloadCallback
import app.image.FileDownloader
import app.util.AppExecutors
import app.util.PrefsHelper
import com.garvorix.max_library.base.GarvoRixMax
import com.mirorix.bean.camear.ModelBean
import java.io.File

/**
 * The models of an OCR library product (plate, VIN, vehicle licence), kept as ModelDownloadHelper
 * keeps the app's (<externalCacheDir>/<modelCode>.pb, fetched again when the version changes);
 * that helper needs the app's base activity, which the library's screens are not.
 */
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
                    beans.filter { !it.modelCode.contains("ios") }.forEach { model ->
                        val path = File(context.externalCacheDir, model.modelCode + ".pb").absolutePath
                        if (File(path).isFile && PrefsHelper.getPref(context, model.modelCode + "_version", "") == model.version) {
                            onModel(path, model.modelCode)
                            return@forEach
                        }
                        AppExecutors.getInstance().fixedPool.execute {
                            FileDownloader.downloadFile(model.url, path, object : DownloadCallback {
                                override fun onSuccess(msg: String) {
                                    PrefsHelper.putPref(context, model.modelCode + "_version", model.version)
                                    onModel(path, model.modelCode)
                                }

                                override fun onProgress(progress: Int) {}
                                override fun onStart() {}
                                override fun onFail(msg: String) {}
                            })
                        }
                    }
                }

                override fun onError(errorCode: String?, msg: String?) = onError(errorCode ?: "", msg ?: "")
            })
    }

}
