/*
 * Handles calls on the "super_audio" Flutter method channel for recording and playback settings.
 * registerWith creates the channel, installs one plugin instance as both the call handler and the
 * permission-result listener, and keeps the registrar in a static field. onMethodCall unpacks
 * arguments and dispatches by method name. startRecorder builds a timestamped MP3 path, starts
 * LameMp3Manager.instance with it and returns the path, and stopRecorder stops that manager and
 * returns the same path. registerWith must run before startRecorder, which reads the static
 * registrar.
 */
package com.example.super_audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * SuperAudioPlugin
 */
public class SuperAudioPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener,
        AudioInterface, MediaRecorderListener {
    /**
     * Also serves as the error code when recording permissions are missing.
     */
    static final String TAG = "SuperAudioPlugin";

    private static final String ERR_UNKNOWN = "ERR_UNKNOWN";

    /**
     * Holds the media player that setVolume checks and the subscription interval that
     * setSubscriptionDuration writes.
     */
    private final AudioModel model = new AudioModel();
    /**
     * Static so that startRecorder can reach the current activity for permission checks; it is
     * assigned in registerWith.
     */
    private static PluginRegistry.Registrar reg;

    /**
     * Replaced on each successful startRecorder and returned again by stopRecorder; it is null
     * until the first recording starts.
     */
    private String mp3Path;

    private final Handler recordHandler = new Handler();

    private static MethodChannel channel;
    private static final String ERR_PLAYER_IS_NULL = "ERR_PLAYER_IS_NULL";
    private static final String ERR_PLAYER_IS_PLAYING = "ERR_PLAYER_IS_PLAYING";

    private static final String ERR_RECORDER_IS_NULL = "ERR_RECORDER_IS_NULL";

    private static final String ERR_RECORDER_IS_RECORDING = "ERR_RECORDER_IS_RECORDING";

    private final Handler dbPeakLevelHandler = new Handler();

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // The channel name must match the one the Dart side of the plugin uses.
        channel = new MethodChannel(registrar.messenger(), "super_audio");
        SuperAudioPlugin plugin = new SuperAudioPlugin();
        channel.setMethodCallHandler(plugin);
        registrar.addRequestPermissionsResultListener(plugin);
        reg = registrar;
        // Every path built by setMp3Path starts with this directory.
        AudioModel.DEFAULT_FILE_LOCATION = registrar.context().getExternalCacheDir().getPath();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "startRecorder":
                // Unboxing these arguments into int throws if the Dart side omits any of them,
                // while bitRate stays an Integer and may be null.
                int sampleRate = call.argument("sampleRate");
                int numChannels = call.argument("numChannels");
                int androidEncoder = call.argument("androidEncoder");
                Integer bitRate = call.argument("bitRate");
                startRecorder(numChannels, sampleRate, bitRate, androidEncoder, result);
                break;
            case "stopRecorder":
                stopRecorder(result);
                break;
            case "setSubscriptionDuration":
                // When sec is missing, the call ends here without any reply on result.
                if (call.argument("sec") == null)
                    return;
                double sec = call.argument("sec");
                setSubscriptionDuration(sec, result);
                break;
            case "setVolume":
                // Unboxing a missing volume argument into double throws.
                double volume = call.argument("volume");
                setVolume(volume, result);
                break;
            default:
                result.notImplemented();
        }

    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reports the request as handled only for request code 200 when the first result is a
        // grant.
        return requestCode == 200 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    private void setMp3Path() {
        // A location of /cache and a clock reading of 1000 ms gives /cache/record1000.mp3, so each
        // start gets its own file.
        this.mp3Path = AudioModel.DEFAULT_FILE_LOCATION + "/record" + System.currentTimeMillis() + ".mp3";
    }

    @Override
    public void startRecorder(int numChannels, int sampleRate, Integer bitRate, int androidEncoder, MethodChannel.Result result) {
        // Runtime permission checks exist only from API level 23.
        if (Build.VERSION.SDK_INT >= 23) {
            if (reg.activity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || reg.activity()
                            .checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request goes out, but this call fails at once, so the caller has to call
                // startRecorder again after permission is granted.
                reg.activity().requestPermissions(
                        new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);

                result.error(TAG, "NO PERMISSION GRANTED", Manifest.permission.RECORD_AUDIO + " or "
                        + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        setMp3Path();
        LameMp3Manager.instance.startRecorder(mp3Path);
        LameMp3Manager.instance.setMediaRecorderListener(this);
        // The path is returned at start, so the caller learns where the file will be written
        // before recording stops.
        result.success(mp3Path);

    }

    @Override
    public void stopRecorder(MethodChannel.Result result) {
        LameMp3Manager.instance.stopRecorder();
        // Short pause before the recorded file path is returned
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Returns the path from the last start, or null if no recording was started.
        result.success(mp3Path);
    }

    @Override
    public void setVolume(double volume, MethodChannel.Result result) {
        // Fails with the same string as code, message and details when no player exists.
        if (model.getMediaPlayer() == null) {
            result.error(ERR_PLAYER_IS_NULL, ERR_PLAYER_IS_NULL, ERR_PLAYER_IS_NULL);
            return;
        }
        // The same level is applied to the left and right channels, narrowed from double to float.
        model.getMediaPlayer().setVolume((float) volume, (float) volume);
        result.success("Set volume");
    }

    @Override
    public void setSubscriptionDuration(double sec, MethodChannel.Result result) {
        // Seconds become whole milliseconds by truncation, so 0.0256 s gives 25.6 and is stored as
        // 25.
        model.subsDurationMillis = (int) (sec * 1000);
        result.success("setSubscriptionDuration: " + model.subsDurationMillis);
    }

    @Override
    public void onRecorderFinish(int duration, String path) {

    }

}
