package com.welronia.yp.onelogin;

import com.welronia.yp.onelogin.callback.QPResultCallback;

/**
 * Bridges ensureInitialized to the token request. On success a new thread sends paramKey and
 * paramValue, and on failure the error reaches the caller unchanged.
 */
public class TokenRequestCallback implements QPResultCallback {
        public final QPOneLogin login;
        public final String paramKey;
        public final String paramValue;
        public final QPResultCallback callback;

        public TokenRequestCallback(final QPOneLogin login, final String paramKey, final String paramValue, final QPResultCallback callback) {
            this.login = login;
            this.paramKey = paramKey;
            this.paramValue = paramValue;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final String t) {
            new Thread(new TokenRequestTask(this)).start();
        }

        @Override
        public void onFail(final String failInfo) {
            callback.onFail(failInfo);
        }
    }
