/*
 * Error object handed to callbacks and listeners; code starts at SUCC, and the static error
 * factory sets all three fields in one call.
 */
package com.tencent.taisdk;

public class TAIError {

    public int code = TAIErrCode.SUCC;
    public String desc;
    public String requestId;

    public static TAIError error(int code, String desc, String requestId) {
        TAIError error = new TAIError();
        error.code = code;
        error.desc = desc;
        error.requestId = requestId;
        return error;
    }

}
