/*
 * Robolectric tests that drive the app's hidden quests end to end: the survival quest reached
 * through SOS flashing and device tilt, the dialog offered on the main screen, and the
 * activity_pokemon list with its battles. The tests share state through the default
 * SharedPreferences, where quest progress and achievements are written, and through the fake
 * sensor manager that holdDevice feeds. Each test builds its activities after seeding preferences,
 * then clicks views through click(), which idles the main looper so posted work has run before the
 * test reads the UI.
 */
package com.dorderen.translator.jinh;

import static com.dorderen.translator.jinh.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuestTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    @Before
    public void host() throws ReflectiveOperationException {
        // AsyncTasks run inline on the calling thread, so their results are visible as soon as the
        // triggering click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainScreenTest.emptySnackbarQueue();
        // Every media source reports a 500 ms duration and no preparation delay, so players
        // prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Both sensors are registered before any activity is built, so activities that look them
        // up in onCreate find them.
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
    }

    /**
     * Clicks and then idles, so listeners and any work they post have finished before the caller
     * asserts.
     */
    static void click(View view) {
        view.performClick();
        idle();
    }

    // The device held upright, facing north, tilted by pitch degrees.
    void holdDevice(int pitch) {
        // Both vectors are the pitch-0 readings, gravity (0, 9.81, 0) and field (0, -40, -20),
        // rotated by the same angle about the x axis, so the device frame stays consistent. At
        // pitch -20 that gives gravity (0, 9.22, -3.36) and field (0, -44.4, -5.1).
        double t = Math.toRadians(pitch);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, (float) (9.81 * Math.cos(t)), (float) (9.81 * Math.sin(t))}).build());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[]{0f, (float) (-40 * Math.cos(t) + 20 * Math.sin(t)),
                        (float) (-40 * Math.sin(t) - 20 * Math.cos(t))}).build());
    }

    MainActivity startMain() {
        // Writes the "type" flag before the activity is built, so onCreate already sees it.
        prefs.edit().putBoolean("type", true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    View header(MainActivity activity, int id) {
        // The achievement views live in the header at index 0 of the left navigation drawer.
        return ((NavigationView) activity.findViewById(R.id.drawer_left)).getHeaderView(0).findViewById(id);
    }

    // ---- survival quest

    @Test
    public void sosFlashingOnRepeatLeadsThroughTheQuestToTheTorchScreen() {
        // Camera permission and the flash and repeat-play preferences are set before launch,
        // matching the condition that the long-click toast below spells out.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        prefs.edit().putBoolean("s_p_flash", true).putBoolean("output_play_repeat", true).apply();
        MainActivity activity = startMain();
        // While the achievement is locked, a click starts nothing, and a long click only shows the
        // toast with its condition.
        header(activity, R.id.achieve_s).performClick();
        assertNull("the screen stays locked", shadowOf(activity).getNextStartedActivity());
        header(activity, R.id.achieve_s).performLongClick();
        assertEquals("SOS + Flash + Repeat, Play", ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.input)).setText("SOS");
        idle();
        click(activity.findViewById(R.id.button_speak));
        TextView hint = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.quest_survival_active), hint.getText().toString());
        click(activity.findViewById(com.google.android.material.R.id.snackbar_action));

        AlertDialog quest = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = quest.findViewById(R.id.q_s_msg);
        assertEquals(activity.getString(R.string.quest_survival_msg_pre_0), message.getText().toString());
        // Two steps forward reach the third message, one step back returns to the second, and skip
        // jumps to the helicopter stage, hiding the message.
        click(quest.findViewById(R.id.q_s_bt_next));
        click(quest.findViewById(R.id.q_s_bt_next));
        assertEquals(activity.getString(R.string.quest_survival_msg_pre_2), message.getText().toString());
        click(quest.findViewById(R.id.q_s_bt_prev));
        assertEquals(activity.getString(R.string.quest_survival_msg_pre_1), message.getText().toString());
        click(quest.findViewById(R.id.q_s_bt_skip));
        assertEquals(View.VISIBLE, quest.findViewById(R.id.quest_survival_heli_wrap).getVisibility());
        assertEquals(View.GONE, message.getVisibility());

        TextView counter = quest.findViewById(R.id.quest_survival_heli);
        // The counter reads "n/100". Holding at -20 degrees raises it, and holding level at 0
        // lowers it again.
        for (int i = 0; i < 10; i++) holdDevice(-20);
        int held = Integer.parseInt(counter.getText().toString().replace("/100", ""));
        assertTrue(held > 10);
        for (int i = 0; i < 3; i++) holdDevice(0);
        assertTrue("looking away counts down", Integer.parseInt(counter.getText().toString().replace("/100", "")) < held);
        // The loop is capped at 100 events, so a dialog that never closes fails the test instead
        // of spinning forever.
        for (int i = 0; i < 100 && quest.isShowing(); i++) holdDevice(-20);
        idle();
        assertFalse(quest.isShowing());
        assertEquals("100/100", counter.getText().toString());
        // Reaching 100/100 closes the dialog and starts activity_survival, whose intent is reused
        // to build that activity.
        Intent torch = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity_survival.class.getName(), torch.getComponent().getClassName());

        Robolectric.buildActivity(activity_survival.class, torch).setup();
        // Advances the main looper by 12 seconds of simulated time, after which the torch screen
        // has written achieve_s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(prefs.getBoolean("achieve_s", false));
        // Once achieve_s is set, a fresh main screen opens the torch screen directly from the
        // header.
        MainActivity after = startMain();
        header(after, R.id.achieve_s).performClick();
        assertEquals(activity_survival.class.getName(),
                shadowOf(after).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the dialog on the main screen

    PokemonDialog openFromMain(MainActivity activity) {
        // Closing the banner shows a PokemonDialog under the fragment tag "pokemonDialog", which
        // each later step looks up.
        click(activity.findViewById(R.id.adClose));
        return (PokemonDialog) activity.getSupportFragmentManager().findFragmentByTag("pokemonDialog");
    }

    @Test
    public void theMainScreenDialogOffersFourChoicesKeepsMuteAndOpensThePokedex() {
        MainActivity activity = startMain();
        PokemonDialog dialog = openFromMain(activity);
        assertEquals(activity.getString(R.string.quest_pokemon_message),
                ((TextView) dialog.getDialog().findViewById(R.id.q_pokemon_msg)).getText().toString());
        // isReallyPlaying comes from the shadow player and confirms that the music started.
        assertTrue(shadowOf(dialog.getPlayer()).isReallyPlaying());
        click(dialog.getDialog().findViewById(R.id.q_pokemon_mute));
        assertTrue(prefs.getBoolean("q_pokemon_mute", false));

        // The first choice opens the app's store page and dismisses the dialog, so getDialog()
        // returns null afterwards.
        click(dialog.getDialog().findViewById(R.id.quest_pokemon_choice_1));
        assertEquals("https://play.google.com/store/apps/details?id=com.dorderen.translator.jinh",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(dialog.getDialog());

        dialog = openFromMain(activity);
        assertFalse("mute is kept", dialog.getPlayer().isPlaying());
        click(dialog.getDialog().findViewById(R.id.quest_pokemon_choice_2));
        // The second choice starts a chooser, and the wrapped share intent inside EXTRA_INTENT
        // carries a PNG image.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());

        dialog = openFromMain(activity);
        click(dialog.getDialog().findViewById(R.id.quest_pokemon_choice_3));
        assertEquals(activity_inapp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        dialog = openFromMain(activity);
        // The fourth choice shows the effect toast and clears q_poke_virgin.
        click(dialog.getDialog().findViewById(R.id.quest_pokemon_choice_4));
        assertEquals(activity.getString(R.string.quest_pokemon_message_effect), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("q_poke_virgin", true));

        dialog = openFromMain(activity);
        // A long click on mute sets q_poke_virgin back to true.
        dialog.getDialog().findViewById(R.id.q_pokemon_mute).performLongClick();
        idle();
        assertTrue("the first-time music plays again next time", prefs.getBoolean("q_poke_virgin", false));

        // With q_poke_isMainActivity set, the donate achievement opens the same dialog, whose
        // image leads to activity_pokemon.
        prefs.edit().putBoolean("q_poke_isMainActivity", true).apply();
        header(activity, R.id.achieve_donate).performClick();
        idle();
        dialog = (PokemonDialog) activity.getSupportFragmentManager().findFragmentByTag("pokemonDialog");
        click(dialog.getDialog().findViewById(R.id.quest_pokemon_img_dev));
        assertEquals(activity_pokemon.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the Pokédex and its battles

    static String title(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The row of an entry, scrolled to and laid out, so it is bound again. */
    static View row(RecyclerView list, int position) {
        // Scrolling alone does not bind a holder. Measuring and laying out at a fixed 480 by 800
        // makes the list create the holder for the position, so the lookup below does not return
        // null.
        list.scrollToPosition(position);
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void thePokedexHidesUnseenEntriesAndSavesASeenOnesImage() throws Exception {
        // Entry 3 is seeded as appeared twice and defeated once, and every other entry as never
        // seen.
        prefs.edit().putInt("q_poke_appeared_3", 2).putInt("q_poke_defeated_3", 1).apply();
        activity_pokemon activity = Robolectric.buildActivity(activity_pokemon.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.q_poke_list);
        // The list holds 42 entries, and positions 1 and 3 are already laid out on the first
        // screen.
        assertEquals(42, list.getAdapter().getItemCount());
        View unseen = list.findViewHolderForAdapterPosition(1).itemView;
        View seen = list.findViewHolderForAdapterPosition(3).itemView;
        // An unseen entry shows a name starting with two en dashes, while the seen one shows its
        // real name.
        assertTrue(((TextView) unseen.findViewById(R.id.name)).getText().toString().startsWith("\u2013\u2013"));
        assertEquals("MONSTER 003", ((TextView) seen.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.q_poke_marker_new, shadowOf(((android.widget.ImageView) unseen.findViewById(R.id.discovered)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.q_poke_marker_defeated, shadowOf(((android.widget.ImageView) seen.findViewById(R.id.discovered)).getDrawable()).getCreatedFromResId());

        click(unseen);
        assertEquals("???", title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.img).performLongClick();  // nothing to save
        click(seen);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("MONSTER 003", title(info));
        assertEquals("DEFEATED: 1 / APPEARED: 2", ((TextView) info.findViewById(R.id.defeated)).getText().toString());

        // The first image click, made before the permission is granted, only requests
        // WRITE_EXTERNAL_STORAGE.
        click(info.findViewById(R.id.img));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The Download folder is created by the test before the save runs.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();  // the host's Downloads folder
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, a click saves "<name>.png" into Download. The file is
        // deleted so the long click below is shown to write it again and toast the file name.
        click(info.findViewById(R.id.img));
        assertTrue(new File(downloads, "MONSTER 003.png").isFile());
        new File(downloads, "MONSTER 003.png").delete();
        info.findViewById(R.id.img).performLongClick();
        assertTrue(new File(downloads, "MONSTER 003.png").isFile());
        assertEquals("Image saved: MONSTER 003.png", ShadowToast.getTextOfLatestToast());

        // each seen entry shows its own dex text
        prefs.edit().putInt("q_poke_appeared_29", 1).apply();
        // Entry 29 is beyond the first screen, so row() scrolls to it before clicking.
        click(row(list, 29));
        assertEquals(activity.getString(R.string.q_poke_029_dex),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dex)).getText().toString());
    }

    @Test
    public void aBattleIsFoughtWonCountedAndFled() {
        activity_pokemon activity = Robolectric.buildActivity(activity_pokemon.class).setup().get();
        // the roll is weighted by cost: with every other cost 0, entry 7 is the one met
        int[] costs = new int[42];
        for (activity_pokemon.PokemonEntry entry : activity_pokemon.pokemonEntries) {
            costs[entry.number] = entry.cost;
            entry.cost = entry.number == 7 ? 50 : 0;
        }
        click(activity.findViewById(R.id.q_poke_battle));
        for (activity_pokemon.PokemonEntry entry : activity_pokemon.pokemonEntries) entry.cost = costs[entry.number];
        activity_pokemon.BattleDialog battle = activity.battleDialog;
        int number = battle.getWildMon().number;
        assertEquals(7, number);
        // An encounter counts as an appearance as soon as the wild entry is shown.
        assertEquals(1, prefs.getInt("q_poke_appeared_" + number, 0));
        View wild = battle.getDialog().findViewById(R.id.quest_pokemon_img_dev);
        // The first tap on the wild image starts the battle, and each later tap is a hit.
        click(wild);
        assertTrue(battle.getInBattle());
        int taps = 0;
        // Capped at 1000 taps, so a battle that never ends fails the test. Worked example: with 70
        // points, the test passes only if 10 taps or fewer were needed, since (taps - 1) * 7 must
        // stay below 70.
        for (; taps < 1000 && !battle.getDefeated(); taps++) click(wild);
        // a hit rolls five dice of 1 to 7, so fewer than points / 7 hits (the last tap records)
        assertTrue(taps + " taps", (taps - 1) * 7 < battle.getWildMon().points);
        assertEquals(1, prefs.getInt("q_poke_defeated_" + number, 0));
        assertTrue(shadowOf(battle.getPlayer()).isReallyPlaying());
        // A tap after victory closes the dialog, and the defeated entry's row no longer shows a
        // dashed name.
        click(wild);
        assertNull(battle.getDialog());
        RecyclerView list = activity.findViewById(R.id.q_poke_list);
        assertFalse(((TextView) row(list, number).findViewById(R.id.name)).getText().toString().startsWith("\u2013"));

        click(activity.findViewById(R.id.q_poke_battle));
        String name = battle.getWildMon().name;
        // Cancelling the dialog without fighting shows the toast saying the wild entry fled,
        // naming it.
        battle.getDialog().cancel();
        idle();
        assertEquals("야생 " + name + "은(는) 도망쳤다!", ShadowToast.getTextOfLatestToast());

        // With all 42 entries marked defeated, the fourth choice shows the master toast and sets
        // achieve_p.
        SharedPreferences.Editor all = prefs.edit();
        for (int i = 0; i < 42; i++) all.putInt("q_poke_defeated_" + i, 1);
        all.apply();
        click(activity.findViewById(R.id.q_poke_battle));
        click(battle.getDialog().findViewById(R.id.quest_pokemon_choice_4));
        assertEquals("YOU ARE THE SSAMZIE-MON MASTER!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("achieve_p", false));
        // A second try with achieve_p already set falls back to the usual effect toast.
        click(activity.findViewById(R.id.q_poke_battle));
        click(battle.getDialog().findViewById(R.id.quest_pokemon_choice_4));
        assertEquals("the master toast shows once", activity.getString(R.string.quest_pokemon_message_effect),
                ShadowToast.getTextOfLatestToast());
    }
}
