/*
 * Holds a list of InvoiceResultBean2 results and an int type tag. Both are public fields, and the
 * getters and setters read and write them directly.
 */
package com.mirorix.bean.camear.camearNumberBean;

import java.util.ArrayList;

public class EventBusResultBean2 {
    public ArrayList<InvoiceResultBean2> dataList;
    /**
     * Stays 0 until setType is called.
     */
    public int type;

    public ArrayList<InvoiceResultBean2> getDataList() {
        return dataList;
    }

    public int getType() {
        return type;
    }

    public void setDataList(ArrayList<InvoiceResultBean2> dataList) {
        this.dataList = dataList;
    }

    public void setType(int type) {
        this.type = type;
    }
}
