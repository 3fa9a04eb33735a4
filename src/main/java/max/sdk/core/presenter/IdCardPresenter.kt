/*
 * Both network outcomes end in handleResult with the original bitmap and side type, so the screen
 * handles success and failure in one place. A missing body or a transport failure becomes a failed
 * IdCardResultBean built by failure. As a result, handleResult is never passed a null result.
 */
package max.sdk.core.presenter

import android.graphics.Bitmap
import app.image.SdkModelLoader
import app.net.CameraCallback
import app.net.OcrIdService
import app.net.RetrofitFactory
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.idcard.DataBean
import com.garvorix.max_library.idcard.IdCardActivity
import com.garvorix.max_library.idcard.IdCardResultBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.ByteArrayOutputStream

/**
 * ID card screen: fetches the card model for a product code, and sends each side's picture
 * ("0" front, "1" back) for reading; every outcome goes to handleResult.
 */
class IdCardPresenter : BaseActivityP<IdCardActivity>() {
    fun requestSdkConfig(productCode: String) {
        // The loader gets the possibly null view. Its callback reads v again and hands the model
        // path and code to loadModel.
        SdkModelLoader.load(v, GarvoRixMax.token, productCode, { path, code -> v?.loadModel(path, code) })
    }

    fun uploadIdCard(bitmap: Bitmap, type: String) {
        // Encodes the bitmap as JPEG at quality 90 in memory; no file is written.
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val parts = OcrIdService.parts(jpeg, "type", type, "outsideNo", GarvoRixMax.outsideNo,
            "platformNo", GarvoRixMax.platformNo)
        RetrofitFactory.createService(OcrIdService::class.java).recognizeIdCard(GarvoRixMax.token, parts)
            .enqueue(object : Callback<IdCardResultBean> {
                override fun onResponse(call: Call<IdCardResultBean>, response: Response<IdCardResultBean>) {
                    val body = response.body()
                    // A non-2xx reply has a null body, so failure gets a message with the status
                    // code, e.g. (404).
                    v?.runOnUiThread { v?.handleResult(bitmap, body ?: failure("识别失败(${response.code()})"), type) }
                }

                override fun onFailure(call: Call<IdCardResultBean>, t: Throwable) {
                    v?.runOnUiThread { v?.handleResult(bitmap, failure(CameraCallback.describeError(t)), type) }
                }
            })
    }

    /**
     * The result has success false and an empty DataBean, with msg filling the last two
     * constructor arguments.
     */
    private fun failure(msg: String) = IdCardResultBean(false, DataBean(), "", msg, msg)
}
