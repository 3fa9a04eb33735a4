/*
 * Generic wrapper pairing a payload of type T with status fields success, errorMesager, error_code
 * and outside_no. Nothing links success to the other fields, so callers must check success and
 * test data for null themselves.
 */
package com.mirorix.bean.camear;

public class BaseCameraBean<T> {
    /**
     * A primitive boolean, so an unset wrapper reports false.
     */
    public boolean success;
    public String errorMesager;
    public String error_code;
    public String outside_no;
    public T data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMesager() {
        return errorMesager;
    }

    public void setErrorMesager(String errorMesager) {
        this.errorMesager = errorMesager;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getOutside_no() {
        return outside_no;
    }

    public void setOutside_no(String outside_no) {
        this.outside_no = outside_no;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
