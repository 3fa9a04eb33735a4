package app.image

import android.content.Context
import app.net.CameraApiService
import app.net.CameraCallback
import app.net.RetrofitFactory
import app.util.AppExecutors
import app.util.Logger
import com.mirorix.bean.camear.ModelBean
import java.io.File

/**
 * The OCR library's model files: asks for a product's model list (SDK token header), downloads each
 * model into the cache as <modelCode>.pb unless the same version is already there, and reports
 * every file with its code (on a worker thread). List failures go to onError.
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
                    val dir = this.context.externalCacheDir ?: this.context.cacheDir
                    beans.filter { !it.modelCode.contains("ios") }.forEach { download(dir, it, onModel) }
                }

                override fun onError(errorCode: String?, msg: String?) {
                    Logger.error(TAG, "获取模型失败 $productCode $errorCode $msg")
                    onError(errorCode, msg)
                }
            })
    }

    private fun download(dir: File, bean: ModelBean.ModelDataBean, onModel: (String, String) -> Unit) {
        AppExecutors.getInstance().fixedPool.execute {
            val file = File(dir, bean.modelCode + ".pb")
            val versionFile = File(dir, bean.modelCode + ".pb.version")
            if (file.exists() && versionFile.exists() && versionFile.readText() == bean.version) {
                onModel(file.absolutePath, bean.modelCode)
                return@execute
            }
            FileDownloader.downloadFile(bean.url, file.absolutePath, object : DownloadCallback {
                override fun onSuccess(result: String) {
                    versionFile.writeText(bean.version ?: "")
                    onModel(file.absolutePath, bean.modelCode)
                }

                override fun onFail(reason: String) {
                    Logger.error(TAG, "下载出错 ${bean.modelCode} $reason")
                }

                override fun onStart() {}

                override fun onProgress(progress: Int) {}
            })
        }
    }
}
