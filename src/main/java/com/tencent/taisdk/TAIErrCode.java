/*
 * Integer codes stored in TAIError.code; SUCC, which is zero, is the default and means no error.
 */
package com.tencent.taisdk;

public class TAIErrCode {

    public static final int SUCC = 0;
    public static final int PARAM = 1;
    public static final int JSON = 2;
    public static final int HTTPS = 3;
    public static final int SERVER = 4;

}
