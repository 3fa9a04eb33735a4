/*
 * Handles Retrofit responses for BaseResponseModel calls and turns them into UI feedback. Both
 * onResponse and onFailure call the subclass's onStart first. onResponse then unwraps the body
 * through handleResponse, which sends code "200" with data to onSuccess, redirects to login on 402
 * or 403, offers a purchase on 415 or 425, and toasts the server message for any other code.
 * Transport failures in onFailure are mapped by getErrorCode and describeError to a code and a
 * message and shown through showToast, which subclasses may override to take over error reporting.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.ui.dialog.MsgDialog;
import app.util.Logger;

import com.mirorix.MyApplication;
import com.mirorix.activity.user.pay.UserPayActivity;
import com.mirorix.net.BaseResponseModel;
import com.mirorix.net.NetErrorActivity;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class BaseResponseCallback<T> implements Callback<BaseResponseModel<T>> {
    /**
     * Not null after construction, since a null argument is replaced by the application. With that
     * context the 415/425 branch starts NetErrorActivity instead of showing a dialog.
     */
    public Context context;

    public BaseResponseCallback(Context context) {
        this.context = context;
        if (context == null) {
            this.context = MyApplication.getInstance();
        }
    }

    @Override
    public void onResponse(Call<BaseResponseModel<T>> call, Response<BaseResponseModel<T>> response) {
        // Runs before any check, so a subclass can end a loading state whatever the outcome.
        onStart();
        // With no body there is nothing to unwrap, so neither onSuccess nor onPurchaseOffered is
        // called.
        if (response == null || response.body() == null) {
            showToast("DATA_NULL", "数据为空");
            return;
        }
        if(response.isSuccessful()){
            // An exception thrown in handleResponse or in a subclass's onSuccess is only printed,
            // and the caller gets no further callback.
            try {
                handleResponse(response.body());
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            Logger.error("接口未知错误,失败","未知错误");
            showToast("未知错误","未知错误");
        }
    }

    public void handleResponse(BaseResponseModel<T> response) {
        String errCode = response.getCode();
        // The outcome is the code inside the body, compared as a string, not the HTTP status.
        // Example: code "200" with non-null data reaches onSuccess; code "200" with null data only
        // toasts "数据为空".
        if (TextUtils.equals(errCode, "200")) {
            T data = response.getData();
            if (data != null) {
                onSuccess(data, response.getCode());
            }else {
                showToast("empty", "数据为空");
            }
            return;
        }
        if (TextUtils.equals(errCode, "402") || TextUtils.equals(errCode, "403")) {
            Logger.error("登录失效请重新登录", "errorCode:" + errCode);
            // Shows the message, opens LoginActivity and posts AllFinishEvent; onSuccess is not
            // called.
            LoginRedirector.redirectToLogin(context, "登录失效请重新登录");
        }else if(TextUtils.equals(errCode, "425")||TextUtils.equals(errCode, "415")){
            // Dialogs need an Activity, so with any other context the code goes to
            // NetErrorActivity as the errorCode extra. FLAG_ACTIVITY_NEW_TASK is required to start
            // an activity from a non-Activity context.
            if(context == null || !(context instanceof Activity)){
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(context == null ? MyApplication.getInstance():context, NetErrorActivity.class);
                    intent.putExtra("errorCode",errCode);
                    ContextCompat.startActivity(context == null ? MyApplication.getInstance():context, intent, null);
            }else {
                // Codes 415 and 425 differ only in the dialog text; choosing the confirm button
                // opens UserPayActivity.
                if(errCode.equals("415")){
                    MsgDialog.Builder builder = new MsgDialog.Builder(context);
                    builder.setTitle("剩余次数不足");
                    builder.setMessage("是否购买核验次数");
                    builder.setYes("确定", dialog -> {
                        context.startActivity(new Intent(context, UserPayActivity.class));
                        return null;
                    });
                    builder.setCancel("取消", dialog -> {
                        return null;
                    });
                    builder.show();
                }else if(errCode.equals("425")){
                    MsgDialog.Builder builder = new MsgDialog.Builder(context);
                    builder.setTitle("次数不足");
                    builder.setMessage("是否购买");
                    builder.setYes("确定", dialog -> {
                        context.startActivity(new Intent(context, UserPayActivity.class));
                        return null;
                    });
                    builder.setCancel("取消", dialog -> {
                        return null;
                    });
                    builder.show();
                }
            }
            // Runs for both codes on both paths, right after the dialog is shown or the activity
            // start is requested.
            onPurchaseOffered(errCode, response.getMessage());
        } else {
            // Any other code, such as "500", only toasts the server message through showToast.
            showToast(errCode, response.getMessage());
        }
    }

    public abstract void onStart();

    /** Called after 415/425 (no times left) was answered with the purchase offer; nothing by default. */
    public void onPurchaseOffered(String errCode, String message) {
    }

    public abstract void onSuccess(T response, String code);

    /**
     * Default sink for every error path; the code is ignored here and only the message is toasted.
     */
    public void showToast(String errCode, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(Call<BaseResponseModel<T>> call, Throwable t) {
        onStart();
        String errorCode = getErrorCode(t);
        Logger.error("BaseResponseModelCallBack", t.getMessage());
        // A cancelled call reports nothing, although onStart has already run.
        if (call.isCanceled()) {
            return;
        }
        // The network check is made before the exception type: an UnknownHostException while
        // offline shows "暂无网络" and carries code "11".
        if (!NetworkUtils.isNetworkAvailable(context)) {
            showToast(errorCode, "暂无网络");
        } else {
            showToast(errorCode, describeError(t));
        }
    }
      /**
       * Maps the failure type to a short code: UnknownHostException and HttpException both give
       * "11", SocketTimeoutException gives "12", ConnectException gives "13", and anything else
       * gives "14".
       */
      public static String getErrorCode(Throwable t) {
        if (t instanceof UnknownHostException) {
            return "11";
        } else if (t instanceof SocketTimeoutException) {
            return "12";
        } else if (t instanceof ConnectException) {
            return "13";
        } else if (t instanceof HttpException) {
            return "11";
        } else {
            return "14";
        }
    }
    /**
     * Uses the same branch order as getErrorCode, so code and text stay paired; for example, "12"
     * goes with "服务器响应超时".
     */
    public static String describeError(Throwable t) {
        if (t instanceof UnknownHostException) {
            return "网络加载异常";
        } else if (t instanceof SocketTimeoutException) {
            return "服务器响应超时";
        } else if (t instanceof ConnectException) {
            return "网络请求超时";
        } else if (t instanceof HttpException) {
            return "网络异常";
        } else {
            return "未知错误";
        }
    }
}
