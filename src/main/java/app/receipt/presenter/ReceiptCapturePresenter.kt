/*
 * Uploads one receipt image for recognition and hands the outcome back to ReceiptCaptureActivity.
 * uploadReceipt shows a loading dialog, sends the image with the user's outsideNo, platformNo and
 * the current reimbursement id as multipart parts, and enqueues the request. The overridden reply
 * paths all fill the same InvoiceResultBean2, which already holds the image path, and end in
 * activity.onInvoiceResult. A server error or purchase offer gives code 201 with the server
 * message. A reply that reaches checkRecognizeResult is passed on unchanged when marked
 * successful, or with code 201 and a fixed message when not.
 */
package app.receipt.presenter

import app.net.BaseResponseCallback
import app.net.CameraApiService
import app.net.RetrofitFactory
import app.util.Logger
import com.mirorix.MainActivity
import com.mirorix.bean.camear.camearNumberBean.InvoiceContentBean2
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2
import com.mirorix.camera.ReceiptCaptureActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

class ReceiptCapturePresenter(ac: ReceiptCaptureActivity) {
    val activity: ReceiptCaptureActivity = ac

    /**
     * 上传发票图片
     *
     * @param image 发票图片路径
     */
    fun uploadReceipt(image: String) {
        activity.showLoadingDialog()
        // Created before the call so the image path travels with whatever result the callbacks
        // report.
        val result = InvoiceResultBean2().apply {
            imgPath = image
        }
        val file = File(image)
        // The whole file becomes the body of the imagePath part, named after the file.
        val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val filePart = MultipartBody.Part.createFormData("imagePath", file.name, requestBody)
        val multipartBodyList = arrayListOf(
            MultipartBody.Part.createFormData("outsideNo", MainActivity.getUserInfo().outsideNo),
            MultipartBody.Part.createFormData("platformNo", MainActivity.getUserInfo().platformNo),
            //报销单id
            MultipartBody.Part.createFormData("reimbursementId", MainActivity.getReimbursementId()),
            //表单对象
            filePart
        )
        RetrofitFactory.createService(CameraApiService::class.java).identifyInvoice(multipartBodyList)
            .enqueue(object : BaseResponseCallback<InvoiceContentBean2>(activity) {
                override fun onSuccess(data: InvoiceContentBean2, msg: String?) {
                    Logger.error("发票识别接口成功了", data.toString())
                    result.contentBean = data
                    checkRecognizeResult(result)
                }

                override fun showToast(errorCode: String?, message: String?) {
                    Logger.error("发票识别接口出错了", message)
                    result.errorMesager = message
                    result.code = 201
                    activity.onInvoiceResult(result)
                }

                // 415/425 offer the purchase dialog; the upload still ends in a (failed) result,
                // which the screen waits for.
                override fun onPurchaseOffered(errorCode: String?, message: String?) = showToast(errorCode, message)

                // Dismisses the dialog shown at the start of uploadReceipt.
                override fun onStart() {
                    activity.dismissLoading()
                }
            })
    }

    /**
     * 验证发票识别结果
     *
     * @param bean 发票信息
     */
    private fun checkRecognizeResult(bean: InvoiceResultBean2) {
        Logger.error("第一步识别接口", bean.toString())
        val invoiceBean = bean.contentBean
        // For example, a reply with success false is still returned, but with code 201 and a fixed
        // parse-failure message.
        if (!invoiceBean.success) {
            bean.errorMesager = "图片解析失败"
            bean.code = 201
            activity.onInvoiceResult(bean)
        } else {
            //成功
            activity.dismissLoading()
            activity.onInvoiceResult(bean)
        }
    }

}
