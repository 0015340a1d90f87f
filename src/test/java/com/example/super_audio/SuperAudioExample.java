/*
 * Drives the super_audio plugin from the command line inside Robolectric. Host registers the
 * plugin, stands in for the engine and device, and feeds a PCM file as microphone input. The calls
 * property lists the steps: grant, wait, or a plugin method whose Reply is printed, with any
 * recording file copied out. At the end the main looper is drained and the test reports whether
 * the guard killed the process.
 */
package com.example.super_audio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.*;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowProcess;

/** The start: the Flutter host's part, in the app that Robolectric creates. The README shows how to run it. */
@RunWith(RobolectricTestRunner.class)
public class SuperAudioExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        String mic = System.getProperty("mic");
        // The mic property names a raw file of 16-bit little-endian samples. When it is absent,
        // the microphone gives only silence.
        ByteBuffer bytes = ByteBuffer.wrap(mic == null ? new byte[0] : Files.readAllBytes(Path.of(mic)));
        // An odd trailing byte is dropped.
        short[] pcm = new short[bytes.remaining() / 2];
        bytes.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        host.microphone(pcm);
        // Steps are separated by whitespace, as in "grant
        // startRecorder:sampleRate=44100,numChannels=1 wait:ms=1000 stopRecorder". An empty
        // property still yields one step, with an empty name.
        for (String step : System.getProperty("calls", "").trim().split("\\s+")) {
            String[] parts = step.split(":", 2);
            Map<String, Object> args = new HashMap<>();
            for (String pair : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                String[] kv = pair.split("=", 2);
                // A value with a dot becomes a Double, and any other becomes an Integer. A pair
                // without "=" throws.
                args.put(kv[0], kv[1].contains(".") ? (Object) Double.valueOf(kv[1]) : Integer.valueOf(kv[1]));
            }
            if (parts[0].equals("grant")) {
                host.grant();
            } else if (parts[0].equals("wait")) {
                // A wait needs an ms value, or unboxing the null throws.
                Thread.sleep((Integer) args.get("ms"));
            } else {
                Reply reply = host.call(parts[0], args);
                System.out.println(step + " -> " + reply.text);
                // Robolectric deletes its temporary folders at exit, so a recording is copied out at each reply.
                if (reply.value instanceof String && new File((String) reply.value).isFile()) {
                    Path recording = Path.of((String) reply.value);
                    Path copy = Files.createDirectories(Path.of("target/recordings").toAbsolutePath())
                            .resolve(recording.getFileName());
                    System.out.println("  copied to " + Files.copy(recording, copy, StandardCopyOption.REPLACE_EXISTING));
                }
            }
        }
        // Runs the tasks posted to the main looper, such as the guard's kill, before the check.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("guard killed the app's process: " + ShadowProcess.wasKilled(Process.myPid()));
    }

    /** What the Flutter engine and the device do for the plugin. */
    static final class Host implements PluginRegistry.Registrar, BinaryMessenger {
        /**
         * setup takes the activity through create, start and resume.
         */
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        final List<PluginRegistry.RequestPermissionsResultListener> listeners = new ArrayList<>();

        Host() {
            // The plugin registers its handler and permission listener back through this object.
            SuperAudioPlugin.registerWith(this);
        }

        @Override
        public BinaryMessenger messenger() {
            return this;
        }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            handlers.put(channel, handler);
        }

        @Override
        public Context context() {
            return activity.getApplication();
        }

        @Override
        public Activity activity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            listeners.add(listener);
        }

        Reply call(String method, Map<String, Object> arguments) {
            Reply reply = new Reply();
            // The call is synchronous, but a result given later from another thread still lands in
            // the same Reply. If nothing is registered under "super_audio", this throws.
            handlers.get("super_audio").onMethodCall(new MethodCall(method, arguments), reply);
            return reply;
        }

        void grant() {
            // Grants both permissions the plugin asks for, so later startRecorder calls pass its
            // check.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        /** The microphone: pcm at 44100 Hz, then silence, each read taking as long as the audio it gives. */
        void microphone(short[] pcm) {
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                private int position;

                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    // Once the samples run out, count stays at 0, so every later read is all
                    // silence.
                    int count = Math.max(0, Math.min(size, pcm.length - position));
                    System.arraycopy(pcm, position, buffer, offset, count);
                    Arrays.fill(buffer, offset + count, offset + size, (short) 0);
                    position += count;
                    // Parks for as long as the samples last: 1792 shorts take about 40.6 ms, so
                    // recording takes real time.
                    LockSupport.parkNanos(size * 1_000_000_000L / 44100);
                    // Always reports a full read, so the recorder never sees a short or failed
                    // one.
                    return size;
                }
            });
        }
    }

    static final class Reply implements MethodChannel.Result {
        /**
         * Stays "no reply" when the handler answers nothing. value is set only on success.
         */
        String text = "no reply";
        Object value;

        @Override
        public void success(Object result) {
            value = result;
            text = "success: " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error: " + errorCode + ", " + errorMessage + ", " + errorDetails;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }
    }
}
