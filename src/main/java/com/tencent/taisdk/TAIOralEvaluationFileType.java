/*
 * Codes for TAIOralEvaluationParam.fileType, which defaults to MP3; numbering starts at 1, not 0.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationFileType {

    public static final int RAW = 1;
    public static final int WAV = 2;
    public static final int MP3 = 3;

}
