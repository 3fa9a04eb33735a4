/*
 * Runs ReceiptSacnBXActivity's two network tasks: recognizing an uploaded receipt image and
 * fetching the recognition models it loads. uploadImage shows a loading dialog, posts the image
 * with the user's outsideNo and platformNo as multipart parts, and reports through
 * activity.onRecognitionResult. It uses code 201 for server errors, purchase offers and replies
 * not marked successful. loadInvoiceModels needs a non-empty user token, asks the server for the
 * models under a given id, and passes each finished download path to activity.loadModel. Both
 * requests run asynchronously, so results reach the activity only through the callbacks.
 */
package app.receipt.presenter

import android.text.TextUtils
import app.provider.ConverterProvider
import app.image.ModelDownloadHelper
import app.net.BaseResponseCallback
import app.net.CameraApiService
import app.net.CameraCallback
import app.net.RetrofitFactory
import app.util.Logger
import app.util.ToastUtils
import com.mirorix.MainActivity
import com.mirorix.bean.camear.ModelBean
import com.mirorix.bean.camear.camearNumberBean.InvoiceContentBean2
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2
import com.mirorix.camera.ReceiptSacnBXActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

class ReceiptScanBXPresenter(ac: ReceiptSacnBXActivity) {
    /**
     * Log tag for the model-loading messages; the upload path logs under its own labels.
     */
    val tag = "PReceiptSacnActivity"
    val activity: ReceiptSacnBXActivity = ac

    /**
     * 上传发票图片
     *
     * @param image 发票图片路径
     */
    fun uploadImage(image: String) {
        activity.showLoadingDialog()
        // Holds the image path so it reaches the activity with every result the callbacks report.
        val result = InvoiceResultBean2().apply {
            imgPath = image
        }
        val file = File(image)
        val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val filePart = MultipartBody.Part.createFormData("imagePath", file.name, requestBody)
        // Unlike the capture flow, no reimbursement id is sent here.
        val multipartBodyList = arrayListOf(
            MultipartBody.Part.createFormData("outsideNo", MainActivity.getUserInfo().outsideNo),
            MultipartBody.Part.createFormData("platformNo", MainActivity.getUserInfo().platformNo),
            filePart
        )
        RetrofitFactory.createService(CameraApiService::class.java).identifyInvoice(multipartBodyList)
            .enqueue(object : BaseResponseCallback<InvoiceContentBean2>(activity) {
                override fun onSuccess(bean: InvoiceContentBean2?, msg: String?) {
                    result.contentBean = bean
                    checkRecognizeResult(result)
                }

                // A failed call gets code 201 and the server message, so the screen, which waits
                // for a reply to every upload, still completes (as ReceiptCapturePresenter does).
                override fun showToast(errorCode: String?, message: String?) {
                    Logger.error("发票识别接口出错了", message)
                    result.errorMesager = message
                    result.code = 201
                    activity.onRecognitionResult(result)
                }

                // 415/425 offer the purchase dialog; the upload still ends in a (failed) result,
                // which the screen waits for.
                override fun onPurchaseOffered(errorCode: String?, message: String?) = showToast(errorCode, message)

                override fun onStart() {
                    activity.dismissLoading()
                }

            })

    }

    fun loadInvoiceModels(modelId: String) {
        // An empty or null token stops the request before any dialog is shown, and the user only
        // sees a toast.
        if (!TextUtils.isEmpty(MainActivity.getUserInfo().token)) {
            activity.showLoadingDialog()
            // This request builds its Retrofit with the converter from ConverterProvider, not
            // through RetrofitFactory.createService as the upload does.
            RetrofitFactory.getRetrofit(ConverterProvider.provide())
                .create(CameraApiService::class.java)
                .getProductModels(MainActivity.getUserInfo().token, modelId)
                .enqueue(object : CameraCallback<List<ModelBean.ModelDataBean>>(activity) {
                    override fun onStart() {
                        activity.dismissLoading()
                    }

                    override fun onSuccess(beans: List<ModelBean.ModelDataBean>?, msg: String?) {
                        Logger.error(tag, "获取发票模型成功 $beans")
                        // A null list ends the call with only the dialog dismissal from onStart.
                        if (beans != null) {
                            ModelDownloadHelper(object : ModelDownloadHelper.OnDownloadFinishedListener {
                                // Each reported path is handed to the activity to load the model
                                // from.
                                override fun onDownloadFinished(path: String, modelCode: String) {
                                    Logger.error(tag, "发票模型下载成功 path=$path code=$modelCode")
                                    activity.dismissLoading()
                                    activity.loadModel(path)
                                }

                            }, activity).downloadModels(beans)
                        }
                    }

                    // Failures are only logged; the user gets no message from this override.
                    override fun onError(errorCode: String?, message: String?) {
                        Logger.error(tag, "获取发票模型失败 $errorCode$message")
                    }
                })
        } else {
            ToastUtils.showToast("token不能为空")
        }
    }

    /**
     * 验证发票识别结果
     *
     * @param bean 发票信息
     */
    private fun checkRecognizeResult(bean: InvoiceResultBean2) {
        Logger.error("第一步识别接口", bean.toString())
        val invoiceBean = bean.contentBean
        // For example, a reply with success false keeps its image path but gets code 201 and a
        // fixed parse-failure message.
        if (!invoiceBean.success) {
            bean.errorMesager = "图片解析失败"
            bean.code = 201
            activity.onRecognitionResult(bean)
        } else {
            //成功
            activity.dismissLoading()
            activity.onRecognitionResult(bean)
        }
    }


}
