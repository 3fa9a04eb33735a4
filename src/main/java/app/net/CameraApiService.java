/*
 * Declares two Retrofit POST endpoints. The first is a form call that fetches model data for a
 * product code using a caller-supplied token, parsed into BaseCameraBean. The second is a
 * multipart upload that identifies an invoice, parsed into BaseResponseModel, so the two results
 * need CameraCallback and BaseResponseCallback respectively.
 */
package app.net;

import com.mirorix.bean.camear.BaseCameraBean;
import com.mirorix.bean.camear.ModelBean;
import com.mirorix.bean.camear.camearNumberBean.InvoiceContentBean2;
import com.mirorix.net.BaseResponseModel;

import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface CameraApiService {

    //根据产品码获取模型
    @POST("gauss/sdk/getModel.json")
    @FormUrlEncoded
    Call<BaseCameraBean<List<ModelBean.ModelDataBean>>> getProductModels(
            @Header("token") String token,
            @Field("productCode") String productCode
    );

    //发票识别
    @Multipart
    @POST("app/verify/invoice_identify.json")
    Call<BaseResponseModel<InvoiceContentBean2>> identifyInvoice(
            @Part List<MultipartBody.Part> part
    );

}
