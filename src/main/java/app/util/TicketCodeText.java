/*
 * Turns a check result code string into display text. getCheckMessage gives the message for a
 * check result, and getTicketColor gives a label for the same code; both methods are keyed on the
 * same code strings.
 */
package app.util;

import android.text.TextUtils;

public class TicketCodeText {

    public static String getCheckMessage(String code) {
        if (TextUtils.isEmpty(code)) {
            // An empty or null code returns the prompt text instead of a result.
            return "点击查看查验结果";
        }
        // Codes not listed below fall through to this failure text.
        String message = "核验失败";
        // The four codes 0, 200, 20 and 30 give the same text here but different labels in
        // getTicketColor, and 405 and 507 share one message.
        switch (code) {
            case "0":
                message = "真";
                break;
            case "200":
                message = "真";
                break;
            case "20":
                message = "真";
                break;
            case "30":
                message = "真";
                break;
            case "10":
                message = "作废";
                break;
            case "400":
                message = "请求参数错误";
                break;
            case "401":
                message = "查无记录";
                break;
            case "404":
                message = "发票不一致";
                break;
            case "405":
                message = "发票不规范";
                break;
            case "406":
                message = "发票代码格式错误";
                break;
            case "507":
                message = "发票不规范";
                break;
            case "402":
                message = "发票不存在";
                break;
            case "403":
                message = "超过该张票当天查验次数";
                break;
        }
        return message;

    }


    public static String getTicketColor(String code) {
        if (TextUtils.isEmpty(code)) {
            // Null, empty and any unlisted code return null, so callers must handle a missing
            // label.
            return null;
        }
        String color = null;
        switch (code) {
            case "0":
                color = "蓝票";
                break;
            case "200":
                color = "真";
                break;
            case "20":
                color = "红票";
                break;
            case "30":
                color = "红冲";
                break;
            case "10":
                color = "作废";
                break;
        }
        return color;
    }

}
