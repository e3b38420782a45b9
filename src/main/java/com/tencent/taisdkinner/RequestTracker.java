package com.tencent.taisdkinner;

import android.util.Log;

import com.google.gson.Gson;
import com.tencent.taisdk.TAIMathCorrectionParam;

/**
 * Records each finished request in the Android log as one JSON line of a TAIReportParam.
 */
public class RequestTracker {

    private static final String TAG = "RequestTracker";

    /**
     * The secret key is never copied into the report.
     */
    public static void finish(TAIMathCorrectionParam params) {
        TAIReportParam report = new TAIReportParam();
        report.appId = params.appId;
        report.secretId = params.secretId;
        report.sessionId = params.sessionId;
        report.timeout = params.timeout;
        report.retryTimes = params.retryTimes;
        // Gson leaves null fields out by default, so an unset field does not appear in the logged
        // line.
        Log.i(TAG, new Gson().toJson(report));
    }
}
