/*
 * JNI side of com.tencent.taisdkinner.TAISimpleLame: PCM to MP3 over libmp3lame.
 * Built by the Maven build with gcc here, and with the NDK for a phone.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *glf = NULL;

JNIEXPORT void JNICALL Java_com_tencent_taisdkinner_TAISimpleLame_init(
        JNIEnv *env, jclass cls, jint inSamplerate, jint inChannel,
        jint outSamplerate, jint outBitrate, jint outQuality) {
    if (glf != NULL) {
        lame_close(glf);
    }
    glf = lame_init();
    lame_set_in_samplerate(glf, inSamplerate);
    lame_set_num_channels(glf, inChannel);
    lame_set_out_samplerate(glf, outSamplerate);
    lame_set_brate(glf, outBitrate);
    lame_set_quality(glf, outQuality);
    if (inChannel == 1) {
        lame_set_mode(glf, MONO);
    }
    lame_init_params(glf);
}

JNIEXPORT jint JNICALL Java_com_tencent_taisdkinner_TAISimpleLame_encode(
        JNIEnv *env, jclass cls, jshortArray bufferLeft, jshortArray bufferRight,
        jint samples, jbyteArray mp3buf) {
    if (glf == NULL) {
        return -1;
    }
    jshort *left = (*env)->GetShortArrayElements(env, bufferLeft, NULL);
    jshort *right = (*env)->GetShortArrayElements(env, bufferRight, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);

    int written = lame_encode_buffer(glf, left, right, samples, (unsigned char *) out, outSize);

    (*env)->ReleaseShortArrayElements(env, bufferLeft, left, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, bufferRight, right, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return written;
}
