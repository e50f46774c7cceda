/*
 * Checks the settings screen in Robolectric: each test builds the settings activity with `open()`
 * and gets back its preference fragment. Preferences are looked up by key and changed through
 * their change listener. The fragment's private `soundPool` is read by reflection so the shadow
 * can tell which sound resource was played. Whether a beep plays depends on the static
 * `MainActivity.isMuted` flag, so every test sets that flag before it opens the screen.
 */
package com.dorderen.translator.jinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds the activity through create, start and resume, then idles the main looper so queued
     * work runs before the fragment is looked up in `R.id.preference_area`.
     */
    private activity_settings.SettingsFragment open() {
        activity_settings activity = Robolectric.buildActivity(activity_settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (activity_settings.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.preference_area);
    }

    /**
     * Reads the fragment's private `soundPool` field by its name, so renaming that field makes
     * these tests fail with `NoSuchFieldException`.
     */
    private SoundPool soundPool(activity_settings.SettingsFragment fragment) throws Exception {
        Field field = activity_settings.SettingsFragment.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(fragment);
    }

    @Test
    public void opensWithItsEntries() {
        activity_settings.SettingsFragment fragment = open();
        // Passing the key as the assertion message shows which of the eight preferences is
        // missing.
        for (String key : new String[]{"beep_setting", "time_speak", "s_locale", "s_dev_license",
                "s_etc_contributor", "s_dev_reset", "s_a_1button", "s_t_fix_shape"})
            assertNotNull(key, fragment.findPreference(key));
        // The summary is checked before any choice is made, so "Beep A" is the value the screen
        // shows by default.
        assertEquals("Beep A", fragment.findPreference("beep_setting").getSummary().toString());
    }

    @Test
    public void choosingABeepStoresAndPreviewsIt() throws Exception {
        // `isMuted` is static and outlives a single test, so it is set explicitly here.
        MainActivity.isMuted = false;
        activity_settings.SettingsFragment fragment = open();
        ListPreference beep = fragment.findPreference("beep_setting");
        // `callChangeListener` only runs the listener and does not save the value itself, so the
        // `beep` entry found below must have been written by the listener.
        beep.callChangeListener("3");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
        assertTrue(prefs.contains("beep"));
        assertEquals("Beep E", beep.getSummary().toString());
        assertTrue(shadowOf(soundPool(fragment)).wasResourcePlayed(R.raw.sound_03));
    }

    @Test
    public void aMutedMainScreenSilencesThePreview() throws Exception {
        MainActivity.isMuted = true;
        activity_settings.SettingsFragment fragment = open();
        ((ListPreference) fragment.findPreference("beep_setting")).callChangeListener("2");
        assertFalse(shadowOf(soundPool(fragment)).wasResourcePlayed(R.raw.sound_02));
        // Clears the static flag so later tests start unmuted.
        MainActivity.isMuted = false;
    }
}
