/*
 * Each form keeps its id, name, department, dates, voucher number and money as strings;
 * invoiceCount is the only int and is 0 when the reply omits it.
 */
package com.mirorix.bean;

import java.util.ArrayList;

/**
 * One page of reimbursement forms.
 */
public class ItemBXBean {
    public ArrayList<ListBean> list;

    public static class ListBean {
        public String reimbursementId;
        public String name;
        public String department;
        public String reimbursementTime;
        public String voucherNumber;
        public String createTime;
        public int invoiceCount;
        public String money;
    }
}
