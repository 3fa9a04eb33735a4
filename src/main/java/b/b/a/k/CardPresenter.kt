/*
 * Builds the multipart list from the picture file with outsideNo and platformNo, posts it with the
 * token, and returns the result to the screen through runOnUiThread. Each callback reads v again,
 * so a screen that has been detached in the meantime gets nothing.
 */
package b.b.a.k

import app.net.CameraCallback
import app.net.OcrIdService
import app.net.RetrofitFactory
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.card.CardActivity
import com.garvorix.max_library.card.CardBean
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * Business card screen: sends the saved card picture for reading; the card data, with the
 * picture's path, goes back as JSON.
 */
class CardPresenter : BaseActivityP<CardActivity>() {

    fun uploadImage(imagePath: String) {
        val parts = OcrIdService.parts(File(imagePath), "outsideNo", GarvoRixMax.outsideNo,
            "platformNo", GarvoRixMax.platformNo)
        RetrofitFactory.createService(OcrIdService::class.java).recognizeCard(GarvoRixMax.token, parts)
            .enqueue(object : Callback<CardBean> {
                override fun onResponse(call: Call<CardBean>, response: Response<CardBean>) {
                    val bean = response.body()
                    // A reply counts only when there is a body, success is true and data is
                    // present. Otherwise the server's message is shown, or, when there is no body,
                    // the failure text with the HTTP code, e.g. 500 in its parentheses.
                    if (bean != null && bean.success && bean.data != null) {
                        // The path is set on data before serialising, so the JSON sent back
                        // includes it.
                        bean.data.imgPath = imagePath
                        v?.runOnUiThread { v?.finishWithResult(Gson().toJson(bean.data)) }
                    } else {
                        v?.runOnUiThread { v?.showErrorDialog(bean?.message ?: "识别失败(${response.code()})") }
                    }
                }

                // Network failures and reply-conversion failures both end here; describeError
                // turns the throwable into the dialog text.
                override fun onFailure(call: Call<CardBean>, t: Throwable) {
                    v?.runOnUiThread { v?.showErrorDialog(CameraCallback.describeError(t)) }
                }
            })
    }
}
