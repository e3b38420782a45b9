/*
 * Sends audio to the soe service for oral evaluation and reports each answer to one listener, on
 * two paths. oralEvaluation validates and sends one caller-supplied chunk at once.
 * startRecordAndEvaluation validates, keeps the param and starts TAIRecorder, which calls
 * onOutputAudio back with encoded chunks. These chunks go into recordQueue and are sent one at a
 * time: each answer runs sendNextRecorded, which sends the next chunk. evaluate builds the signed
 * TransmitOralProcessWithInit request and turns the reply into a data, final or error callback.
 */
package com.tencent.taisdkinner;

import android.util.Base64;

import com.google.gson.Gson;
import com.tencent.taisdk.TAIErrCode;
import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIOralEvaluationData;
import com.tencent.taisdk.TAIOralEvaluationHostType;
import com.tencent.taisdk.TAIOralEvaluationListener;
import com.tencent.taisdk.TAIOralEvaluationParam;
import com.tencent.taisdk.TAIOralEvaluationRet;
import com.tencent.taisdk.TAIOralEvaluationWorkMode;
import com.tencent.taisdk.TAIRecorderParam;

import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * Oral evaluation against the soe service, of audio handed in or recorded by TAIRecorder.
 */
public class TAIOralEvaluationInner implements TAIRecorderListener {

    /**
     * One shared instance, so listener, recorder settings and the recording queue are common to
     * every caller.
     */
    private static TAIOralEvaluationInner instance = new TAIOralEvaluationInner();

    /**
     * Called with no null check on every path, so it must be set before any evaluation or
     * recording starts.
     */
    private TAIOralEvaluationListener listener;
    /**
     * setFragSize writes into whatever object is held here, including one a caller passed to
     * setRecorderParam.
     */
    private TAIRecorderParam recorderParam = new TAIRecorderParam();
    /**
     * Passing this makes the recorder thread call onOutputAudio, onVolumeChanged and
     * onEndOfSpeech.
     */
    private final TAIRecorder recorder = new TAIRecorder(this);
    /**
     * Kept from startRecordAndEvaluation and used for every chunk of that recording, since the
     * recorder's callbacks carry no param.
     */
    private TAIOralEvaluationParam recordParam;
    /**
     * Recorded chunks wait here until the answer to the one before arrives.
     */
    private final ArrayDeque<TAIOralEvaluationData> recordQueue = new ArrayDeque<>();
    /**
     * True from the moment a recorded chunk is taken for sending until the queue is found empty;
     * read and written only under the recordQueue lock.
     */
    private boolean sending = false;

    private TAIOralEvaluationInner() {}

    public static TAIOralEvaluationInner getInstance() {
        return instance;
    }

    /**
     * Builds the string a caller signs for an external signature; it always uses the domestic soe
     * host, whatever hostType is set.
     */
    public String getStringToSign(long timestamp) {
        return RequestSigner.buildStringToSign("soe.tencentcloudapi.com", "soe", timestamp);
    }

    public void setListener(TAIOralEvaluationListener listener) {
        this.listener = listener;
    }

    public void setRecorderParam(TAIRecorderParam param) {
        this.recorderParam = param;
    }

