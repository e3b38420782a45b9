/*
 * Integer codes for TAIOralEvaluationParam.evalMode, which defaults to SENTENCE. The values run
 * from 0 to 8 with no gaps, so each mode has its own number.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationEvalMode {

    public static final int WORD = 0;
    public static final int SENTENCE = 1;  //sentence evaluation
    public static final int PARAGRAPH = 2; //paragraph evaluation
    public static final int FREE = 3;

    public static final int WORD_FIX = 4;
    public static final int SCENE = 5;
    public static final int MULTI_BRANCH = 6;
    public static final int WORD_REALTIME = 7;

    public static final int SPELLING = 8;  //单词拼写
}
