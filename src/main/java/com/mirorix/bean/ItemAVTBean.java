/*
 * list holds each record's id, number, type and creation time, all as strings.
 */
package com.mirorix.bean;

import java.util.ArrayList;

/**
 * One page of recognition records.
 */
public class ItemAVTBean {
    public ArrayList<ListBean> list;

    public static class ListBean {
        public String id;
        public String no;
        public String type;
        public String createTime;
    }
}
