/*
 * Codes for TAIOralEvaluationParam.storageMode, which defaults to DISABLE, which is zero.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationStorageMode {

    public static final int DISABLE = 0;
    public static final int ENABLE = 1;
    public static final int PERMANENT = 2;
    public static final int CUSTOM = 3;

}
