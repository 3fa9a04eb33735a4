package app.onepass;

import app.login.auth.DeviceInfoUtils;

/**
 * Request signing: digest is the hex MD5 of the text, sign its URL-safe Base64.
 */
public class SignUtils {
    public static String digest(String text) {
        return DeviceInfoUtils.md5(text);
    }

    public static String sign(String text) {
        return DeviceInfoUtils.base64Encode(text);
    }
}
