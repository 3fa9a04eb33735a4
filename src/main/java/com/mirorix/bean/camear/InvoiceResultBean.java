package com.mirorix.bean.camear;

import java.io.Serializable;

/**
 * One invoice of a multi-invoice scan: its uploaded record id, OCR content, invoice status and
 * how many other records hold it.
 */
public class InvoiceResultBean implements Serializable {
    public String upLoadId;
    public InvoiceContentBean contentBean;
    public String inv_status;
    public int repeatNumber;
}
