/*
 * Evaluation result built by Gson, with each field taken from the PascalCase JSON key in its
 * SerializedName annotation. It contains results for each word and, through sentenceInfoSet,
 * results for each sentence, and each of those holds its own words and phones. A key missing from
 * the JSON leaves its object or list field null and its double field 0.0.
 */
package com.tencent.taisdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TAIOralEvaluationRet {

    @SerializedName("AudioUrl")
    public String audioUrl;

    @SerializedName("PronAccuracy")
    public double pronAccuracy;  //待评估音频的发音准确度的评分

    @SerializedName("PronCompletion")
    public double pronCompletion; //待评估音频的发音完整度的评分

    @SerializedName("PronFluency")
    public double pronFluency; //待评估音频的发音流利度的评分

    @SerializedName("SuggestedScore")
    public double suggestedScore;

    @SerializedName("RequestId")
    public String requestId;

    @SerializedName("SessionId")
    public String sessionId; //会话ID

    @SerializedName("Status")
    public String status;   //语音文件处理状态

    @SerializedName("Words")
    public List<TAIOralEvaluationWord> words;

    @SerializedName("SentenceInfoSet")
    public List<TAIOralEvaluationSentenceInfo> sentenceInfoSet; //过程结果

    /**
     * Integer rather than int, so a missing RefTextId stays null instead of being read as 0.
     */
    @SerializedName("RefTextId")
    public Integer refTextId; //预存待评估文本标识
    
    @SerializedName("KeyWordHits")
    public List<Integer> keywordHits; //关键词检出词序号
    
    @SerializedName("UnKeyWordHits")
    public List<Integer> unKeyWordHits; //非关键词检出词序号

    /**
     * The words and sentenceInfoSet entries print with Object's default toString, because their
     * classes do not define one.
     */
    @Override
    public String toString() {
        return "TAIOralEvaluationRet{" +
                "sessionId='" + sessionId + '\'' +
                ", requestId='" + requestId + '\'' +
                ", pronAccuracy=" + pronAccuracy +
                ", pronFluency=" + pronFluency +
                ", pronCompletion=" + pronCompletion +
                ", audioUrl='" + audioUrl + '\'' +
                ", words=" + words +
                ", suggestedScore=" + suggestedScore +
                ", sentenceInfoSet=" + sentenceInfoSet +
                ", refTextId=" + refTextId +
                ", keywordHits=" + keywordHits +
                ", unKeyWordHits=" + unKeyWordHits +
                '}';
    }
}
