/*
 * Detail for one phone within a word result, filled by Gson from the JSON keys given in each
 * SerializedName; several Java names differ from their keys, such as rLetter for ReferenceLetter.
 */
package com.tencent.taisdk;

import com.google.gson.annotations.SerializedName;

public class TAIOralEvaluationPhoneInfo {

    @SerializedName("DetectedStress")
    public boolean detectedStress;

    @SerializedName("Stress")
    public boolean stress;

    @SerializedName("Phone")
    public String phone;

    @SerializedName("ReferenceLetter")
    public String rLetter;

    @SerializedName("ReferencePhone")
    public String referencePhone;

    @SerializedName("MemBeginTime")
    public int beginTime;

    @SerializedName("MemEndTime")
    public int endTime;

    @SerializedName("PronAccuracy")
    public double pronAccuracy;

}
