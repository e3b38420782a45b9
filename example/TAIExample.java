/*
 * Runs three library calls in turn from one test: a homework image correction, an MP3 file sent as
 * numbered fragments, and a recording whose AudioRecord input is read from a WAV file. Every
 * callback puts exactly one object on the answers queue, and the test thread takes from that queue
 * after each request. This keeps the steps in order and lines each answer up with its request.
 * Credentials and inputs come from system properties. The one TAIOralEvaluation and its Listener
 * serve both oral steps.
 */
package example;

import com.tencent.taisdk.TAICommonParam;
import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIMathCorrection;
import com.tencent.taisdk.TAIMathCorrectionCallback;
import com.tencent.taisdk.TAIMathCorrectionItem;
import com.tencent.taisdk.TAIMathCorrectionParam;
import com.tencent.taisdk.TAIMathCorrectionRet;
import com.tencent.taisdk.TAIOralEvaluation;
import com.tencent.taisdk.TAIOralEvaluationData;
import com.tencent.taisdk.TAIOralEvaluationListener;
import com.tencent.taisdk.TAIOralEvaluationParam;
import com.tencent.taisdk.TAIOralEvaluationRet;
import com.tencent.taisdk.TAIOralEvaluationWord;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * What an app does with the library: corrects a homework image, evaluates an MP3 file handed in
 * as fragments, and records and evaluates speech. Robolectric is the Android host, and the
 * "microphone" plays a WAV file. Run by `mvn -q test -Pexample -Dimage=... -Daudio=... -Dwav=...`.
 */
@RunWith(RobolectricTestRunner.class)
public class TAIExample {

    /**
     * Fragment size in bytes for evaluateFile; a 2500-byte file is sent as 1024, 1024 and 452
     * bytes with seqIds 1, 2 and 3.
     */
    private static final int FRAGMENT = 1024;

    /**
     * Callbacks add and the test thread takes, so this is the only hand-off between them; it is
     * unbounded, so answer never blocks a callback.
     */
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    /**
     * Fills the fields every request shares; appId falls back to "1250000000" when no property is
     * given, while secretId and secretKey stay null if theirs are missing.
     */
    private <T extends TAICommonParam> T credentials(T param) {
        param.context = RuntimeEnvironment.getApplication();
        param.appId = System.getProperty("appId", "1250000000");
        param.secretId = System.getProperty("secretId");
        param.secretKey = System.getProperty("secretKey");
        return param;
    }

    @Test
    public void run() throws Exception {
        // Order matters: each step drains its own answers before the next starts, so a leftover
        // answer would be taken by the wrong step.
        correctHomework(new File(System.getProperty("image")));
        TAIOralEvaluation oral = new TAIOralEvaluation();
        oral.setListener(new Listener());
        evaluateFile(oral, new File(System.getProperty("audio")));
        recordAndEvaluate(oral, new File(System.getProperty("wav")));
    }

    private void correctHomework(File image) throws Exception {
        TAIMathCorrectionParam param = credentials(new TAIMathCorrectionParam());
        param.sessionId = "example-math";
        param.imageData = Files.readAllBytes(image.toPath());
        // Exactly one of onSuccess or onError answers, so the single take below always matches
        // this request.
        new TAIMathCorrection().mathCorrection(param, new TAIMathCorrectionCallback() {
            @Override
            public void onSuccess(TAIMathCorrectionRet ret) {
                for (TAIMathCorrectionItem item : ret.items) {
                    System.out.println("math item: result=" + item.result + " formula='" + item.formula
                            + "' rect=" + item.rect.toShortString());
                }
                answer(ret);
            }

            @Override
            public void onError(TAIError error) {
                System.out.println("math error " + error.code + ": " + error.desc);
                answer(error);
            }
        });
        // Blocks until the callback has answered; without it the answer would stay queued and be
        // taken by evaluateFile as the answer to its first fragment.
        answers.take();
    }

    private TAIOralEvaluationParam oralParam(String sessionId) {
        TAIOralEvaluationParam param = credentials(new TAIOralEvaluationParam());
        param.sessionId = sessionId;
        // refText may be null when the property is absent; it is passed through as is.
        param.refText = System.getProperty("refText");
        return param;
    }

