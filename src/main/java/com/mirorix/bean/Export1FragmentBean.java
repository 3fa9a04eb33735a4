package com.mirorix.bean;

/**
 * One recognition record offered for export; check is the user's selection.
 */
public class Export1FragmentBean {
    public String id;
    public String no;
    public String type;
    public String createTime;
    private boolean check;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
