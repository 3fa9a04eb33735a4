/*
 * Shows a short text toast with no icon through CustomToast, using the application context.
 */
package app.util;

import android.content.Context;

import com.mirorix.MyApplication;

public class ToastUtils {
    static {
        MyApplication.getInstance();
    }

    public ToastUtils(Context context) {
    }

    /**
     * 提供一个自定义的弹窗
     */
    public  static void showToast(String message){
        CustomToast.showMessage(message);
    }
}
