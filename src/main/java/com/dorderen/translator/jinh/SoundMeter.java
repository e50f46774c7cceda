/*
 * Measures microphone loudness. start opens a mono 16-bit recorder and starts a thread that reads
 * buffers in a loop and passes each buffer's RMS level and peak, in whole decibels relative to
 * 32768, to the listener. stop clears the volatile flag that the loop checks, waits for the thread
 * to end and then stops the recorder; release frees the recorder afterwards.
 */
package com.dorderen.translator.jinh;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone level meter: records mono 16-bit PCM on a thread of its own and reports each buffer's
 * level and peak in decibels below full scale (0 is full scale, silence about -90).
 */
public class SoundMeter {
    /**
     * Both callbacks run on the recording thread, level first, once for each buffer read.
     */
    public interface LevelListener {
        void onLevel(int level);

        void onPeakLevel(int peak);
    }

    private AudioRecord recorder;
    private Thread thread;
    private volatile boolean running;

    public void start(int sampleRate, final int bufferSize, final LevelListener listener) {
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, bufferSize * 2));
        recorder.startRecording();
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] buffer = new short[bufferSize];
                while (running) {
                    int read = recorder.read(buffer, 0, bufferSize);
                    // A read of zero, or a negative error code, reports nothing.
                    if (read <= 0) continue;
                    double sum = 0;
                    int peak = 0;
                    for (int i = 0; i < read; i++) {
                        sum += (double) buffer[i] * buffer[i];
                        peak = Math.max(peak, Math.abs(buffer[i]));
                    }
                    listener.onLevel(decibels(Math.sqrt(sum / read)));
                    listener.onPeakLevel(decibels(peak));
                }
            }
        });
        thread.start();
    }

    private static int decibels(double amplitude) {
        // An amplitude of 16384 gives 20·log10(0.5) ≈ -6. Amplitudes under 1 count as 1 and give
        // -90 rather than negative infinity.
        return (int) Math.round(20 * Math.log10(Math.max(amplitude, 1) / 32768));
    }

    public void stop() {
        running = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        // The recorder is stopped only after join, once the reading loop has returned.
        if (recorder != null) recorder.stop();
    }

    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
