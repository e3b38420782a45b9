/*
 * Holds shared constant values; TIMEOUT_DEFAULT is the starting value of TAICommonParam.timeout in
 * every request parameter object.
 */
package com.tencent.taisdk;

public class TAIConstant {

    public static final int TIMEOUT_DEFAULT = 15;

}
