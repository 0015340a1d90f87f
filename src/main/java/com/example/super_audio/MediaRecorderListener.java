/*
 * Callback for the end of a recording, given a duration and an MP3 path.
 */
package com.example.super_audio;

public interface MediaRecorderListener {

    void onRecorderFinish(int duration, String mp3path);
}
