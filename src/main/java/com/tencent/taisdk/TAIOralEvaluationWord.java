/*
 * Match tag, scores, timing and phone details for one word, filled by Gson from the PascalCase
 * keys and used in both the overall and the per-sentence results.
 */
package com.tencent.taisdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TAIOralEvaluationWord {

    @SerializedName("MatchTag")
    public int matchTag;

    @SerializedName("Word")
    public String word;

    @SerializedName("ReferenceWord")
    public String referenceWord;

    @SerializedName("PronAccuracy")
    public double pronAccuracy; //待评估单词的发音准确度的评分

    @SerializedName("PronFluency")
    public double pronFluency;  //待评估单词的发音流利度的评分

    /**
     * The field name differs from the JSON key, so the annotation must stay on the field if it is
     * renamed.
     */
    @SerializedName("MemBeginTime")
    public int beginTime;  //音频内对应单词的开始时间

    @SerializedName("MemEndTime")
    public int endTime;    //音频内对应单词的结束时间

    @SerializedName("PhoneInfos")
    public List<TAIOralEvaluationPhoneInfo> phoneInfos;

}
