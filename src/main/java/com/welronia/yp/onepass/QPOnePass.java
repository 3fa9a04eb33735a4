package com.welronia.yp.onepass;

/**
 * OnePass settings read by app.onepass.
 */
public class QPOnePass {
    public static boolean logEnabled;
}
