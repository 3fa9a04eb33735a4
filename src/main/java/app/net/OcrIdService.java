/*
 * A Retrofit interface for the identity OCR endpoints, paired with a static parts helper that
 * builds the list the multipart methods take. A caller passes parts an image and alternating field
 * names and values, then hands the list and the token to one call; Retrofit sends each list
 * element as its own part. requestH5Session is the one form-encoded post, with named fields
 * instead of parts.
 */
package app.net;

import com.garvorix.max_library.bank_card.BankCardBean;
import com.garvorix.max_library.card.CardBean;
import com.garvorix.max_library.idcard.IdCardResultBean;
import com.mirorix.bean.camear.BaseCameraBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The OCR library's identity calls (ID card, bank card, business card, vehicle registration
 * certificate, liveness, identity check, H5 verify session). Each carries the SDK token header;
 * images go up as the multipart "image" part.
 */
public interface OcrIdService {

    @Multipart
    @POST("gauss/sdk/ocr/idcard.json")
    Call<IdCardResultBean> recognizeIdCard(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    @Multipart
    @POST("gauss/sdk/ocr/bankcard.json")
    Call<BankCardBean> recognizeBankCard(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    @Multipart
    @POST("gauss/sdk/ocr/card.json")
    Call<CardBean> recognizeCard(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    @Multipart
    @POST("gauss/sdk/ocr/vrc.json")
    Call<BaseCameraBean<sdk.core.app.presenter.Data>> recognizeVrc(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    /** Liveness pass with its charge; the raw reply {success, message, ...}. */
    @Multipart
    @POST("gauss/sdk/live/check.json")
    Call<ResponseBody> checkLiveness(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    @Multipart
    @POST("gauss/sdk/live/verify.json")
    Call<BaseCameraBean<Map<String, Object>>> verifyIdentity(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    @FormUrlEncoded
    @POST("gauss/sdk/verify/h5_session.json")
    Call<BaseCameraBean<String>> requestH5Session(@Header("token") String token,
            @Field("name") String name, @Field("idNo") String idNo, @Field("mobile") String mobile,
            @Field("timeStamp") String timeStamp, @Field("sign") String sign,
            @Field("source") String source, @Field("callback") String callback);

    /** The "image" part (a JPEG file or bytes) followed by name/value pairs as form parts. */
    static List<MultipartBody.Part> parts(Object image, String... nameValues) {
        List<MultipartBody.Part> parts = new ArrayList<>();
        // Both image branches label the upload image/jpeg, whatever bytes the file or array
        // actually holds.
        MediaType jpeg = MediaType.parse("image/jpeg");
        // Any other image value, null included, adds no image part, but the name/value parts are
        // still built.
        if (image instanceof File) {
            File f = (File) image;
            parts.add(MultipartBody.Part.createFormData("image", f.getName(), RequestBody.create(jpeg, f)));
        } else if (image instanceof byte[]) {
            // Raw bytes carry no file name, so the fixed name image.jpg is sent.
            parts.add(MultipartBody.Part.createFormData("image", "image.jpg", RequestBody.create(jpeg, (byte[]) image)));
        }
        // Walks the strings in pairs, with i as a name and i+1 as its value; an odd count drops
        // the last name, e.g. three strings give one part.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            // A null value is sent as an empty string rather than skipped, so the field is always
            // present.
            parts.add(MultipartBody.Part.createFormData(nameValues[i], nameValues[i + 1] == null ? "" : nameValues[i + 1]));
        }
        return parts;
    }
}
