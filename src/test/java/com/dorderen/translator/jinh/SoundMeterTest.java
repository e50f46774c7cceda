/*
 * Checks `SoundMeter` against a synthetic microphone. Robolectric's `ShadowAudioRecord` is fed a
 * square wave of a chosen amplitude, and the test collects level and peak callbacks on thread-safe
 * lists. It waits for the first peak, stops the meter and checks that no more levels arrive. It
 * then compares the first values for a quiet and a loud signal.
 */
package com.dorderen.translator.jinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SoundMeterTest {

    // The microphone that the host stands in for hears a square wave of the given amplitude.
    private static void microphoneHears(final short amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Alternating `+amplitude` and `-amplitude` keeps every sample at full amplitude,
                // so the level does not depend on how the samples are windowed.
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                try {
                    // For example, 256 samples at 8000 Hz sleep for 32 ms.
                    Thread.sleep(size * 1000L / 8000); // a microphone delivers its samples in real time
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private static int[] measure(short amplitude) throws InterruptedException {
        microphoneHears(amplitude);
        // Callbacks can arrive on the meter's own thread, so copy-on-write lists let this thread
        // read them without locking.
        final List<Integer> levels = new CopyOnWriteArrayList<>(), peaks = new CopyOnWriteArrayList<>();
        SoundMeter meter = new SoundMeter();
        meter.start(8000, 256, new SoundMeter.LevelListener() {
            @Override
            public void onLevel(int level) {
                levels.add(level);
            }

            @Override
            public void onPeakLevel(int peak) {
                peaks.add(peak);
            }
        });
        // Polls every 10 ms and gives up after 200 tries, about 2 seconds, or as soon as a peak
        // has been reported.
        for (int i = 0; i < 200 && peaks.isEmpty(); i++) Thread.sleep(10);
        meter.stop();
        // The count taken right after `stop()` must not grow during the next 50 ms, which shows
        // that `stop()` ends the reports.
        int reported = levels.size();
        Thread.sleep(50);
        assertEquals("no reports after stop", reported, levels.size());
        meter.release();
        assertTrue(reported > 0);
        // Only the first level and the first peak are returned, as `{level, peak}`.
        return new int[]{levels.get(0), peaks.get(0)};
    }

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void louderSoundReportsAHigherLevelUntilStopped() throws Exception {
        // Each call installs its own source and runs its own meter, one after the other.
        int[] quiet = measure((short) 1000), loud = measure((short) 16384);
        assertTrue(loud[0] > quiet[0]);
        // The expected numbers match 20·log10(amplitude/32768) rounded: 16384 gives -6.02, so -6,
        // and 1000 gives -30.3, so -30.
        assertEquals(-6, loud[0]);
        assertEquals(-6, loud[1]);
        assertEquals(-30, quiet[0]);
    }

    @Test
    public void releaseWithoutStartIsHarmless() {
        new SoundMeter().release();
    }
}
