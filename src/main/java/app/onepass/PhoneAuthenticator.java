/*
 * Contract for phone-number login: read the phone, request a token with a result callback, or
 * cancel.
 */
package app.onepass;

import androidx.annotation.NonNull;

import com.welronia.yp.onelogin.callback.QPResultCallback;

public interface PhoneAuthenticator {

    String getPhone();

    void requestToken(String phone, @NonNull QPResultCallback callback);

    void cancel();

}
