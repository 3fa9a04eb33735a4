package app.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.garvorix.max_library.base.GarvoRixMax
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.google.gson.JsonObject
import java.io.File

/**
 * Shared by the OCR library's vehicle and document presenters (OcrVehicleService): the parts of a
 * recognition and the model list of a product.
 */
object OcrVehicleCalls {

    @JvmStatic
    fun service(): OcrVehicleService = RetrofitFactory.createService(OcrVehicleService::class.java)

    /** productCode, the facade's outsideNo and platformNo, the given fields, then the image part (if any). */
    @JvmStatic
    fun parts(productCode: String, image: MultipartBody.Part?, vararg fields: Pair<String, String>): List<MultipartBody.Part> {
        val parts = arrayListOf(
            MultipartBody.Part.createFormData("productCode", productCode),
            MultipartBody.Part.createFormData("outsideNo", GarvoRixMax.outsideNo),
            MultipartBody.Part.createFormData("platformNo", GarvoRixMax.platformNo)
        )
        fields.forEach { parts.add(MultipartBody.Part.createFormData(it.first, it.second)) }
        image?.let { parts.add(it) }
        return parts
    }

    @JvmStatic
    fun image(name: String, body: RequestBody): MultipartBody.Part = MultipartBody.Part.createFormData("image", name, body)

    @JvmStatic
    fun image(file: File): MultipartBody.Part = image(file.name, RequestBody.create(MediaType.parse("image/jpeg"), file))

    /**
     * A recognition call's callback, run on the main thread (the screens' methods touch views):
     * onBody gets the parsed reply; no body (or an HTTP error) and network failures go to onError,
     * worded as CameraCallback does. A cancelled call reports nothing.
     */
    @JvmStatic
    fun <T> callback(context: Context, onBody: (T) -> Unit, onError: (code: String, msg: String) -> Unit): Callback<T> =
        object : Callback<T> {
            private val main = Handler(Looper.getMainLooper())

            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                main.post { if (body == null) onError(response.code().toString(), "数据为空") else onBody(body) }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                if (call.isCanceled) return
                val msg = if (NetworkUtils.isNetworkAvailable(context)) CameraCallback.describeError(t) else "暂无网络"
                main.post { onError(CameraCallback.getErrorCode(t), msg) }
            }
        }

    /** The data object of a {success, error_code, message, data} reply, or null when it failed. */
    @JvmStatic
    fun data(reply: JsonObject): JsonObject? =
        if (reply.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean == true && reply.get("data")?.isJsonObject == true)
            reply.getAsJsonObject("data") else null

    @JvmStatic
    fun text(reply: JsonObject, key: String): String = reply.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
}