    public void setFragSize(int fragSize) {
        recorderParam.fragSize = fragSize;
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    public void startRecordAndEvaluation(TAIOralEvaluationParam param) {
        // On failure the error goes to the listener with null data and the recorder is not
        // started.
        TAIError retError = MathCorrectionClient.validateParams(param, param.sessionId);
        if (retError.code != TAIErrCode.SUCC) {
            listener.onEvaluationError(null, retError);
            return;
        }
        recordParam = param;
        // ONCE mode or fragEnable false turns fragmenting off, so the recorder hands out a single
        // chunk when it stops.
        boolean fragment = recorderParam.fragEnable && param.workMode != TAIOralEvaluationWorkMode.ONCE;
        recorder.start(recorderParam, fragment, param.audioPath);
    }

    public void stopRecordAndEvaluation() {
        // TAIRecorder.stop waits for the recording thread unless it is that thread, so the last
        // chunk has reached onOutputAudio on return; its answer still comes later.
        recorder.stop();
    }

    public void oralEvaluation(TAIOralEvaluationParam param, TAIOralEvaluationData data) {
        TAIError retError = MathCorrectionClient.validateParams(param, param.sessionId);
        if (retError.code != TAIErrCode.SUCC) {
            listener.onEvaluationError(data, retError);
            return;
        }
        // No queue here: the caller keeps the order by waiting for each answer before sending the
        // next chunk.
        evaluate(param, data, null);
    }

    @Override
    public void onOutputAudio(AudioChunk audio) {
        TAIOralEvaluationData data = new TAIOralEvaluationData();
        data.seqId = audio.seqId;
        data.bEnd = audio.bEnd;
        data.audio = audio.audio;
        data.length = audio.audio.length;
        // Adding and checking sending under the same lock that sendNextRecorded polls under means
        // a chunk added while the queue drains is either polled by that loop or starts a new send,
        // never left behind.
        synchronized (recordQueue) {
            recordQueue.add(data);
            // A chunk is in flight; its answer will run sendNextRecorded, which picks this one up.
            if (sending) {
                return;
            }
            sending = true;
        }
        // Sent outside the lock so the recorder thread is not held while the request is built.
        sendNextRecorded();
    }

    @Override
    public void onEndOfSpeech(boolean isTimeout) {
        listener.onEndOfSpeech(isTimeout);
    }

    @Override
    public void onVolumeChanged(int volume) {
        listener.onVolumeChanged(volume);
    }

    /**
     * Example: chunks 1, 2 and 3 arrive quickly; 1 is sent and 2 and 3 wait; answer 1 sends 2,
     * answer 2 sends 3, and answer 3 finds the queue empty and clears sending.
     */
    private void sendNextRecorded() {
        TAIOralEvaluationData data;
        synchronized (recordQueue) {
            data = recordQueue.poll();
            if (data == null) {
                sending = false;
                return;
            }
        }
        // next runs only after the listener has the answer, so recorded answers reach the listener
        // in seqId order.
        evaluate(recordParam, data, new Runnable() {
            @Override
            public void run() {
                sendNextRecorded();
            }
        });
    }

    /**
     * Sends one chunk and gives its answer to the listener, then runs next, if any.
     */
    private void evaluate(final TAIOralEvaluationParam param, final TAIOralEvaluationData data, final Runnable next) {
        // Booleans go out as 1 or 0, the audio as one Base64 line with no breaks, and
        // VoiceEncodeType is always 1.
        try {
            JSONObject json = new JSONObject();
            json.put("SeqId", data.seqId);
            json.put("IsEnd", data.bEnd ? 1 : 0);
            json.put("VoiceFileType", param.fileType);
            json.put("VoiceEncodeType", 1);
            json.put("UserVoiceData", Base64.encodeToString(data.audio, Base64.NO_WRAP));
            json.put("SessionId", param.sessionId);
            json.put("RefText", param.refText);
            json.put("WorkMode", param.workMode);
            json.put("EvalMode", param.evalMode);
            json.put("ScoreCoeff", param.scoreCoeff);
            json.put("StorageMode", param.storageMode);
            json.put("ServerType", param.serverType);
            json.put("TextMode", param.textMode);
            json.put("SentenceInfoEnabled", param.sentenceInfoEnabled ? 1 : 0);
            json.put("IsFixOn", param.isFixOn ? 1 : 0);
            // SoeAppId and Keyword are left out of the body entirely when null.
            if (param.soeAppId != null) {
                json.put("SoeAppId", param.soeAppId);
            }
            if (param.keyword != null) {
                json.put("Keyword", param.keyword);
            }

            // OVERSEAS picks the international host; any other hostType uses the domestic one.
            String domain = param.hostType == TAIOralEvaluationHostType.OVERSEAS
                    ? "soe.intl.tencentcloudapi.com" : "soe.tencentcloudapi.com";
            // signature and timestamp let a caller sign outside the library, in which case
            // secretKey may be null.
            HttpsRequest request = RequestSigner.buildRequest(json, domain, "soe", "TransmitOralProcessWithInit", param.signature, param.secretId, param.secretKey, param.token, param.timestamp, param.timeout, param.retryTimes, "2018-07-24");

            HttpsSender.send(request, new TAIHttpsCallback() {
                @Override
                public void onResult(int errorCode, int httpCode, String errorDesc, int retryTimes, String result) {
                    if (errorCode == TAIErrCode.SUCC) {
                        try {
                            JSONObject response = new JSONObject(result).getJSONObject("Response");
                            // A successful transfer can still carry an Error object; it becomes a
                            // SERVER error with the service's message and RequestId, or "" when
                            // RequestId is absent.
                            if (response.has("Error")) {
                                String message = response.getJSONObject("Error").getString("Message");
                                listener.onEvaluationError(data, TAIError.error(TAIErrCode.SERVER, message, response.optString("RequestId")));
                            } else {
                                TAIOralEvaluationRet ret = new Gson().fromJson(response.toString(), TAIOralEvaluationRet.class);
                                // bEnd alone decides between a final and an intermediate answer.
                                if (data.bEnd) {
                                    listener.onFinalEvaluationData(data, ret);
                                } else {
                                    listener.onEvaluationData(data, ret);
                                }
                            }
                        } catch (Exception e) {
                            // A reply that is not the expected JSON is reported as a JSON error.
                            listener.onEvaluationError(data, TAIError.error(TAIErrCode.JSON, e.getMessage(), null));
                        }
                    } else {
                        // Transport failures pass the sender's own error code and text through
                        // with an empty request id.
                        listener.onEvaluationError(data, TAIError.error(errorCode, errorDesc, ""));
                    }
                    // Runs after any outcome, so one failed chunk does not stall the rest of a
                    // recording.
                    if (next != null) {
                        next.run();
                    }
                }
            });
        } catch (Exception e) {
            // Failure while building the request is also reported per chunk, and the queue still
            // moves on.
            listener.onEvaluationError(data, TAIError.error(TAIErrCode.JSON, e.getMessage(), null));
            if (next != null) {
                next.run();
            }
        }
    }
}
