/*
 * Thin facade: math-correction requests and string-to-sign requests go to one MathCorrectionClient
 * that each instance creates, and results come back through the callback.
 */
package com.tencent.taisdk;

import com.tencent.taisdkinner.MathCorrectionClient;

public class TAIMathCorrection {

    private MathCorrectionClient mathInner;

    public TAIMathCorrection() {
        mathInner = new MathCorrectionClient();
    }

    public String getStringToSign(long timestamp) {
        return mathInner.getStringToSign(timestamp);
    }

    public void mathCorrection(TAIMathCorrectionParam param, TAIMathCorrectionCallback callback) {
        mathInner.recognize(param, callback);
    }

}
