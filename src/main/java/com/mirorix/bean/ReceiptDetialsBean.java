/*
 * Holds one invoice record with verification flags, codes, creation and invoice times, an id, two
 * amounts and the recognized content as an InvoiceContentBean.ResultBean.DetailsBean. Unlike the
 * other beans, most fields start with non-null defaults and the amounts are doubles, so an unset
 * record reads as empty strings, zeros and false, apart from three null fields.
 */
package com.mirorix.bean;

import com.mirorix.bean.camear.InvoiceContentBean;

/**
 * 发票详情内容类
 */

public class ReceiptDetialsBean {


    /**
     * canVerify : true
     * invStatus : 0
     * verifyResult :
     * code :
     * codeLast6 :
     * createTime :
     * id : 0
     * invoiceTime :
     * no :
     * ocrResult : {}
     * total : 0
     * totalPriceTax : 0
     * type :
     */
//ocrResult的数据结构和 InvoiceContentBean.*.DetailsBean的数据结构一样
    public boolean canVerify;
    /**
     * Unlike the String fields below, invStatus and verifyResult get no initializer and so start
     * null; callers must null-check them even on a fresh instance.
     */
    public String invStatus;
    public String verifyResult;
    /**
     * Starts as an empty string, so a fresh instance returns "" from getCode, but setCode(null)
     * still stores null.
     */
    public String code = "";
    public String codeLast6 = "";
    public String createTime = "";
    public int id = 0;
    public String invoiceTime = "";
    public String no = "";
    /**
     * Null until set; it is the only object field besides invStatus and verifyResult with no
     * default.
     */
    public InvoiceContentBean.ResultBean.DetailsBean ocrResult;
    /**
     * Held as a double, whereas ReceipleBXRepeatDetailsBean keeps totalPriceTax as a String, so
     * values moving between them need conversion.
     */
    public double total = 0;
    public double totalPriceTax = 0;
    public String type = "";

    /**
     * Uses the is prefix for the boolean canVerify and returns false until set.
     */
    public boolean isCanVerify() {
        return canVerify;
    }

    public void setCanVerify(boolean canVerify) {
        this.canVerify = canVerify;
    }

    public String getInvStatus() {
        return invStatus;
    }

    public void setInvStatus(String invStatus) {
        this.invStatus = invStatus;
    }

    public String getVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(String verifyResult) {
        this.verifyResult = verifyResult;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCodeLast6() {
        return codeLast6;
    }

    public void setCodeLast6(String codeLast6) {
        this.codeLast6 = codeLast6;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInvoiceTime() {
        return invoiceTime;
    }

    public void setInvoiceTime(String invoiceTime) {
        this.invoiceTime = invoiceTime;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public InvoiceContentBean.ResultBean.DetailsBean getOcrResult() {
        return ocrResult;
    }

    public void setOcrResult(InvoiceContentBean.ResultBean.DetailsBean ocrResult) {
        this.ocrResult = ocrResult;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotalPriceTax() {
        return totalPriceTax;
    }

    public void setTotalPriceTax(double totalPriceTax) {
        this.totalPriceTax = totalPriceTax;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
