/*
 * Pairs a phoneNumber string with a balanceTimes count; balanceTimes is a plain int, so it starts
 * at 0 and accepts negative values.
 */
package com.mirorix.bean;

public class VipInfoBean {

    public String phoneNumber;
    public int balanceTimes;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getBalanceTimes() {
        return balanceTimes;
    }

    public void setBalanceTimes(int balanceTimes) {
        this.balanceTimes = balanceTimes;
    }
}
