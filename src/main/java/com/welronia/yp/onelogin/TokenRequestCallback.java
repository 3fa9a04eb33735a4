package com.welronia.yp.onelogin;

import com.welronia.yp.onelogin.callback.QPResultCallback;

/**
 * Bridges ensureInitialized to the token request. On success a new thread sends the cid and
 * the SMS code, and on failure the error reaches the caller unchanged.
 */
public class TokenRequestCallback implements QPResultCallback {
        public final QPOneLogin login;
        public final String cid;
        public final String code;
        public final QPResultCallback callback;

        public TokenRequestCallback(final QPOneLogin login, final String cid, final String code, final QPResultCallback callback) {
            this.login = login;
            this.cid = cid;
            this.code = code;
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
