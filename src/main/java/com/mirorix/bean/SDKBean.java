/*
 * Carries three String values, token, outsideNo and platformNo, as public fields with plain
 * accessors; nothing is validated, and each starts null until set.
 */
package com.mirorix.bean;

public class SDKBean {

    public String token;
    public String outsideNo;
    public String platformNo;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOutsideNo() {
        return outsideNo;
    }

    public void setOutsideNo(String outsideNo) {
        this.outsideNo = outsideNo;
    }

    public String getPlatformNo() {
        return platformNo;
    }

    public void setPlatformNo(String platformNo) {
        this.platformNo = platformNo;
    }
}
