/*
 * Builds a multipart body from the image file plus the outsideNo and platformNo pairs and sends it
 * with the SDK token. Each callback reads v again and posts to the UI thread, so nothing is shown
 * once the view detaches.
 */
package max.sdk.core.presenter

import app.net.CameraCallback
import app.net.OcrIdService
import app.net.RetrofitFactory
import com.garvorix.max_library.bank_card.BankCardActivity
import com.garvorix.max_library.bank_card.BankCardBean
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * Bank card screen: sends the saved card picture for reading; the card data, with the picture's
 * path, goes back as JSON.
 */
class BankCardPresenter : BaseActivityP<BankCardActivity>() {

    fun recognizeImage(imagePath: String) {
        val parts = OcrIdService.parts(File(imagePath), "outsideNo", GarvoRixMax.outsideNo,
            "platformNo", GarvoRixMax.platformNo)
        RetrofitFactory.createService(OcrIdService::class.java).recognizeBankCard(GarvoRixMax.token, parts)
            .enqueue(object : Callback<BankCardBean> {
                override fun onResponse(call: Call<BankCardBean>, response: Response<BankCardBean>) {
                    val bean = response.body()
                    // A non-2xx reply has a null body, and then the dialog shows the fallback text
                    // with the HTTP status in parentheses, e.g. (500).
                    if (bean != null && bean.success && bean.data != null) {
                        // Sets imgPath on the parsed bean so the returned JSON carries the local
                        // path.
                        bean.data.imgPath = imagePath
                        v?.runOnUiThread { v?.returnResult(Gson().toJson(bean.data)) }
                    } else {
                        v?.runOnUiThread { v?.showErrorDialog(bean?.message ?: "识别失败(${response.code()})") }
                    }
                }

                override fun onFailure(call: Call<BankCardBean>, t: Throwable) {
                    // This runs only when no reply arrived at all; the text comes from
                    // CameraCallback.describeError.
                    v?.runOnUiThread { v?.showErrorDialog(CameraCallback.describeError(t)) }
                }
            })
    }
}
