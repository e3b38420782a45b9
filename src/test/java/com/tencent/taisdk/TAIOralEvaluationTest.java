/*
 * Drives TAIOralEvaluation against the service started by CloudStub, both with chunks handed in
 * and with recordings. Events turns each callback into an entry on a queue. It also keeps the
 * volume readings and a latch for end of speech. microphone feeds Robolectric's AudioRecord with a
 * 440 Hz tone or silence at real-time pace. The tests check answer kinds and seqId order, errors
 * for bad params and keys, ONCE mode, silence detection and the saved MP3 file.
 */
package com.tencent.taisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TAIOralEvaluationTest {

    /** What the listener was told, in order: "data", "final" or "error", with its data and result. */
    private static class Events implements TAIOralEvaluationListener {
        /**
         * Entries are {kind, data, ret or error}, in the order the callbacks ran.
         */
        final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        /**
         * The recorder thread adds while the test thread reads, hence a copy-on-write list.
         */
        final List<Integer> volumes = new CopyOnWriteArrayList<>();
        /**
         * Opens at the first end-of-speech report; later reports change nothing.
         */
        final CountDownLatch endOfSpeech = new CountDownLatch(1);

        @Override
        public void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet ret) {
            results.add(new Object[] {"data", data, ret});
        }

        @Override
        public void onFinalEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet ret) {
            results.add(new Object[] {"final", data, ret});
        }

        @Override
        public void onEvaluationError(TAIOralEvaluationData data, TAIError error) {
            results.add(new Object[] {"error", data, error});
        }

        @Override
        public void onVolumeChanged(int volume) {
            volumes.add(volume);
        }

        @Override
        public void onEndOfSpeech(boolean isEnd) {
            endOfSpeech.countDown();
        }

        Object[] next() throws InterruptedException {
            // The timeout turns a missing callback into a failure instead of a hung test.
            Object[] event = results.poll(20, TimeUnit.SECONDS);
            if (event == null) {
                throw new AssertionError("no answer from the library");
            }
            return event;
        }
    }

    /**
     * JUnit builds a new test object per test method, so each test has its own instance and
     * Events.
     */
    private final TAIOralEvaluation oral = new TAIOralEvaluation();
    private final Events events = new Events();

    private TAIOralEvaluationParam param(String sessionId) throws Exception {
        oral.setListener(events);
        TAIOralEvaluationParam param = CloudStub.signedIn(new TAIOralEvaluationParam());
        param.sessionId = sessionId;
        param.refText = "how are you";
        return param;
    }

    private static TAIOralEvaluationData chunk(int seqId, boolean bEnd) {
        TAIOralEvaluationData data = new TAIOralEvaluationData();
        data.seqId = seqId;
        data.bEnd = bEnd;
        // The same five bytes go in every handed-in chunk.
        data.audio = new byte[] {(byte) 0xFF, (byte) 0xF3, 1, 2, 3};
        data.length = data.audio.length;
        return data;
    }

    /** Plays to the AudioRecord a 440 Hz tone, or silence, paced at real time. */
    private static void microphone(int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads so the tone's phase runs on without a jump between
            // buffers.
            private long sample = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++, sample++) {
                    // Value is amplitude × sin(2π × 440 × n / 16000); amplitude 8000 swings
                    // between −8000 and 8000, and amplitude 0 gives all zeros.
                    audioData[offsetInShorts + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * sample / 16000));
                }
                try {
                    // sizeInShorts / 16 ms matches 16 kHz: a 1600-sample read sleeps 100 ms.
                    Thread.sleep(sizeInShorts / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every read is full, so this microphone never ends a recording by itself.
                return sizeInShorts;
            }
        });
    }

    @After
    public void clearMicrophone() {
        // Removes the source so no later test records this test's tone or silence.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void streamsHandedInAudio() throws Exception {
        TAIOralEvaluationParam param = param("oral-stream");
        // Chunks 1 and 2 are not final, so each gets a "data" answer with status Evaluating before
        // the next is sent.
        for (int seqId = 1; seqId <= 2; seqId++) {
            oral.oralEvaluation(param, chunk(seqId, false));
            Object[] event = events.next();
            assertEquals("data", event[0]);
            assertEquals("Evaluating", ((TAIOralEvaluationRet) event[2]).status);
        }
        oral.oralEvaluation(param, chunk(3, true));
        Object[] event = events.next();
        assertEquals("final", event[0]);
        TAIOralEvaluationRet ret = (TAIOralEvaluationRet) event[2];
        assertEquals("oral-stream", ret.sessionId);
        // Three words for "how are you"; the second is "are", with matchTag 0.
        assertEquals(3, ret.words.size());
        assertEquals("are", ret.words.get(1).referenceWord);
        assertEquals(0, ret.words.get(1).matchTag);
    }

    @Test
    public void badParamsAndCredentialsAreReported() throws Exception {
        // A null sessionId is refused with PARAM; the same param is then reused with a session id
        // and a wrong key to get a SERVER error.
        TAIOralEvaluationParam param = param(null);
        oral.oralEvaluation(param, chunk(1, true));
        assertEquals(TAIErrCode.PARAM, ((TAIError) events.next()[2]).code);

        param.sessionId = "oral-wrong-key";
        param.secretKey = "wrong";
        oral.oralEvaluation(param, chunk(1, true));
        TAIError error = (TAIError) events.next()[2];
        assertEquals(TAIErrCode.SERVER, error.code);
        assertEquals("The provided credentials could not be validated.", error.desc);
    }

    @Test
    public void recordsAndEvaluatesInOrder() throws Exception {
        // For a tone of amplitude 8000 the mean power is 8000² / 2 = 3.2e7, which the recorder's
        // volume reports as 10 × log10(3.2e7) ≈ 75.
        microphone(8000);
        File mp3 = File.createTempFile("recording", ".mp3");
        TAIOralEvaluationParam param = param("oral-record");
        param.audioPath = mp3.getPath();
        TAIRecorderParam recorderParam = new TAIRecorderParam();
        recorderParam.fragSize = 300;
        oral.setRecorderParam(recorderParam);

        oral.startRecordAndEvaluation(param);
        // True at once, since start sets the recording flag before it returns.
        assertTrue(oral.isRecording());
        int seqId = 0;
        // The first three answers are data for seqIds 1, 2 and 3, in order, because recorded
        // chunks are sent one at a time.
        for (; seqId < 3; seqId++) {
            Object[] event = events.next();
            assertEquals("data", event[0]);
            assertEquals(seqId + 1, ((TAIOralEvaluationData) event[1]).seqId);
        }
        oral.stopRecordAndEvaluation();
        // Stop waits for the recorder thread, so the flag is already false here.
        assertFalse(oral.isRecording());
        Object[] event;
        // Remaining answers keep counting up; if data runs to seqId 7, the final answer below must
        // carry 8.
        while ((event = events.next())[0].equals("data")) {
            assertEquals(++seqId, ((TAIOralEvaluationData) event[1]).seqId);
        }
        assertEquals("final", event[0]);
        assertEquals(seqId + 1, ((TAIOralEvaluationData) event[1]).seqId);
        assertEquals("Finished", ((TAIOralEvaluationRet) event[2]).status);

        // The file written through audioPath must exist and start with the bytes checked below.
        byte[] saved = Files.readAllBytes(mp3.toPath());
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xF3, saved[1]);
        // At least one reading must be above the recorder's threshold db.
        assertTrue(events.volumes.stream().anyMatch(v -> v > recorderParam.db));
    }

    @Test
    public void onceModeSendsTheWholeRecordingAtTheStop() throws Exception {
        microphone(8000);
        TAIOralEvaluationParam param = param("oral-once");
        // ONCE turns fragmenting off, so the recorder holds everything until it stops.
        param.workMode = TAIOralEvaluationWorkMode.ONCE;
        TAIRecorderParam recorderParam = new TAIRecorderParam();
        recorderParam.fragSize = 300;
        oral.setRecorderParam(recorderParam);
        oral.startRecordAndEvaluation(param);
        Thread.sleep(500);
        // 500 ms of recording produce no answer, since no chunk is handed out before the stop.
        assertTrue(events.results.isEmpty());
        oral.stopRecordAndEvaluation();
        Object[] event = events.next();
        assertEquals("final", event[0]);
        // The whole recording arrives as one chunk with seqId 1 and more than 1000 bytes.
        assertEquals(1, ((TAIOralEvaluationData) event[1]).seqId);
        assertTrue(((TAIOralEvaluationData) event[1]).audio.length > 1000);
    }

    @Test
    public void silenceEndsSpeech() throws Exception {
        // Each 1600-sample read of silence has volume 0 and adds 100 ms of silence, so with db
        // above 0 the third read reaches the 300 ms interval.
        microphone(0);
        TAIRecorderParam recorderParam = new TAIRecorderParam();
        recorderParam.vadEnable = true;
        recorderParam.vadInterval = 300;
        oral.setRecorderParam(recorderParam);
        oral.startRecordAndEvaluation(param("oral-silence"));
        // End of speech is only reported; the recording keeps going until the test stops it.
        assertTrue(events.endOfSpeech.await(10, TimeUnit.SECONDS));
        oral.stopRecordAndEvaluation();
        Object[] event;
        while ((event = events.next())[0].equals("data")) {
            // the chunks before the last
        }
        assertEquals("final", event[0]);
    }

    @Test
    public void recordingWithoutAppIdIsRefused() throws Exception {
        // Without appId the param fails validation, so the error arrives and the recorder never
        // starts.
        TAIOralEvaluationParam param = param("oral-no-app");
        param.appId = null;
        oral.startRecordAndEvaluation(param);
        assertEquals(TAIErrCode.PARAM, ((TAIError) events.next()[2]).code);
        assertFalse(oral.isRecording());
    }
}
