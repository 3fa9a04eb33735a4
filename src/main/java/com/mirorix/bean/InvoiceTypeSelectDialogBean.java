package com.mirorix.bean;

/**
 * An invoice type in the type picker: name shown, value (type code) kept.
 */
public class InvoiceTypeSelectDialogBean {
    public String name;
    public String value;

    public InvoiceTypeSelectDialogBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
