package com.mirorix.bean;

import com.google.gson.annotations.SerializedName;
import com.mirorix.bean.camear.InvoiceContentBean;

/**
 * One invoice of a reimbursement form; count is how many other forms hold it.
 */
public class ReceipleBXDetailsBean {
    public String id;
    public String type;
    public String no;
    public String code;
    public String invoiceTime;
    public String totalPriceTax;
    public boolean canVerify;
    public String verifyResult;
    public String invStatus;
    public int count;
    @SerializedName(value = "result", alternate = {"ocrResult"})
    public InvoiceContentBean.ResultBean.DetailsBean result;

    public boolean isCanVerify() {
        return canVerify;
    }
}
