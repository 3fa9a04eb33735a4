/*
 * Serializable record of one invoice image's outcome: the image path, a status code, two status
 * strings, the parsed InvoiceContentBean2, an error message and a repeat count. Every field is
 * public, and each accessor reads or writes its field directly.
 */
package com.mirorix.bean.camear.camearNumberBean;

import java.io.Serializable;

public class InvoiceResultBean2 implements Serializable {

    public String imgPath;

    /**
     * Starts at 200, so a new result reports 200 until setCode changes it.
     */
    public int code = 200;
    /**
     * Starts as an empty string rather than null, so the getter returns "" on a new object.
     */
    public String chaeck_receipt_state = ""; // 查验单据
    /**
     * Same empty-string default as the field above.
     */
    public String inv_status = "";
    /**
     * Null until setContentBean is called.
     */
    public InvoiceContentBean2 contentBean;

    public String errorMesager; // 错误提示信息
    /**
     * Starts at 0.
     */
    public int repeatNumber;

    public String getChaeck_receipt_state() {
        return chaeck_receipt_state;
    }

    public int getCode() {
        return code;
    }

    public InvoiceContentBean2 getContentBean() {
        return contentBean;
    }

    public String getErrorMesager() {
        return errorMesager;
    }

    /**
     * IMG 路径
     */
    public String getImgPath() {
        return imgPath;
    }

    public String getInv_status() {
        return inv_status;
    }

    public int getRepeatNumber() {
        return repeatNumber;
    }

    public void setChaeck_receipt_state(String chaeck_receipt_state) {
        this.chaeck_receipt_state = chaeck_receipt_state;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setContentBean(InvoiceContentBean2 contentBean) {
        this.contentBean = contentBean;
    }

    public void setErrorMesager(String errorMesager) {
        this.errorMesager = errorMesager;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setInv_status(String inv_status) {
        this.inv_status = inv_status;
    }

    public void setRepeatNumber(int repeatNumber) {
        this.repeatNumber = repeatNumber;
    }
}
