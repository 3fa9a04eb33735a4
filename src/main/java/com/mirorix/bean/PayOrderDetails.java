package com.mirorix.bean;

/**
 * A new order and what the pay SDKs need for it.
 */
public class PayOrderDetails {
    public String orderNo;
    public ParamsBean params;

    public static class ParamsBean {
        /** Alipay order string. */
        public String body;
        /** WeChat prepay id. */
        public String packageStr;
        public String nonceStr;
        public String timeStamp;
    }
}
