package com.tencent.taisdkinner;

/**
 * Static JNI bridge to a native MP3 encoder; init must run before encode, since encode relies on
 * the configured rates.
 */
public class TAISimpleLame {

    /**
     * Initialization.
     *
     * @param inSamplerate    : PCM buffer sample rate.
     * @param inChannel       : PCM buffer channel.
     * @param outSamplerate   : MP3 buffer sample rate.
     * @param outBitrate      : MP3 buffer bitrate.
     * @param outQuality      : MP3 buffer quality.
     */
    public static native void init(
            int inSamplerate,
            int inChannel,
            int outSamplerate,
            int outBitrate,
            int outQuality);

    /**
     * Encoding.
     *
     * @param bufferLeft      : left PCM samples.
     * @param bufferRight     : right PCM samples.
     * @param samples         : samples for single channel.
     * @param mp3buf          : buffer to store mp3.
     */
    public static native int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf);
}
