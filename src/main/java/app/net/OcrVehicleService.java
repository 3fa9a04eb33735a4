package app.net;

import com.garvorix.max_library.bank_receipt.BankReciptBean;
import com.garvorix.max_library.business_license.BusinessLicenseBean;
import com.garvorix.max_library.car_certificate.CarCertificateBean;
import com.garvorix.max_library.car_vin.VinBean;
import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The OCR library's recognition calls for vehicles and documents, one per product: the SDK token
 * in the header, productCode, outsideNo, platformNo and the image as parts. Replies are
 * {success, error_code, message, outside_no, data}; plate and licences have no bean, so their
 * reply stays a JsonObject.
 */
public interface OcrVehicleService {

    @Multipart
    @POST("gauss/sdk/ocr/license_plate_ocr_sdk.json")
    Call<JsonObject> recognizePlate(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    @Multipart
    @POST("gauss/sdk/ocr/vin_code_ocr_sdk.json")
    Call<VinBean> recognizeVin(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    //行驶证, type face/back
    @Multipart
    @POST("gauss/sdk/ocr/vehicle_ocr_sdk.json")
    Call<JsonObject> recognizeVehicleLicense(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    //驾驶证, Base64 image and side 0/1
    @Multipart
    @POST("gauss/sdk/ocr/driving_license_ocr_sdk.json")
    Call<JsonObject> recognizeDriverLicense(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    @Multipart
    @POST("gauss/sdk/ocr/vehicle_certificate_ocr_sdk.json")
    Call<CarCertificateBean> recognizeCertificate(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    @Multipart
    @POST("gauss/sdk/ocr/business_license_ocr_sdk.json")
    Call<BusinessLicenseBean> recognizeBusinessLicense(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    @Multipart
    @POST("gauss/sdk/ocr/bank_receipt_ocr_sdk.json")
    Call<BankReciptBean> recognizeBankReceipt(@Header("token") String token, @Part List<MultipartBody.Part> parts);
}
