/*
 * Codes for TAIOralEvaluationParam.hostType; COMMON, which is zero, is its default.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationHostType {
    public static final int COMMON = 0;
    public static final int OVERSEAS = 1;
}
