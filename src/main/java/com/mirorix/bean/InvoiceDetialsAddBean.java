/*
 * Each row maps one OCR field to a label and text, picks an editor through its input type, and
 * carries two flags (divider shown, editable) and a layout that sets label and value side by side
 * or stacked. setShowLine and setRootViewLayoutType return the row, so they can be chained after
 * the constructor; setEditInput returns nothing and so ends such a chain.
 */
package com.mirorix.bean;

/**
 * One row of the invoice detail form: key = the OCR field it shows, name = its label, value =
 * its text, type = how it is edited.
 */
public class InvoiceDetialsAddBean {

    public enum InvoiceInputType {
        /** Plain text (rows made without a type). */
        Type_Text,
        Type_Money,
        Type_char_number,
        Type_Date,
        Type_time,
        Type_Date_Time,
        Type_InvoiceType,
        Type_Number
    }

    public enum RootViewLayoutType {
        left_right,
        top_bottom
    }

    public String key;
    public String name;
    public String value;
    public InvoiceInputType type;
    /**
     * Both flags start false, so a new row has no divider and cannot be edited until they are set.
     */
    private boolean showLine;
    private boolean editInput;
    private RootViewLayoutType rootViewLayoutType = RootViewLayoutType.left_right;

    public InvoiceDetialsAddBean(String key, String name) {
        this(key, name, InvoiceInputType.Type_Text);
    }

    public InvoiceDetialsAddBean(String key, String name, InvoiceInputType type) {
        this.key = key;
        this.name = name;
        this.type = type;
    }

    public boolean isShowLine() {
        return showLine;
    }

    public InvoiceDetialsAddBean setShowLine(boolean showLine) {
        this.showLine = showLine;
        return this;
    }

    public boolean isEditInput() {
        return editInput;
    }

    public void setEditInput(boolean editInput) {
        this.editInput = editInput;
    }

    public RootViewLayoutType getRootViewLayoutType() {
        return rootViewLayoutType;
    }

    public InvoiceDetialsAddBean setRootViewLayoutType(RootViewLayoutType rootViewLayoutType) {
        this.rootViewLayoutType = rootViewLayoutType;
        return this;
    }
}
