/*
 * code and message stay as strings and data is typed by T when the reply is parsed; each getter
 * returns its field, which is null when the key is absent.
 */
package com.mirorix.net;

/**
 * Reply envelope of the app endpoints: {"code":"200","message":"…","data":…}.
 */
public class BaseResponseModel<T> {
    public String code;
    public String message;
    public T data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
