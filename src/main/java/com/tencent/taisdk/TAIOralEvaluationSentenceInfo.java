/*
 * Scores and word results for one sentence, used as an entry of
 * TAIOralEvaluationRet.sentenceInfoSet and filled by Gson from the PascalCase keys.
 */
package com.tencent.taisdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TAIOralEvaluationSentenceInfo {

    @SerializedName("PronAccuracy")
    public double pronAccuracy;  //待评估音频的发音准确度的评分

    @SerializedName("PronCompletion")
    public double pronCompletion; //待评估音频的发音完整度的评分

    @SerializedName("PronFluency")
    public double pronFluency; //待评估音频的发音流利度的评分

    @SerializedName("SuggestedScore")
    public double suggestedScore;

    /**
     * An int, so a missing SentenceId is read as 0.
     */
    @SerializedName("SentenceId")
    public int  sentenceId; //句子编号

    @SerializedName("Words")
    public List<TAIOralEvaluationWord> words;
}
