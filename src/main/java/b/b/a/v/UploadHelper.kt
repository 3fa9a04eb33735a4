package b.b.a.v

import app.net.HttpClientFactory
import app.net.RetrofitFactory
import com.garvorix.max_library.base.GarvoRixMax
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Uploads a frame the on-device model was unsure about, as a training sample of the given kind
 * ("living", "carOcr", "idCard", "plate", "vin", "carDriving"); done(true) once the server took it.
 */
object UploadHelper {
    fun upload(file: File, type: String, done: (Boolean) -> Unit) {
        if (!file.isFile) {
            done(false)
            return
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, RequestBody.create(MediaType.parse("image/jpeg"), file))
            .addFormDataPart("type", type)
            .addFormDataPart("platformNo", GarvoRixMax.platformNo)
            .build()
        val request = Request.Builder().url(RetrofitFactory.getBaseUrl() + "gauss/sdk/upload_sample.json")
            .header("token", GarvoRixMax.token).post(body).build()
        HttpClientFactory.getHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                done(false)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { done(it.isSuccessful) }
            }
        })
    }
}
