/*
 * Each order keeps its id, number, price, pay platform and creation time as strings, next to the
 * totalRow count sent with the page.
 */
package com.mirorix.bean;

import java.util.ArrayList;

/**
 * One page of orders; select is the user's selection.
 */
public class OrderListBean {
    public ArrayList<ListBean> list;
    public int totalRow;

    public static class ListBean {
        public String id;
        public String orderNo;
        public String price;
        public String payPlatform;
        public String createTime;
        /**
         * Starts false, so an order is unselected until setSelect is called.
         */
        private boolean select;

        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }
    }
}
