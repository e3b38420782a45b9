package com.tencent.taisdk;

/**
 * Receives the result or TAIError for a TAIMathCorrection.mathCorrection call.
 */
public interface TAIMathCorrectionCallback {

    /**
     * recognition success callback
     */
    void onSuccess(TAIMathCorrectionRet ret);

    /**
     * recognition failure callback
     */
    void onError(TAIError error);

}
