package com.mirorix.bean;

/**
 * The one-click login reply; cid is sent on to fetch the phone number.
 */
public class OnKeyLoginBean {
    private String cid;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}
