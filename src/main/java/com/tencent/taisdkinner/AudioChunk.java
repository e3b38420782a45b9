package com.tencent.taisdkinner;

/**
 * One fragment of encoded audio from the recorder.
 */
public class AudioChunk {
    public byte[] audio;
    public int seqId;
    /**
     * True only on the last chunk of a recording.
     */
    public boolean bEnd;
}
