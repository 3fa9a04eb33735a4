package com.mirorix.bean;

/**
 * Verification reply of one invoice.
 */
public class InvoiceStateBean {
    public String verifyResult;
    public String invStatus;
}