    private void evaluateFile(TAIOralEvaluation oral, File audio) throws Exception {
        TAIOralEvaluationParam param = oralParam("example-file");
        byte[] mp3 = Files.readAllBytes(audio.toPath());
        // start walks the file in FRAGMENT steps while seqId counts from 1; an empty file runs no
        // iteration and sends nothing.
        for (int start = 0, seqId = 1; start < mp3.length; start += FRAGMENT, seqId++) {
            TAIOralEvaluationData data = new TAIOralEvaluationData();
            data.seqId = seqId;
            // True for the fragment that reaches the end: for 2048 bytes the second fragment
            // (start 1024) is final, so no empty fragment follows.
            data.bEnd = start + FRAGMENT >= mp3.length;
            // The upper bound is clamped, so the last fragment carries only the bytes that remain.
            data.audio = Arrays.copyOfRange(mp3, start, Math.min(mp3.length, start + FRAGMENT));
            data.length = data.audio.length;
            oral.oralEvaluation(param, data);
            // One fragment is in flight at a time; the first error stops the loop, so later
            // fragments are never sent.
            if (answers.take() instanceof TAIError) {
                return;
            }
        }
    }

    private void recordAndEvaluate(TAIOralEvaluation oral, File wav) throws Exception {
        // Opened by the audio source once the WAV file runs short, which tells the test thread
        // that the recording has used up its input.
        CountDownLatch fileEnd = new CountDownLatch(1);
        // AudioSystem parses the WAV header, so the stream yields only sample bytes, which the
        // source reads as 16-bit little-endian mono.
        InputStream pcm = AudioSystem.getAudioInputStream(wav);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                int samples = 0;
                try {
                    // readNBytes returns fewer bytes only at the end of the stream, so a short
                    // read marks the end of the file.
                    byte[] bytes = pcm.readNBytes(sizeInShorts * 2);
                    samples = bytes.length / 2;
                    for (int i = 0; i < samples; i++) {
                        // Little-endian: the low byte is masked to stop sign extension and the
                        // high byte keeps the sign; bytes 0x34, 0x12 give 0x1234, and 0x00, 0xFF
                        // give -256.
                        audioData[offsetInShorts + i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
                    }
                    // sizeInShorts / 16 milliseconds, so a read of 1600 samples sleeps 100 ms.
                    Thread.sleep(sizeInShorts / 16); // real time at 16 kHz
                } catch (Exception e) {
                    // A failed read counts as no samples, which also ends the recording through
                    // the check below.
                    samples = 0;
                }
                // May run on several reads after the end; counting down a latch already at zero
                // does nothing.
                if (samples < sizeInShorts) {
                    fileEnd.countDown();
                }
                return samples;
            }
        });
        TAIOralEvaluationParam param = oralParam("example-record");
        // The recorder writes every encoded byte to this path as well as sending it.
        File saved = File.createTempFile("recording", ".mp3");
        param.audioPath = saved.getPath();
        oral.startRecordAndEvaluation(param);
        // Waits for the whole WAV to be consumed before stopping, so the recording covers the
        // entire file.
        fileEnd.await();
        oral.stopRecordAndEvaluation();
        // Intermediate answers are TAIOralEvaluationData; the loop ends at the first final result
        // or error.
        while (answers.take() instanceof TAIOralEvaluationData) {
            // until the final result or an error
        }
        System.out.println("recording saved to " + saved.getPath());
    }

    private void answer(Object result) {
        answers.add(result);
    }

    /**
     * Each of the three evaluation callbacks answers exactly once, while the volume and
     * end-of-speech callbacks add nothing, so only answers are counted on the queue.
     */
    private class Listener implements TAIOralEvaluationListener {
        @Override
        public void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet ret) {
            System.out.println("seqId " + data.seqId + ": " + ret.status + ", accuracy " + ret.pronAccuracy);
            answer(data);
        }

        @Override
        public void onFinalEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet ret) {
            StringBuilder words = new StringBuilder();
            // Builds " word=accuracy" for each word of the final result.
            for (TAIOralEvaluationWord word : ret.words) {
                words.append(' ').append(word.word).append('=').append(word.pronAccuracy);
            }
            System.out.println("seqId " + data.seqId + ": " + ret.status + ", session " + ret.sessionId
                    + ", score " + ret.suggestedScore + ", accuracy " + ret.pronAccuracy
                    + ", fluency " + ret.pronFluency + ", completion " + ret.pronCompletion
                    + ", words:" + words);
            answer(ret);
        }

        @Override
        public void onEvaluationError(TAIOralEvaluationData data, TAIError error) {
            System.out.println("oral error " + error.code + ": " + error.desc);
            answer(error);
        }

        /**
         * Left empty so volume reports do not show up in the answers queue.
         */
        @Override
        public void onVolumeChanged(int volume) {
        }

        @Override
        public void onEndOfSpeech(boolean isEnd) {
        }
    }
}
