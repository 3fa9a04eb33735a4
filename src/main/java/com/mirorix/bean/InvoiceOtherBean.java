/*
 * Five optional company details of an invoice request are kept in private String fields behind
 * plain getters and setters. Each field starts null and takes whatever is passed, empty or null
 * included, with no checks. Because the class is Serializable, a whole instance can be put into an
 * Intent extra or a Bundle.
 */
package com.mirorix.bean;

import java.io.Serializable;

/**
 * The optional company details of an invoice request.
 */
public class InvoiceOtherBean implements Serializable {
    private String companyAddress;
    private String companyPhone;
    private String companyBankName;
    private String companyBankNumber;
    private String companyOtherText;

    public String getCompanyAddress() {
        return companyAddress;
    }

    public void setCompanyAddress(String companyAddress) {
        this.companyAddress = companyAddress;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public void setCompanyPhone(String companyPhone) {
        this.companyPhone = companyPhone;
    }

    public String getCompanyBankName() {
        return companyBankName;
    }

    public void setCompanyBankName(String companyBankName) {
        this.companyBankName = companyBankName;
    }

    public String getCompanyBankNumber() {
        return companyBankNumber;
    }

    public void setCompanyBankNumber(String companyBankNumber) {
        this.companyBankNumber = companyBankNumber;
    }

    public String getCompanyOtherText() {
        return companyOtherText;
    }

    public void setCompanyOtherText(String companyOtherText) {
        this.companyOtherText = companyOtherText;
    }
}
