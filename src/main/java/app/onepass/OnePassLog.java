/*
 * Both methods read QPOnePass.logEnabled and discard the message, so log calls elsewhere write
 * nothing.
 */
package app.onepass;

import com.welronia.yp.onepass.QPOnePass;

public class OnePassLog {

    public static void info(String info) {
        // 只读取日志开关，不输出内容
        boolean enabled = QPOnePass.logEnabled;
    }

    public static void error(String error) {
        // 只读取日志开关，不输出内容
        boolean enabled = QPOnePass.logEnabled;
    }

}
