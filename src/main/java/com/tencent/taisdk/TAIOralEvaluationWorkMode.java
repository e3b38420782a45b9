/*
 * Codes for TAIOralEvaluationParam.workMode, which defaults to STREAM, which is zero.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationWorkMode {
    public static final int STREAM = 0;
    public static final int ONCE = 1;
}
