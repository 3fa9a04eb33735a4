package com.mirorix.bean;

/**
 * One reimbursement form offered for export; check is the user's selection.
 */
public class Export2FragmentBean {
    public String reimbursementId;
    public String name;
    public String department;
    public String reimbursementTime;
    public String voucherNumber;
    public String createTime;
    public int invoiceCount;
    public String money;
    private boolean check;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
