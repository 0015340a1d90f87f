/*
 * Declares the recorder and volume operations the plugin offers; each one reports its outcome
 * through the supplied MethodChannel.Result.
 */
package com.example.super_audio;

import io.flutter.plugin.common.MethodChannel;

interface AudioInterface {
    void startRecorder(int numChannels, int sampleRate, Integer bitRate, int androidEncoder,
                       MethodChannel.Result result);

    void stopRecorder(MethodChannel.Result result);

    void setSubscriptionDuration(double sec, MethodChannel.Result result);

    void setVolume(double volume, MethodChannel.Result result);
}
