/*
 * Receives an HTTPS outcome: codes, description, attempt count and body.
 */
package com.tencent.taisdkinner;

public interface TAIHttpsCallback {
    void onResult(int errorCode, int httpCode, String errorDesc, int retryTimes, String data);
}
