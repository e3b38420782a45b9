/*
 * Callback with one method, which receives a TAIError whose code reports success or failure.
 */
package com.tencent.taisdk;

public interface TAIOralEvaluationCallback {

    void onResult(TAIError result);

}
