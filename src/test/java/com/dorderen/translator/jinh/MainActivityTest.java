/*
 * Robolectric tests that start MainActivity with a saved mode and check which screen it opens with
 * and what Morse it shows for typed text. A further test checks that activity_pokemon fills its
 * list.
 */
package com.dorderen.translator.jinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void translationsRunAtOnce() {
        // AsyncTasks run at once on the calling thread, so a translation started by typing is
        // finished when idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Saves the mode in the "type" preference before the activity is built, so the activity opens
     * in that mode. It then idles the looper so that posted start-up work is done.
     */
    private static MainActivity start(boolean typeMode) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("type", typeMode).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsInTypeModeAndShowsTheMorseOfTypedText() {
        MainActivity activity = start(true);
        EditText input = activity.findViewById(R.id.input);
        assertEquals(activity.getString(R.string.translate_hint), input.getHint().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.keyboard).getVisibility());
        input.setText("sos");
        // Idling lets the translation started by setText reach the output view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.output_card).getVisibility());
        // s, o and s are '...', '---' and '...' in the "·" and "–" symbols expected here, with
        // each symbol followed by a space, letters parted by U+3000, and the final space trimmed.
        assertEquals("· · · \u3000– – – \u3000· · ·", ((TextView) activity.findViewById(R.id.output)).getText().toString());
    }

    @Test
    public void startsInAnalyzeModeWhenItWasSaved() {
        MainActivity activity = start(false);
        assertEquals(activity.getString(R.string.analyze_hint),
                ((EditText) activity.findViewById(R.id.input)).getHint().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboard).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.analyze_options).getVisibility());
    }

    @Test
    public void thePokedexListsItsEntries() {
        activity_pokemon activity = Robolectric.buildActivity(activity_pokemon.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.q_poke_list);
        // The adapter must hold 42 entries, and a positive child count shows that some rows were
        // laid out.
        assertEquals(42, list.getAdapter().getItemCount());
        assertTrue(list.getChildCount() > 0);
    }
}
