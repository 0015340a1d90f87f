/* JNI glue between com.example.super_audio.SimpleLame and LAME (libmp3lame). */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame;

JNIEXPORT void JNICALL Java_com_example_super_1audio_SimpleLame_init(JNIEnv *env, jclass cls, jint inSampleRate,
        jint outChannel, jint outSampleRate, jint outBitrate, jint quality) {
    if (lame) lame_close(lame);
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, outChannel);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_com_example_super_1audio_SimpleLame_encode(JNIEnv *env, jclass cls, jshortArray buffer_l,
        jshortArray buffer_r, jint samples, jbyteArray mp3buf) {
    jshort *left = (*env)->GetShortArrayElements(env, buffer_l, NULL);
    jshort *right = (*env)->GetShortArrayElements(env, buffer_r, NULL);
    jbyte *mp3 = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_buffer(lame, left, right, samples, (unsigned char *) mp3,
            (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseShortArrayElements(env, buffer_l, left, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, buffer_r, right, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, mp3, 0);
    return result;
}

JNIEXPORT jint JNICALL Java_com_example_super_1audio_SimpleLame_flush(JNIEnv *env, jclass cls, jbyteArray mp3buf) {
    jbyte *mp3 = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_flush(lame, (unsigned char *) mp3, (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, mp3, 0);
    return result;
}

JNIEXPORT void JNICALL Java_com_example_super_1audio_SimpleLame_close(JNIEnv *env, jclass cls) {
    lame_close(lame);
    lame = NULL;
}
