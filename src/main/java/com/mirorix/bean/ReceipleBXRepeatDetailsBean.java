/*
 * Carries one invoice together with the reimbursement records attached to it: the invoice code,
 * number, time and tax-inclusive total as strings, the recognized invoice content as an
 * InvoiceContentBean.ResultBean.DetailsBean, and a list of ReimbursementDetailsBean entries. Every
 * field is public and also has a getter and setter. The accessors only read or assign, so both
 * routes touch the same storage with no checks, conversion or copying.
 */
package com.mirorix.bean;

import com.mirorix.bean.camear.InvoiceContentBean;

import java.util.List;

/**
 发票内容对象实体
 */

public class ReceipleBXRepeatDetailsBean {

    public String code;
    public String invoiceTime;
    public String no;
    /**
     * Typed as the DetailsBean nested in InvoiceContentBean, not the same-named classes nested in
     * ReceiptBXResultBean or ReceiptBean, so an instance of those cannot be assigned here.
     */
    public InvoiceContentBean.ResultBean.DetailsBean ocrResult;
    /**
     * Kept as a String, unlike the double totalPriceTax in ReceiptDetialsBean, so comparing or
     * summing amounts needs the caller to parse it first.
     */
    public String totalPriceTax;
    public String type;
    /**
     * Null until set; the setter stores the caller's list reference, so later changes to that list
     * show up here.
     */
    public List<ReimbursementDetailsBean> reimbursementDetails;
    public String getCode() {
        return code;
    }

    public String getInvoiceTime() { return invoiceTime;}

    public String getNo() {
        return no;
    }

    public InvoiceContentBean.ResultBean.DetailsBean getOcrResult() {return ocrResult;}

    public List<ReimbursementDetailsBean> getReimbursementDetails() {
        return reimbursementDetails;
    }

    public String getTotalPriceTax() {
        return totalPriceTax;
    }

    public String getType() {
        return type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setInvoiceTime(String invoiceTime) { this.invoiceTime = invoiceTime;}

    public void setNo(String no) {
        this.no = no;
    }

    public void setOcrResult(InvoiceContentBean.ResultBean.DetailsBean ocrResult) { this.ocrResult = ocrResult;}

    /**
     * Assigns the reference as given; passing null makes getReimbursementDetails return null
     * again.
     */
    public void setReimbursementDetails(List<ReimbursementDetailsBean> reimbursementDetails) { this.reimbursementDetails = reimbursementDetails;}

    public void setTotalPriceTax(String totalPriceTax) {
        this.totalPriceTax = totalPriceTax;
    }

    public void setType(String type) {
        this.type = type;
    }
    /**
     * One reimbursement record; id is the only int field and reads 0 until set, while every String
     * field starts null.
     */
    public static class ReimbursementDetailsBean {

        public String createTime;
        public String department;
        public int id;
        public String name;
        public String no;
        public String operatorPhoneNumber;
        public String reimbursementTime;
        public String remark;
        public String voucherNumber;

        public String getCreateTime() {
            return createTime;
        }

        public String getDepartment() {
            return department;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNo() {
            return no;
        }

        public String getOperatorPhoneNumber() {
            return operatorPhoneNumber;
        }

        public String getReimbursementTime() {
            return reimbursementTime;
        }

        public String getRemark() {
            return remark;
        }

        public String getVoucherNumber() {
            return voucherNumber;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNo(String no) {
            this.no = no;
        }

        public void setOperatorPhoneNumber(String operatorPhoneNumber) {
            this.operatorPhoneNumber = operatorPhoneNumber;
        }

        public void setReimbursementTime(String reimbursementTime) {
            this.reimbursementTime = reimbursementTime;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setVoucherNumber(String voucherNumber) {
            this.voucherNumber = voucherNumber;
        }
    }
}
