/*
 * Codes for TAIOralEvaluationParam.serverType, which defaults to ENGLISH, which is zero.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationServerType {

    public static final int ENGLISH = 0;
    public static final int CHINESE = 1;

}
