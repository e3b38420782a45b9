package com.tencent.taisdk;

import com.tencent.taisdkinner.TAIOralEvaluationInner;

/**
 * 口语评测
 */
public class TAIOralEvaluation {
    /**
     * Every method forwards straight to oralInner; no argument is checked or copied here.
     */
    private TAIOralEvaluationInner oralInner;

    public TAIOralEvaluation() {
        // Uses getInstance rather than a constructor, unlike TAIMathCorrection, which creates its
        // own client.
        oralInner = TAIOralEvaluationInner.getInstance();
    }

    /**
     * To sign，used to calculate the signature
     * @param timestamp timestamp of request
     */
    public String getStringToSign(long timestamp) {
        return oralInner.getStringToSign(timestamp);
    }

    /**
     * Set the listening method for real-time evaluation
     * @param listener listener
     */
    public void setListener(TAIOralEvaluationListener listener) {
        oralInner.setListener(listener);
    }

    /**
     * Start recording and evaluation
     * @param param evaluation parameters
     */
    public void startRecordAndEvaluation(TAIOralEvaluationParam param) {
        oralInner.startRecordAndEvaluation(param);
    }

    /**
     * Stop recording and evaluation
     */
    public void stopRecordAndEvaluation() {
        oralInner.stopRecordAndEvaluation();
    }

    /**
     * Is recording
     */
    public boolean isRecording() {
        return oralInner.isRecording();
    }

    /**
     * @param fragSize fragment size
     */
    public void setFragSize(int fragSize) {
        oralInner.setFragSize(fragSize);
    }

    /**
     * Set recorder parameters
     * @param param parameters for recorder
     */
    public void setRecorderParam(TAIRecorderParam param) {
        oralInner.setRecorderParam(param);
    }

    /**
     * File evaluation
     * @param param Parameters for file evaluation
     * @param data Audio data
     */
    public void oralEvaluation(TAIOralEvaluationParam param, TAIOralEvaluationData data) {
        // data carries the audio bytes together with seqId and bEnd for this call.
        oralInner.oralEvaluation(param, data);
    }

}
