/*
 * Records the microphone to an MP3 file through one shared instance. startRecorder raises the
 * recording flag and starts a thread that reads 16-bit mono PCM from AudioRecord and encodes each
 * block through SimpleLame. stopRecorder lowers the flag, and the thread leaves its loop, flushes
 * the encoder, releases the recorder and encoder, and then reports the duration to the listener.
 * Calls are expected as start then stop, because a second start replaces the thread that stop
 * joins.
 */
package com.example.super_audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/** Records the microphone on a thread of its own and encodes it to MP3 with SimpleLame. */
public class LameMp3Manager {
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 32;

    static {
        // Runs once, when the class is first used, so the native encoder is loaded before any
        // SimpleLame call.
        System.loadLibrary("simplelame");
    }

    public static final LameMp3Manager instance = new LameMp3Manager();

    /**
     * The flag is volatile so that the record thread sees stop's write and leaves its loop.
     */
    private volatile boolean recording;
    private volatile MediaRecorderListener listener;
    private Thread recordThread;

    public void setMediaRecorderListener(MediaRecorderListener listener) {
        this.listener = listener;
    }

    public void startRecorder(String mp3Path) {
        recording = true;
        recordThread = new Thread(() -> record(mp3Path), "LameMp3Manager");
        recordThread.start();
    }

    /** Returns once the file is finished and the listener is told. */
    public void stopRecorder() {
        recording = false;
        try {
            if (recordThread != null) recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void record(String mp3Path) {
        // The minimum buffer is in bytes, and pcm holds half as many 16-bit samples.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        short[] pcm = new short[bufferSize / 2];
        // If bufferSize were 3584, pcm would hold 1792 samples and mp3 would hold 7200 + 2240 =
        // 9440 bytes.
        byte[] mp3 = new byte[(int) (7200 + pcm.length * 1.25)];
        long samples = 0;
        SimpleLame.init(SAMPLE_RATE, 1, SAMPLE_RATE, BIT_RATE);
        try (FileOutputStream out = new FileOutputStream(mp3Path)) {
            audioRecord.startRecording();
            while (recording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                // Reads of zero or below are skipped without writing, and the flag is tested
                // again.
                if (read <= 0) continue;
                samples += read;
                out.write(mp3, 0, SimpleLame.encode(pcm, pcm, read, mp3));
            }
            // Runs only after a stop, so the encoder's last frames reach the file.
            out.write(mp3, 0, SimpleLame.flush(mp3));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when writing fails, so the recorder and encoder are always released.
            audioRecord.stop();
            audioRecord.release();
            SimpleLame.close();
        }
        // Duration in ms is samples*1000/44100; 44100 samples give 1000. The long keeps the
        // product from overflowing. This call runs on the record thread and comes after an
        // IOException too.
        if (listener != null) listener.onRecorderFinish((int) (samples * 1000 / SAMPLE_RATE), mp3Path);
    }
}
