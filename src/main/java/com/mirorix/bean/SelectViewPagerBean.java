/*
 * Wraps one int; the no-argument constructor leaves selectPager at 0, while the other constructor
 * stores the given value unchanged.
 */
package com.mirorix.bean;

public class SelectViewPagerBean {
    public int selectPager;

    public SelectViewPagerBean(){

    }

    public int getSelectPager() {
        return selectPager;
    }

    public void setSelectPager(int selectPager) {
        this.selectPager = selectPager;
    }

    public SelectViewPagerBean(int selectPager) {
        this.selectPager = selectPager;
    }
}
