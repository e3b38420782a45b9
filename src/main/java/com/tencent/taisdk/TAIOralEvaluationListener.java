/*
 * Receives streaming evaluation events: partial results, final results and errors, each with its
 * audio chunk, plus volume and end-of-speech updates.
 */
package com.tencent.taisdk;

public interface TAIOralEvaluationListener {

    void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet ret);
    void onFinalEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet ret);
    void onEvaluationError(TAIOralEvaluationData data, TAIError error);

    void onVolumeChanged(int volume);
    void onEndOfSpeech(boolean isEnd);

}
