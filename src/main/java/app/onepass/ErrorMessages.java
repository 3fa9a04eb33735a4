/*
 * Turns a numeric result code into a short English message: -2 and -3 have their own text, and any
 * other code gives "unknown error".
 */
package app.onepass;

public class ErrorMessages {

    public static String errorMessage(int resultCode) {
        switch (resultCode) {
            case -2:
                return "need init first";
            case -3:
                return "init fail";
            default:
                return "unknown error";
        }
    }

}
