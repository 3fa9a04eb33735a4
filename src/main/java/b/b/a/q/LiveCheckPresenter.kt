/*
 * Three independent flows, each started by the screen. prepare downloads the product's models and
 * signals once the two named ones arrive. checkLiveness posts a JPEG of the frame and hands the
 * raw JSON reply to the screen. verifyIdentity posts the frame with an ID number and name and
 * reports success or a numeric error. Every callback reads v again, which may be null by then.
 */
package b.b.a.q

import android.graphics.Bitmap
import app.image.SdkModelLoader
import app.net.CameraCallback
import app.net.OcrIdService
import app.net.RetrofitFactory
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.livecheck.LiveCheckActivity
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.ByteArrayOutputStream

/**
 * Liveness screen: fetches the face and keypoint models (detection starts once both are on disk),
 * then either charges a liveness pass or checks the face against a name and ID number.
 */
class LiveCheckPresenter : BaseActivityP<LiveCheckActivity>() {
    fun prepare(productCode: String) {
        // These are the model codes still awaited; any other code a download reports leaves the
        // set unchanged.
        val waiting = mutableSetOf("face_detect", "face_keypoint")
        // No onError is passed, so if the model list fails, the loader's default ignores it and
        // detection stays off.
        SdkModelLoader.load(v, GarvoRixMax.token, productCode, { _, code ->
            // Detection starts once both models the screen opens are on disk.
            val ready = synchronized(waiting) { waiting.remove(code) && waiting.isEmpty() }
            // A repeated code fails remove, so enableDetection runs at most once per prepare, on
            // the report that empties the set.
            if (ready) {
                v?.runOnUiThread { v?.enableDetection() }
            }
        })
    }

    fun checkLiveness(image: Bitmap) {
        // The fields follow the JPEG bytes as alternating names and values; the product code is
        // fixed for this call.
        val parts = OcrIdService.parts(jpeg(image), "productCode", "live_detection_sdk",
            "platformNo", GarvoRixMax.platformNo, "outsideNo", GarvoRixMax.outsideNo)
        RetrofitFactory.createService(OcrIdService::class.java).checkLiveness(GarvoRixMax.token, parts)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // string() consumes the body, so it is read once here and only the text goes
                    // into the posted block.
                    val json = response.body()?.string()
                    v?.runOnUiThread {
                        if (json != null) {
                            v?.handleLivenessResult(image, json)
                        } else {
                            // No body (an HTTP error) stops the spinner and reports a deduction
                            // failure with the status code.
                            v?.stopLoading()
                            v?.onDeductionError("扣费失败(${response.code()})")
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    v?.stopLoading()
                    v?.runOnUiThread { v?.onDeductionError(CameraCallback.describeError(t)) }
                }
            })
    }

    fun verifyIdentity(image: Bitmap, idNo: String, name: String) {
        val parts = OcrIdService.parts(jpeg(image), "idNo", idNo, "name", name,
            "platformNo", GarvoRixMax.platformNo, "outsideNo", GarvoRixMax.outsideNo)
        RetrofitFactory.createService(OcrIdService::class.java).verifyIdentity(GarvoRixMax.token, parts)
            .enqueue(object : CameraCallback<Map<String, Any>>(v) {
                // The loading indicator is stopped in onStart instead of in each outcome.
                override fun onStart() {
                    v?.stopLoading()
                }

                override fun onSuccess(data: Map<String, Any>, msg: String?) {
                    v?.runOnUiThread { v?.onIdVerifySuccess(image) }
                }

                override fun onError(errorCode: String?, msg: String?) {
                    // An error code that is null or not numeric becomes -1, e.g. "1003" gives 1003
                    // and "E01" gives -1; a null message becomes empty.
                    v?.runOnUiThread { v?.onVerifyError(errorCode?.toIntOrNull() ?: -1, msg ?: "") }
                }
            })
    }

    /**
     * Compressed in memory at JPEG quality 90; OcrIdService.parts sends these bytes under the name
     * image.jpg.
     */
    private fun jpeg(image: Bitmap) =
        ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}
