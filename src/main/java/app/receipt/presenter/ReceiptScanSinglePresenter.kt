/*
 * Uploads one receipt image for recognition on behalf of ReceiptSacnSingleActivity. uploadImage
 * shows a loading dialog and posts the image with the user's outsideNo and platformNo as multipart
 * parts. A reply reaching checkRecognizeResult goes to activity.onInvoiceResult, unchanged when
 * marked successful, or with code 201 and a fixed message when not. A server error is shown by the
 * base callback and then closes the activity instead of producing a result.
 */
package app.receipt.presenter

import app.net.BaseResponseCallback
import app.net.CameraApiService
import app.net.RetrofitFactory
import app.util.Logger
import com.mirorix.MainActivity
import com.mirorix.bean.camear.camearNumberBean.InvoiceContentBean2
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2
import com.mirorix.camera.ReceiptSacnSingleActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

class ReceiptScanSinglePresenter(ac: ReceiptSacnSingleActivity) {
    val activity: ReceiptSacnSingleActivity = ac

    /**
     * 上传发票图片
     *
     * @param image 发票图片路径
     */
    fun uploadImage(image: String) {
        activity.showLoadingDialog()
        // Carries the image path into the result passed to the activity.
        val result = InvoiceResultBean2().apply {
            imgPath = image
        }
        val file = File(image)
        // The file is sent whole as the imagePath part, named after the file on disk.
        val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val filePart = MultipartBody.Part.createFormData("imagePath", file.name, requestBody)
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

                // A failed call is shown and the screen closes: its preview was stopped for the
                // upload, so it would otherwise stay on a still frame.
                override fun showToast(errorCode: String?, message: String?) {
                    super.showToast(errorCode, message)
                    activity.finish()
                }

                // Dismisses the dialog shown at the start of uploadImage.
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
        // For example, success false yields code 201 with a fixed parse-failure message, which is
        // still delivered to the activity.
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
