/*
 * Declares the app server's endpoints as a Retrofit interface. Every method is a POST to a path
 * relative to the Retrofit base URL and returns an unexecuted Call whose body is parsed into
 * BaseResponseModel with the declared data type. Form-encoded methods send single @Field values or
 * a whole @FieldMap, and multipart methods send prebuilt MultipartBody parts. Methods that take
 * device_id and token parameters set those headers themselves; for the rest, the auth interceptor
 * in HttpClientFactory fills them in from PrefKeys. Results are normally handed to a
 * BaseResponseCallback, which unwraps the code and data.
 */
package app.net;

import com.mirorix.bean.CompanyOCRBean;
import com.mirorix.bean.Export1FragmentBean;
import com.mirorix.bean.Export2FragmentBean;
import com.mirorix.bean.InvoiceStateBean;
import com.mirorix.bean.ItemAVTBean;
import com.mirorix.bean.ItemBXBean;
import com.mirorix.bean.OrderListBean;
import com.mirorix.bean.PayItemBean;
import com.mirorix.bean.PayOrderDetails;
import com.mirorix.bean.ReceipleBXDetailsBean;
import com.mirorix.bean.ReceipleBXRepeatDetailsBean;
import com.mirorix.bean.ReceiptCheckRepeatBean;
import com.mirorix.bean.ReceiptDetialsBean;
import com.mirorix.bean.SDKBean;
import com.mirorix.bean.UserDetailsBean;
import com.mirorix.bean.VipInfoBean;
import com.mirorix.net.BaseResponseModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {

    //获取OCR请求参数
    @POST("app/verify/get_ocr_request_param.json")
    Call<BaseResponseModel<SDKBean>> getOcrRequestParams();

    //营业执照识别
    @Multipart
    @POST("app/company/business_license_orc.json")
    Call<BaseResponseModel<CompanyOCRBean>> recognizeBusinessLicense(
            @Part MultipartBody.Part part);

    //根据 actionRecordId获取 发票验证状态
    @POST("app/verify/invoice_verify_by_actionRecordId_v2.json")
    @FormUrlEncoded
    Call<BaseResponseModel<InvoiceStateBean>> verifyInvoiceByActionRecord(
            @Field("actionRecordId") String id
    );

    //获取用户次数
    @POST("app/user/get_times.json")
    Call<BaseResponseModel<Integer>> getTimes(@Header("device_id") String devicId,
                                              @Header("token") String token
    );

    //查询识别编号的相关内容
    @POST("app/actionRecord/details.json")
    @FormUrlEncoded
    Call<BaseResponseModel<ReceiptDetialsBean>> getActionRecordDetails(
            @Header("device_id") String devicId,
            @Header("token") String token,
            @Field("id") String id
    );

    //提交识别意见
    @POST("app/actionRecord/feed_back.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> submitActionRecordFeedback(
            @Header("device_id") String devicId,
            @Header("token") String token,
            @Field("id") String id,
            @Field("remark") String remark
    );

    //商务合作相关接口
    @POST("app/user/business_cooperation.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> submitBusinessCooperation(
            @Header("device_id") String devicId,
            @Header("token") String token,
            @FieldMap Map<String,String> map
    );

    //登录
    @POST("app/login/login_in_app.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> loginInApp(
            @Header("device_id") String  devicId,
            @FieldMap Map<String,String> map
    );

    //公司认证
    @Multipart
    @POST("app/company/verify.json")
    Call<BaseResponseModel<String>> verifyCompany(
            @Part List<MultipartBody.Part> part
    );
    //查重
    @POST("app/reimbursement/duplicate_details.json")
    @FormUrlEncoded
    Call<BaseResponseModel<ReceipleBXRepeatDetailsBean>> getDuplicateReimbursementDetails(
            @FieldMap Map<String,String> map
    );

    //获取用户会员信息
    @POST("app/vip/get_user_vip_info.json")
    Call<BaseResponseModel<VipInfoBean>> getUserVipInfo(
    );

    //确认报销
    @FormUrlEncoded
    @POST("app/reimbursement/confirm_reimbursement.json")
    Call<BaseResponseModel<String>> confirmReimbursement(
            @Field("reimbursementId") String reimbursementId
    );

    //获取 验证码  get_verify_code
    @POST("app/login/get_verify_code.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> getVerifyCode(
            @Field("userName") String userName,
            @Header("device_id") String devicId
    );

    //获取支付价格
    @POST("app/order/get_price.json")
    @FormUrlEncoded
    Call<BaseResponseModel<ArrayList<PayItemBean>>> getOrderPrice(
            @Header("device_id") String  devicId,
            @Header("token") String  token,
            @Field("platForm") String platForm
    );

    //编辑用户信息
    @POST("app/user/edit.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> editUser(
            @Header("device_id") String  devicId,
            @Header("token") String  token,
            @FieldMap Map<String,String> map
    );

    //报销列表
    @POST("app/reimbursement/list.json")
    @FormUrlEncoded
    Call<BaseResponseModel<ItemBXBean>> getReimbursementList(
            @FieldMap Map<String,String> map
    );

    //会员价格
    @POST("app/vip/get_vip_price.json")
    @FormUrlEncoded
    Call<BaseResponseModel<ArrayList<PayItemBean>>> getVipPrice(
            @Field("platForm") String platForm
    );

    //获取用户信息
    @POST("app/user/details.json")
    Call<BaseResponseModel<UserDetailsBean>> getUserDetails(
            @Header("device_id") String  devicId,
            @Header("token") String  token
    );

    //根据 验证码 login_in_verifyCode
    @POST("app/login/login_in_verifyCode.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> loginByVerifyCode(
            @Field("userName") String userName,
            @Field("verifyCode") String verifyCode,
            @Header("device_id") String  devicId
    );

    //用户意见反馈
    @POST("app/user/feed_back.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> submitUserFeedback(
            @Header("device_id") String  devicId,
            @Header("token") String  token,
            @FieldMap Map<String,String> map
    );

    //根据报销id验证多张发票查重
    @POST("app/reimbursement/multiple_invoice_check_duplicate_by_reimbursement_id.json")
    @FormUrlEncoded
    Call<BaseResponseModel<ArrayList<ReceipleBXDetailsBean>>> checkDuplicateInvoicesByReimbursementId(@FieldMap
                                                                 Map<String,String> map
    );

    //获取手机号码
    @POST("app/login/get_phoneNumber.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> getPhoneNumber(
            @Field("cid") String cid
    );

    //验证多张发票查重 check_duplicate_by_ids
    @FormUrlEncoded
    @POST("app/verify/multiple_invoice_check_duplicate_by_ids.json")
    Call<BaseResponseModel<ArrayList<ReceiptCheckRepeatBean>>> checkDuplicateInvoicesByIds(
           @Field("ids") String  ids,
           @Field("mode") String  mode
    );

    //获取订单列表
    @POST("app/order/order_list.json")
    @FormUrlEncoded
    Call<BaseResponseModel<OrderListBean>> getOrderList(
            @Header("device_id") String  devicId,
            @Header("token") String  token,
            @FieldMap Map<String,String> map
    );

    //验证查重
    @POST("app/verify/check_duplicate.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> checkDuplicate(
            @FieldMap Map<String,String> map
    );

    //确认绑定公司
    @FormUrlEncoded
    @POST("app/company/confirm.json")
    Call<BaseResponseModel<String>> confirmCompany(
            @Field("verifyCode") String  verifyCode
    );

    //查询订单 状态
    @POST("app/order/query_order.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> queryOrder(
            @Header("device_id") String  devicId,
            @Header("token") String  token,
            @FieldMap Map<String,String> map
    );

    //新建报销
    @FormUrlEncoded
    @POST("app/reimbursement/upload_info.json")
    Call<BaseResponseModel<String>> uploadReimbursementInfo(@FieldMap
                                                            Map<String,String> map
    );

    //删除发票
    @POST("app/reimbursement/del_invoice.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> deleteInvoice(@Field("actionId") String id
    );

    //获取发票列表
    @POST("app/order/invoice_list.json")
    @FormUrlEncoded
    Call<BaseResponseModel<OrderListBean>> getInvoiceList(
            @Header("device_id") String  devicId,
            @Header("token") String  token,
            @FieldMap Map<String,String> map
    );

    //导出
    @FormUrlEncoded
    @POST("app/export/to_email.json")
    Call<BaseResponseModel<String>> sendExportToEmail(
            @FieldMap Map<String,String> map
    );

    //获取订单号
    @POST("app/order/get_orderNo.json")
    @FormUrlEncoded
    Call<BaseResponseModel<PayOrderDetails>> getOrderNo(
            @Header("device_id") String  devicId,
            @Header("token") String  token,
            @FieldMap Map<String,String> map
    );

    //识别记录 /app/actionRecord/list.json
    @POST("app/actionRecord/list.json")
    @FormUrlEncoded
    Call<BaseResponseModel<ItemAVTBean>> getActionRecordList(
            @FieldMap Map<String,String> map
    );

    //订单开票
    @FormUrlEncoded
    @POST("app/order/invoice.json")
    Call<BaseResponseModel<String>> submitInvoiceOrder(
            @Header("device_id") String  devicId,
            @Header("token") String  token,
            @FieldMap Map<String,String> map
    );

    //修改发票信息 接口
    @POST("app/actionRecord/edit_invoice.json")
    @FormUrlEncoded
    Call<BaseResponseModel<String>> editInvoice(@FieldMap Map<String,String> map
    );

    //查询可导出的识别记录
    @POST("app/export/queryActionRecordList.json")
    @FormUrlEncoded
    Call<BaseResponseModel<List<Export1FragmentBean>>> queryExportActionRecords(
            @FieldMap Map<String,String> map
    );

    //查询可导出的报销记录
    @POST("app/export/queryReimbursementList.json")
    @FormUrlEncoded
    Call<BaseResponseModel<List<Export2FragmentBean>>> queryExportReimbursements(
            @FieldMap Map<String,String> map
    );
}
