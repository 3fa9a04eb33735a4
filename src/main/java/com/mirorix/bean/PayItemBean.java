package com.mirorix.bean;

/**
 * A price item; select is the user's selection.
 */
public class PayItemBean {
    public String id;
    public String price;
    public String times;
    public boolean select;

    public boolean isSelect() {
        return select;
    }
}
