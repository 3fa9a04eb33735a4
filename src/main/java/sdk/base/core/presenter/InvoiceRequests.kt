package sdk.base.core.presenter

import android.os.Handler
import android.os.Looper
import app.image.SdkModelLoader
import app.net.HttpClientFactory
import app.net.RetrofitFactory
import com.garvorix.max_library.base.GarvoRixMax
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mirorix.bean.ReceiptBXResultBean
import com.mirorix.bean.camear.camearNumberBean.InvoiceContentBean2
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * The server calls of the library's invoice scans: the model list and files (gauss/sdk/getModel.json
 * with the SDK token), invoice identification (app/verify/invoice_identify.json, multipart like the
 * app's scan presenters, with the SDK's outsideNo and platformNo) and the invoice check
 * (gauss/sdk/invoice_check.json). Results are delivered on the main thread.
 */
object InvoiceRequests {
    private val main = Handler(Looper.getMainLooper())
    private val gson = Gson()

    /** Downloads the product's Android models (SdkModelLoader) and reports each file's path on the main thread. */
    fun loadModels(productCode: String, done: (path: String) -> Unit) =
        SdkModelLoader.load(GarvoRixMax.app, GarvoRixMax.token, productCode, { path, _ -> main.post { done(path) } })

    /**
     * Identifies the invoice in the image; done gets the reply's data when it was recognised, else
     * null and the reason. token and deviceId (the login of the host, when it passes them) go as the
     * request headers; without them the app's own login is sent.
     */
    fun identify(imagePath: String, token: String?, deviceId: String?, reimbursementId: String?,
                 done: (content: InvoiceContentBean2?, message: String) -> Unit) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("imagePath", File(imagePath).name,
                RequestBody.create(MediaType.parse("multipart/form-data"), File(imagePath)))
            .addFormDataPart("outsideNo", GarvoRixMax.outsideNo)
            .addFormDataPart("platformNo", GarvoRixMax.platformNo)
        if (!reimbursementId.isNullOrEmpty()) {
            body.addFormDataPart("reimbursementId", reimbursementId)
        }
        val request = Request.Builder().url(RetrofitFactory.getBaseUrl() + "app/verify/invoice_identify.json")
            .post(body.build())
        if (!token.isNullOrEmpty()) request.header("token", token)
        if (!deviceId.isNullOrEmpty()) request.header("device_id", deviceId)
        post(request.build()) { reply, message ->
            val data = reply?.getAsJsonObject("data")
            val content = if (data == null) null else gson.fromJson(data, InvoiceContentBean2::class.java)
            when {
                reply == null -> done(null, message)
                reply.get("code")?.asString != "200" -> done(null, reply.get("message")?.asString ?: "识别失败")
                content == null || !content.success -> done(null, content?.message ?: "图片解析失败")
                else -> done(content, content.message ?: "")
            }
        }
    }

    /** The OCR result inside a reply's res: {"result":[{type, details}]}. */
    fun ocrResult(content: InvoiceContentBean2): String =
        JsonParser.parseString(content.res).asJsonObject.getAsJsonObject("data").toString()

    /**
     * The reimbursement scans' per-image result: a ReceiptBXResultBean JSON, code 200 with the
     * recognised invoice or 201 with the reason.
     */
    fun identifyAsResult(imagePath: String, token: String?, deviceId: String?, reimbursementId: String?,
                         done: (result: String) -> Unit) {
        identify(imagePath, token, deviceId, reimbursementId) { content, message ->
            val bean = if (content == null) ReceiptBXResultBean().apply {
                code = 201
                errorMesager = message
            } else gson.fromJson(ocrResult(content), ReceiptBXResultBean::class.java).apply {
                code = 200
                upLoadId = content.actionId
            }
            bean.imgPath = imagePath
            done(gson.toJson(bean))
        }
    }

    /** Checks an invoice's fields with the tax data; done gets the check's state text, or null and why. */
    fun check(type: String, number: String, code: String, checkCode: String, amount: String, date: String,
              done: (state: String?, message: String) -> Unit) {
        val form = FormBody.Builder().add("type", type).add("number", number).add("code", code)
            .add("check_code", checkCode).add("amount", amount).add("date", date)
            .add("outsideNo", GarvoRixMax.outsideNo).add("platformNo", GarvoRixMax.platformNo).build()
        val request = Request.Builder().url(RetrofitFactory.getBaseUrl() + "gauss/sdk/invoice_check.json")
            .header("token", GarvoRixMax.token).post(form).build()
        post(request) { reply, message ->
            if (reply != null && reply.get("code")?.asString == "200") {
                done(reply.get("data")?.asString ?: "", "")
            } else {
                done(null, reply?.get("message")?.asString ?: message)
            }
        }
    }

    private fun post(request: Request, done: (reply: JsonObject?, message: String) -> Unit) {
        HttpClientFactory.getHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { done(null, "网络异常") }
            }

            override fun onResponse(call: Call, response: Response) {
                val reply = response.use {
                    try {
                        JsonParser.parseString(it.body()?.string() ?: "").asJsonObject
                    } catch (e: Exception) {
                        null
                    }
                }
                main.post { done(reply, "服务器异常") }
            }
        })
    }
}
