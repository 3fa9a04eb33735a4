/*
 * Unwraps BaseCameraBean responses and funnels every outcome into two abstract hooks: onSuccess
 * for a successful body with data, and onError for everything else. onStart runs first in both
 * onResponse and onFailure. Unlike BaseResponseCallback, success is judged by the bean's isSuccess
 * flag, there is no login or purchase handling, and no toast is shown, so the subclass decides how
 * errors appear.
 */
package app.net;

import android.content.Context;

import com.mirorix.MyApplication;
import com.mirorix.bean.camear.BaseCameraBean;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import app.util.Logger;

/**
 * 相机接口的网络回调
 * @param <T> 返回数据类型
 */
public abstract class CameraCallback<T> implements Callback<BaseCameraBean<T>> {

    /**
     * Replaced by the application when null; used only for the network check in onFailure.
     */
    public Context context;

    public CameraCallback(Context context) {
        this.context = context;
        if (context == null) {
            this.context = MyApplication.getInstance();
        }
    }

    @Override
    public void onResponse(Call<BaseCameraBean<T>> call, Response<BaseCameraBean<T>> response) {
        onStart();
        if (response == null || response.body() == null) {
            onError("DATA_NULL", "数据为空");
            return;
        }
        if(response.isSuccessful()) {
            // An exception from handleResponse or onSuccess is logged and reported through
            // onError, so a subclass may receive onError after its onSuccess has already started.
            try {
                handleResponse(response.body());
            }catch (Exception e){
                e.printStackTrace();
                Logger.error("接口未知错误,检查出错","未知错误" + e);
                onError("未知错误","未知错误");
            }
        }else {
            Logger.error("接口未知错误,失败","未知错误");
            onError("未知错误","未知错误");
        }
    }

    public void handleResponse(BaseCameraBean<T> response) {
        // There are three outcomes. Success with data calls onSuccess with the fixed message "成功".
        // Success without data calls onError with the bean's error code and "数据为空". Failure passes
        // on the bean's own code and message.
        if (response.isSuccess()) {
            T data = response.getData();
            if (data != null) {
                onSuccess(data, "成功");
            }else {
                onError(response.getError_code(), "数据为空");
            }
        } else {
            onError(response.getError_code(), response.getErrorMesager());
        }
    }
    public abstract void onStart();

    public abstract void onSuccess(T response, String message);

    @Override
    public void onFailure(Call<BaseCameraBean<T>> call, Throwable t) {
        onStart();
        String errorCode = getErrorCode(t);
        Logger.error("BaseResponseModelCallBack", t.getMessage());
        // When the call was cancelled, nothing further is reported, although onStart has already run.
        if (call.isCanceled()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            onError(errorCode, "暂无网络");
        } else {
            onError(errorCode, describeError(t));
        }
    }
      /**
       * Same mapping as BaseResponseCallback.getErrorCode; for example, a SocketTimeoutException
       * gives "12", and describeError gives "服务器响应超时".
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

    /**
     * Receives every failure path. For a missing body errorCode is "DATA_NULL", and for an
     * unsuccessful HTTP status or a thrown exception it is "未知错误" rather than a server code.
     */
    public abstract void onError(String errorCode, String msg);
}
