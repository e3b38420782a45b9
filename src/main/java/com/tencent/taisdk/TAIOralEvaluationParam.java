/*
 * Settings for one oral evaluation, extending the shared credentials. Left at its defaults, it
 * asks for streaming, sentence-level evaluation of English MP3 audio with storage turned off. Each
 * int mode field takes the codes from its matching TAIOralEvaluation constants class, and the
 * default of each is the one equal to zero, except fileType and evalMode.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationParam extends TAICommonParam {

    public String soeAppId;
    public String sessionId; //语音流唯一识别ID

    public int workMode = TAIOralEvaluationWorkMode.STREAM;  //工作模式，流式
    public int evalMode = TAIOralEvaluationEvalMode.SENTENCE; //评测模式，句子
    public String refText; //参考文本

    public int fileType = TAIOralEvaluationFileType.MP3; //音频类型MP3
    public String audioPath; //音频文件完整路径名称
    public int storageMode = TAIOralEvaluationStorageMode.DISABLE;  //语音存储模式

    public int serverType = TAIOralEvaluationServerType.ENGLISH;  //服务器类型

    public int hostType = TAIOralEvaluationHostType.COMMON;

    public int textMode = TAIOralEvaluationTextMode.NORMAL;	//文本类型 （普通、音素）
    public boolean sentenceInfoEnabled;  //是否获取过程结果
    public double scoreCoeff = 1.0;    //打分的基准分类别
    
    public String keyword;  //关键词
    public boolean isFixOn;
    
}
