/*
 * Bundles an int type with an ArrayList of InvoiceResultBean; type defaults to 0 and dataList to
 * null, and setDataList keeps the caller's list rather than a copy.
 */
package com.mirorix.bean.camear;

import java.util.ArrayList;

public class EventBusResultBean {
    public int type;
    public ArrayList<InvoiceResultBean> dataList;

    public ArrayList<InvoiceResultBean> getDataList() {
        return dataList;
    }

    public void setDataList(ArrayList<InvoiceResultBean> dataList) {
        this.dataList = dataList;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
