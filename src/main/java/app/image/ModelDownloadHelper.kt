/*
 * Ensures each listed model has a current local file and reports its path to the listener. A model
 * whose code contains "ios" is skipped. For the rest, downloadModels either reports the stored
 * path at once or hands the model to downloadModel. downloadModel downloads the file on the shared
 * fixed pool and, on success, saves the path and version under keys built from the model code. The
 * optional activity shows and hides a loading dialog around this work.
 */
package app.image

import app.util.AppExecutors
import app.util.Logger
import app.util.PrefKeys
import app.util.PrefsHelper
import com.mirorix.MyApplication
import com.mirorix.base.BaseActivity
import com.mirorix.bean.camear.ModelBean
import java.io.File

/**
 * Both the listener and the activity may be null; every use goes through a safe call, so the
 * downloads still run without a UI.
 */
class ModelDownloadHelper(var listener: OnDownloadFinishedListener?, var activity: BaseActivity?) {


    private val tag = "ModelDownLoadHelper"

    /**
     * A model is downloaded when its stored path is empty, the file at that path is missing, or
     * the stored version differs. Otherwise the listener gets the stored path with no network
     * work, once for each such model.
     */
    fun downloadModels(dataList: List<ModelBean.ModelDataBean>) {
        dataList.forEach {
            val modelCode = it.modelCode
            if (!modelCode.contains("ios")) {
                val path = PrefsHelper.getPref(MyApplication.getInstance(), it.modelCode + "_path", "") as String
                if (path.isEmpty()) {
                    downloadModel(modelCode, it.url, it.version)
                } else {
                    if (File(path).exists()) {
                        //已经下载 判断版本号是否一致
                        val version = PrefsHelper.getPref(MyApplication.getInstance(), it.modelCode + "_version", "")
                        // If the version differs, the old file is deleted before the new download
                        // is started, and the new file goes to the same cache path.
                        if (version != it.version) {
                            if (!path.isNullOrEmpty()) {
                                val file = File(path)
                                if (file.exists()) {
                                    file.delete()
                                }
                            }

                            //和之前的版本号不一致,需要重新下载
                            downloadModel(modelCode, it.url, it.version)
                        } else {
                            activity?.dismissLoading()
                            listener?.onDownloadFinished(path, modelCode)

                        }
                    } else {
                        downloadModel(modelCode, it.url, it.version)
                    }
                }
            }
        }

    }

    fun downloadModel(modelCode: String, url: String, version: String) {
        activity?.showLoadingDialog("加载数据...")

        // The activity's external cache is preferred. The application's cache is used only when no
        // activity was given.
        var externalCacheDir: File?
        if (activity == null) {
            externalCacheDir = MyApplication.getInstance()?.externalCacheDir
        } else {
            externalCacheDir = activity!!.externalCacheDir
        }

        AppExecutors.getInstance().fixedPool.execute {
            // The file is named after the model code with a ".pb" suffix, so model "abc" is
            // written to "<cache>/abc.pb".
            val path = externalCacheDir?.absolutePath + File.separator + modelCode + ".pb"
            FileDownloader.downloadFile(url, path, object : DownloadCallback {
                // The path and version are saved only here, so a failed download leaves the old
                // keys in place and the next downloadModels call tries again. The listener gets
                // the downloader's result string, not the local path.
                override fun onSuccess(result: String) {
                    activity?.dismissLoading()

                    Logger.info(tag, "下载完成taskEnd,realCause=" + result)
                    PrefKeys.saveValue(modelCode + "_path", path)
                    PrefKeys.saveValue(modelCode + "_version", version)

                    activity?.dismissLoading()
                    listener?.onDownloadFinished(result, modelCode)
                }

                // A failure only hides the dialog and logs the reason; the listener is not told.
                override fun onFail(reason: String) {
                    activity?.dismissLoading()
                    Logger.error(tag, "下载出错" + reason)

                }

                override fun onStart() {
                    Logger.info(tag, "开始下载")
                }

                // The loading dialog is shown again on each progress tick.
                override fun onProgress(progress: Int) {
                    Logger.info(tag, "progress,进度:$progress%")
                    activity?.showLoadingDialog("加载数据...")
                }
            })
        }
    }

    interface OnDownloadFinishedListener {
        fun onDownloadFinished(path: String, modelCode: String)
    }

}
