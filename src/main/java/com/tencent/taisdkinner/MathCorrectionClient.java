/*
 * Validates the common credentials and builds a JSON request for the "Evaluation" action of the
 * hcm service from a TAIMathCorrectionParam. It signs that request through RequestSigner and sends
 * it with HttpsSender. The asynchronous response is parsed into a TAIMathCorrectionRet whose items
 * each carry a correctness flag, formula, answer, optional type and confidence, and a bounding
 * Rect, and is delivered to onSuccess. Validation, transport, server and parse failures go to
 * onError. RequestTracker.finish runs for the params once the callback has handled a response.
 */
package com.tencent.taisdkinner;

import android.graphics.Rect;
import android.util.Base64;

import com.tencent.taisdk.TAICommonParam;
import com.tencent.taisdk.TAIErrCode;
import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIMathCorrectionCallback;
import com.tencent.taisdk.TAIMathCorrectionItem;
import com.tencent.taisdk.TAIMathCorrectionParam;
import com.tencent.taisdk.TAIMathCorrectionRet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MathCorrectionClient {

    /**
     * Shared with TAIOralEvaluationInner, whose param holds its own sessionId.
     */
    static TAIError validateParams(TAICommonParam param, String sessionId) {

        // Checks run in order and only the first failure is returned, so a param missing both
        // appId and secretId reports only "appId invalid".
        if (param.context == null) {
            return TAIError.error(TAIErrCode.PARAM, "context invalid", null);
        }

        if (param.appId == null) {
            return TAIError.error(TAIErrCode.PARAM, "appId invalid", null);
        }

        if (param.secretId == null) {
            return TAIError.error(TAIErrCode.PARAM, "secretId invalid", null);
        }

        // Needs either a signature with its timestamp, or the secret key.
        if ((param.signature == null || param.timestamp == 0) && param.secretKey == null) {
            return TAIError.error(TAIErrCode.PARAM, "signature/timestamp invalid or secretKey invalid", null);
        }

        if (sessionId == null) {
            return TAIError.error(TAIErrCode.PARAM, "sessionId invalid", null);
        }

        // Success is an error object whose code is SUCC, so callers compare code instead of
        // testing for null.
        return TAIError.error(TAIErrCode.SUCC, null, null);
    }

    public String getStringToSign(long timestamp) {

        // Signing this string externally and passing the result as signature with the same
        // timestamp lets buildRequest use it instead of the secret key.
        return RequestSigner.buildStringToSign("hcm.tencentcloudapi.com", "hcm", timestamp);
    }

    public void recognize(final TAIMathCorrectionParam params, final TAIMathCorrectionCallback listener) {

        // Validation errors are delivered synchronously on the calling thread before any network
        // work; later results arrive on the sender's executor thread.
        TAIError retError = validateParams(params, params.sessionId);
        if (retError.code != TAIErrCode.SUCC) {
            listener.onError(retError);
            return ;
        }

        try {
            // NO_WRAP keeps the Base64 text free of line breaks so it goes into a single JSON
            // string.
            String imgBase64 = Base64.encodeToString(params.imageData, Base64.NO_WRAP);

            JSONObject json = new JSONObject();
            json.put("HcmAppid", params.hcmAppId);
            json.put("SessionId", params.sessionId);

            // Image and Url are each added only when non-empty; params.url must be non-null, or
            // length() throws and the outer catch reports it as a JSON error.
            if(imgBase64.length() != 0) {
                json.put("Image", imgBase64);
            }
            if (params.url.length() != 0) {
                json.put("Url", params.url);
            }
            json.put("SupportHorizontalImage", params.supportHorizontalImage);
            json.put("RejectNonArithmeticImage", params.rejectNonArithmeticImage);
            json.put("EnableDispRelatedVertical", params.enableDispRelatedVertical);
            json.put("EnableDispMidresult", params.enableDispMidresult);
            json.put("EnablePdfRecognize", params.enablePdfRecognize);
            json.put("PdfPageIndex", params.pdfPageIndex);
            json.put("LaTex", params.laTex);

            // The action name and API version are fixed here; timestamp and signature only take
            // effect when the caller supplied its own signature.
            HttpsRequest request = RequestSigner.buildRequest(json, "hcm.tencentcloudapi.com", "hcm", "Evaluation", params.signature, params.secretId, params.secretKey, params.token, params.timestamp, params.timeout, params.retryTimes, "2018-11-06");

            HttpsSender.send(request, new TAIHttpsCallback() {
                @Override
                public void onResult(int errorCode, int httpCode, String errorDesc, int retryTimes, String data) {
                    // data is the response text from HttpsSender, which is non-null only when
                    // errorCode is SUCC.
                    if (errorCode == TAIErrCode.SUCC) {
                        //parse response
                        try {
                            // A missing required key (Response, RequestId, SessionId, Items, Item,
                            // ItemString, Answer, ItemCoord or its four fields) throws and is
                            // reported as a JSON error without a RequestId.
                            JSONObject resJson = new JSONObject(data);
                            JSONObject response = resJson.getJSONObject("Response");
                            String requestId = response.getString("RequestId");

                            // A service error arrives inside a 200 response, so it is detected
                            // from the Error object and reported as SERVER with the RequestId;
                            // finish is called here because the return skips the call at the end.
                            if (response.has("Error")) {
                                JSONObject errJson = response.getJSONObject("Error");
                                String message = errJson.getString("Message");
                                listener.onError(TAIError.error(TAIErrCode.SERVER, message, requestId));
                                RequestTracker.finish(params);
                                return ;
                            }

                            String sessionId = response.getString("SessionId");
                            List<TAIMathCorrectionItem> itemArray = new ArrayList<>();
                            JSONArray items = response.getJSONArray("Items");
                            for (int i = 0; i < items.length(); i++){
                                JSONObject correctionItem = items.getJSONObject(i);
                                TAIMathCorrectionItem item = new TAIMathCorrectionItem();
                                // Only the exact string "YES" counts as correct; any other value
                                // yields false.
                                item.result = correctionItem.getString("Item").equals("YES");
                                item.formula = correctionItem.getString("ItemString");
                                item.answer = correctionItem.getString("Answer");
                                // ExpressionType and ItemConf are optional: a missing or
                                // unparsable value falls back to "" or 0 instead of failing the
                                // whole response.
                                try {
                                    item.expressionType = correctionItem.getString("ExpressionType");
                                } catch (Exception e) {
                                    item.expressionType = "";
                                }
                                try {
                                    item.itemConf = (float)correctionItem.getDouble("ItemConf");
                                } catch (Exception e) {
                                    item.itemConf = 0;
                                }

                                // The box comes as origin plus size and is turned into left, top,
                                // right, bottom; X=10, Y=20, Width=30, Height=40 gives Rect(10,
                                // 20, 40, 60).
                                JSONObject coord = correctionItem.getJSONObject("ItemCoord");
                                int x = coord.getInt("X");
                                int y = coord.getInt("Y");
                                int w = coord.getInt("Width");
                                int h = coord.getInt("Height");
                                item.rect = new Rect(x, y, x+w, y+h);

                                itemArray.add(item);
                            }

                            TAIMathCorrectionRet ret = new TAIMathCorrectionRet();
                            ret.sessionId = sessionId;
                            ret.items = itemArray;
                            listener.onSuccess(ret);

                        }catch (Exception e){
                            listener.onError(TAIError.error(TAIErrCode.JSON, e.getMessage(), null));
                        }
                    }else {
                        // Transport failures pass on the sender's code and formatted description,
                        // with an empty RequestId.
                        listener.onError(TAIError.error(errorCode, errorDesc, ""));
                    }

                    RequestTracker.finish(params);
                }
            });
        } catch (Exception e){
            // This catch covers building the JSON and the request, and it does not call
            // RequestTracker.finish.
            listener.onError(TAIError.error(TAIErrCode.JSON, e.getMessage(), null));
        }
    }
}
