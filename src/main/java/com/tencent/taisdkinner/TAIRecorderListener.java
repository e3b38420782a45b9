/*
 * Callbacks for audio chunks, end of speech, and volume changes.
 */
package com.tencent.taisdkinner;

public interface TAIRecorderListener {
    void onOutputAudio(AudioChunk audio);
    void onEndOfSpeech(boolean isTimeout);
    void onVolumeChanged(int volume);
}
