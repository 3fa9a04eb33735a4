/*
 * Delegates phone lookup and cancellation to the OnePassHelper singleton and starts each token
 * request on a new thread running TokenTask. Its public fields are the state that TokenTask,
 * TokenListener and the runnables read, and handler is where every result callback is posted.
 */
package app.onepass;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.geetest.onepassv2.OnePassHelper;
import com.welronia.yp.onelogin.callback.QPResultCallback;

/**
 * Holds per-session state. cid is the one startOneVerify returned, read later by the listener and
 * the submit step.
 */
public class OnePassAuthenticator implements PhoneAuthenticator {

    public Context context;
    public String cid;
    public String appId;
    public Handler handler;

    public OnePassAuthenticator(Context context,
                                Handler handler, String appId) {
        this.context = context;
        this.handler = handler;
        this.appId = appId;
    }

    @Override
    public String getPhone() {
        return OnePassHelper.with().getPhone();
    }

    @Override
    public void requestToken(String phone,
                             @NonNull QPResultCallback callback) {
        // Returns at once; the callback fires later through handler.
        new Thread(new TokenTask(this, phone, callback)).start();
    }

    @Override
    public void cancel() {
        OnePassHelper.with().cancel();
    }

}
