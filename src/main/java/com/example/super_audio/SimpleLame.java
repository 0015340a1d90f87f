/*
 * Exposes native encoder entry points as static methods, with no instance state. The four-argument
 * init overload forwards its arguments to the native init with a fixed quality of 5.
 */
package com.example.super_audio;

public class SimpleLame {
    public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
        init(inSampleRate, outChannel, outSampleRate, outBitrate, 5);
    }

    public static native void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality);

    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);

    public static native void close();
}
