/*
 * Holds a static default file location, an int duration and a MediaPlayer that only a getter
 * exposes.
 */
package com.example.super_audio;

import android.media.MediaPlayer;

class AudioModel {
    static String DEFAULT_FILE_LOCATION;

    int subsDurationMillis;

    private MediaPlayer mediaPlayer;

    MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
