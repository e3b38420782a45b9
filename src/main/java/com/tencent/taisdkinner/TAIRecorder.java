package com.tencent.taisdkinner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tencent.taisdk.TAIRecorderParam;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone, encodes it to MP3 with TAISimpleLame and
 * hands it to its listener in chunks, with the volume and the end of speech.
 */
public class TAIRecorder {

    private static final int SAMPLE_RATE = 16000;
    /**
     * 1600 samples, or 3200 bytes, per read.
     */
    private static final int BUFFER_SAMPLES = SAMPLE_RATE / 10; // 100 ms
    private static final int MP3_BITRATE = 32;
    private static final int MP3_QUALITY = 7;

    private final TAIRecorderListener listener;
    private volatile boolean recording = false;
    private Thread thread;

    public TAIRecorder(TAIRecorderListener listener) {
        this.listener = listener;
    }

    /**
     * @param fragment hand out a chunk for every param.fragSize bytes; else one chunk at the stop
     * @param audioPath the file that receives every encoded byte, or null
     */
    public synchronized void start(final TAIRecorderParam param, final boolean fragment, final String audioPath) {
        // A second start while recording is ignored.
        if (recording) {
            return;
        }
        System.loadLibrary("taisimplelame");
        // Set before the thread starts, so isRecording is already true when start returns.
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(param, fragment, audioPath);
            }
        }, "TAIRecorder");
        thread.start();
    }

    /**
     * Stops the recording; the recorder then hands out what is left as the last chunk.
     */
    public void stop() {
        Thread running;
        synchronized (this) {
            recording = false;
            running = thread;
        }
        // The recording thread can reach stop through a listener callback. Joining itself would
        // never return, so only other threads wait.
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    private void record(TAIRecorderParam param, boolean fragment, String audioPath) {
        // At least 100 ms of 16-bit samples (3200 bytes), or the platform minimum if that is
        // larger.
        int bufferSize = Math.max(BUFFER_SAMPLES * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        TAISimpleLame.init(SAMPLE_RATE, 1, SAMPLE_RATE, MP3_BITRATE, MP3_QUALITY);
        short[] pcm = new short[BUFFER_SAMPLES];
        // Room for the encoded output of one full buffer: 7200 + 1600 * 5 / 4 = 9200 bytes.
        byte[] mp3 = new byte[7200 + BUFFER_SAMPLES * 5 / 4];
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int seqId = 1;
        long silentMs = 0;
        boolean speechEnded = false;
        FileOutputStream file = null;
        try {
            if (audioPath != null) {
                file = new FileOutputStream(audioPath);
            }
            audioRecord.startRecording();
            while (recording) {
                // A negative count is an error and ends recording. Zero is read again.
                int samples = audioRecord.read(pcm, 0, pcm.length);
                if (samples < 0) {
                    break;
                }
                if (samples == 0) {
                    continue;
                }
                int volume = volume(pcm, samples);
                listener.onVolumeChanged(volume);
                if (param.vadEnable && !speechEnded) {
                    // Adds the length of each quiet buffer, and any louder buffer resets the
                    // count. 1600 samples add 100 ms, so a vadInterval of 300 fires after three
                    // quiet buffers. End of speech is reported once per recording, and recording
                    // goes on.
                    silentMs = volume < param.db ? silentMs + samples * 1000L / SAMPLE_RATE : 0;
                    if (silentMs >= param.vadInterval) {
                        speechEnded = true;
                        listener.onEndOfSpeech(true);
                    }
                }
                int encoded = TAISimpleLame.encode(pcm, pcm, samples, mp3);
                if (encoded > 0) {
                    // The file gets every encoded byte, whether or not it has been handed out as a
                    // chunk yet.
                    if (file != null) {
                        file.write(mp3, 0, encoded);
                    }
                    pending.write(mp3, 0, encoded);
                }
                // Cuts exactly fragSize bytes per chunk and keeps the rest pending. With fragSize
                // 300 and 700 pending bytes, two chunks go out and 100 bytes wait. Without
                // fragment, everything waits for the end.
                while (fragment && pending.size() >= param.fragSize) {
                    byte[] all = pending.toByteArray();
                    listener.onOutputAudio(chunk(Arrays.copyOf(all, param.fragSize), seqId++, false));
                    pending.reset();
                    pending.write(all, param.fragSize, all.length - param.fragSize);
                }
            }
        } catch (IOException e) {
            // the file could not be written: what was recorded so far still goes out
        } finally {
            // Also cleared when the loop ends by a read error or an IOException, so isRecording
            // reports false.
            recording = false;
            audioRecord.stop();
            audioRecord.release();
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
        // However the loop ended, the remainder goes out as the bEnd chunk, possibly empty. In
        // ONCE mode this is the only chunk, with seqId 1.
        listener.onOutputAudio(chunk(pending.toByteArray(), seqId, true));
    }

    private static AudioChunk chunk(byte[] audio, int seqId, boolean bEnd) {
        AudioChunk chunk = new AudioChunk();
        chunk.audio = audio;
        chunk.seqId = seqId;
        chunk.bEnd = bEnd;
        return chunk;
    }

    /**
     * Mean power in dB over a sample value of 1: 0 for silence, about 90 at full scale, at most 120.
     */
    private static int volume(short[] pcm, int samples) {
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            sum += (double) pcm[i] * pcm[i];
        }
        double mean = sum / samples;
        // Returns 0 before log10 for silence. The caller never passes zero samples. A sine of
        // amplitude 8000 has a mean of 3.2e7, about 75 dB.
        if (mean <= 1) {
            return 0;
        }
        return (int) Math.min(120, 10 * Math.log10(mean));
    }
}
