/*
 * Tests the plugin through SuperAudioExample's Host, one fresh Host per test. The tests check the
 * permission request and its error, an end-to-end recording of a fed 440 Hz tone decoded back with
 * JLayer, the replies of setSubscriptionDuration, setVolume and an unknown method, and the
 * registered permission listener.
 */
package com.example.super_audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileInputStream;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuperAudioPluginTest {
    private static final Map<String, Object> MONO = Map.of("sampleRate", 44100, "numChannels", 1, "androidEncoder", 3);
    private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private final SuperAudioExample.Host host = new SuperAudioExample.Host();

    @Test
    public void startRecorderWithoutPermissionsRequestsBothAndFails() {
        assertEquals("error: SuperAudioPlugin, NO PERMISSION GRANTED, " + RECORD_AUDIO + " or " + WRITE,
                host.call("startRecorder", MONO).text);
        assertArrayEquals(new String[] { RECORD_AUDIO, WRITE },
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void recordsTheFedToneToAnMp3() throws Exception {
        short[] tone = new short[22050];
        // 22050 samples are half a second of a 440 Hz sine at amplitude 8000.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
        host.microphone(tone);
        host.grant();
        String path = (String) host.call("startRecorder", MONO).value;
        assertTrue(path, path.matches(host.activity.getExternalCacheDir() + "/record\\d+\\.mp3"));
        String[] finished = new String[1];
        // The listener is set before the stop, and checks that at least 750 ms were recorded
        // during the one-second sleep.
        LameMp3Manager.instance.setMediaRecorderListener((duration, mp3path) -> finished[0] = (duration >= 750) + mp3path);
        Thread.sleep(1000);

        assertEquals(path, host.call("stopRecorder", Map.of()).value);
        assertEquals("true" + path, finished[0]);
        // Decodes the file: as many sign changes of loud samples as the tone has, and silence after it.
        Bitstream in = new Bitstream(new FileInputStream(path));
        Decoder decoder = new Decoder();
        int samples = 0;
        int crossings = 0;
        short previous = 0;
        for (Header header; (header = in.readFrame()) != null; in.closeFrame()) {
            SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, in);
            for (int i = 0; i < frame.getBufferLength(); i++, samples++) {
                short sample = frame.getBuffer()[i];
                // Samples quieter than 1000 are skipped, so silence and decoder noise add no
                // crossings. previous starts at 0, so a first loud negative sample counts as one.
                if (Math.abs(sample) < 1000) continue;
                if ((previous < 0) != (sample < 0)) crossings++;
                previous = sample;
            }
        }
        // 750 ms of samples at 44100 Hz is 33075.
        assertTrue("decoded samples: " + samples, samples >= 44100 * 750 / 1000);
        // A 440 Hz tone lasting 0.5 s changes sign 2*440*22050/44100 = 440 times, and 8 either way
        // is allowed.
        assertEquals(2 * 440 * tone.length / 44100, crossings, 8);
    }

    @Test
    public void setSubscriptionDurationRepliesInMillisecondsAndNotWithoutSec() {
        // 0.25 s is replied as 250 ms. Without sec, the reply is never called.
        assertEquals("success: setSubscriptionDuration: 250", host.call("setSubscriptionDuration", Map.of("sec", 0.25)).text);
        assertEquals("no reply", host.call("setSubscriptionDuration", Map.of()).text);
    }

    @Test
    public void setVolumeWithoutPlayerFails() {
        assertEquals("error: ERR_PLAYER_IS_NULL, ERR_PLAYER_IS_NULL, ERR_PLAYER_IS_NULL",
                host.call("setVolume", Map.of("volume", 0.5)).text);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", host.call("startPlayer", Map.of()).text);
    }

    @Test
    public void registeredPermissionResultIsHandledOnlyForCode200Granted() {
        // The only listener is the one the plugin added while Host was being built.
        assertEquals(1, host.listeners.size());
        String[] permissions = { RECORD_AUDIO };
        // Only request code 200 with a grant result of 0 is handled. A -1 or any other code gives
        // false.
        assertTrue(host.listeners.get(0).onRequestPermissionsResult(200, permissions, new int[] { 0 }));
        assertFalse(host.listeners.get(0).onRequestPermissionsResult(200, permissions, new int[] { -1 }));
        assertFalse(host.listeners.get(0).onRequestPermissionsResult(0, permissions, new int[] { 0 }));
    }
}
