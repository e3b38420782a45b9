/*
 * Codes for TAIOralEvaluationParam.textMode; NORMAL, which is zero, is its default.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationTextMode {
    
	public static final int NORMAL = 0;
    public static final int PHONEME = 1;  //音素文本类型
    public static final int PHONEME_REGISTER = 2;  //音素文本类型,录制模式
}
