/*
 * Declares only abstract operations, so an implementation decides how a token is prefetched and
 * requested, how the auth screen closes, and which WebViewClient its pages use; both token calls
 * report through callbacks rather than return values.
 */
package app.login.auth;

import android.content.Context;
import android.webkit.WebViewClient;

import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;

/**
 * One-click login operations behind QPOneLogin.
 */
public interface OneLoginService {
    String getSecurityPhone();

    void preGetToken(QPResultCallback callback);

    void requestToken(OneLoginThemeConfig config, AbsQPResultCallback callback);

    String getSimOperator(Context context);

    boolean isPrivacyChecked();

    void dismissAuthActivity();

    void cancelAuth();

    void setWebViewClient(WebViewClient webViewClient);
}
