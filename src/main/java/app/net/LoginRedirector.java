/*
 * Sends the user back to the login screen. It toasts the message when a context is given, starts
 * LoginActivity in a new task from the given or application context, and posts AllFinishEvent on
 * the default EventBus for its subscribers.
 */
package app.net;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.util.ToastUtils;

import com.mirorix.MyApplication;
import com.mirorix.activity.login.LoginActivity;
import com.mirorix.bean.AllFinishEvent;

import org.greenrobot.eventbus.EventBus;

public class LoginRedirector {
    /**
     * A null context skips the toast but still opens login through the application, and
     * FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context.
     */
    public static void redirectToLogin(Context context, String message) {
        if (context != null) {
            ToastUtils.showToast(message);
        }

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context == null ? MyApplication.getInstance() : context, LoginActivity.class);
        ContextCompat.startActivity(context == null ? MyApplication.getInstance() : context, intent, null);
        EventBus.getDefault().post(new AllFinishEvent());
    }
}
