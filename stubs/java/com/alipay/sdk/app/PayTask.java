// Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt here): there is no Alipay
// app or server to pay with, so payV2 answers at once as a payment the user left (resultStatus
// "6001"); only a test's own call to answerPaidForTest makes it answer paid ("9000").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paid;
    /** The order string payV2 was last given, for a test to wait on its answer. */
    public static volatile String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /** Test code only: later payments answer paid (true) or left by the user (false). */
    public static void answerPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", "");
        result.put("memo", paid ? "" : "用户中途取消");
        lastOrderInfo = orderInfo;
        return result;
    }
}
