package com.mirorix.bean;

/**
 * How many other records hold the invoice with this record id.
 */
public class ReceiptCheckRepeatBean {
    public String id;
    public int count;
}
