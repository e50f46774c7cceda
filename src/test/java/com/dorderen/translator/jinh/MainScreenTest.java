package com.dorderen.translator.jinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String GAP = "\u3000";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void translationsRunAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    ActivityController<MainActivity> controller(boolean typeMode) {
        prefs.edit().putBoolean("type", typeMode).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    MainActivity start(boolean typeMode) {
        return controller(typeMode).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.input)).setText(text);
        idle();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // A press is timed by the wall clock: tests sleep for it, while the looper's clock runs the timers.
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.actionbar)).getMenu();
    }

    // ---- type mode

    @Test
    public void typeModeShowsMorseAndCountsDownToAnalyzeModeForMorseInput() {
        MainActivity activity = start(true);
        type(activity, "sos");
        assertEquals("· · · " + GAP + "– – – " + GAP + "· · ·", text(activity, R.id.output));

        type(activity, "... --- ...");
        assertEquals(activity.getString(R.string.output_error__translate_to_morse), text(activity, R.id.output));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.output_progress_wrap).getVisibility());
        wait(3000);
        assertFalse(MainActivity.typeMode);
        assertFalse(prefs.getBoolean("type", true));
        assertEquals(View.GONE, activity.findViewById(R.id.output_progress_wrap).getVisibility());
    }

    // ---- analyze mode keys

    @Test
    public void twoButtonKeysEnterDitDahAndGapsAndTheTextDecodes() {
        prefs.edit().putBoolean("s_a_1button", false).apply();
        MainActivity activity = start(false);
        wait(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboard_2).getVisibility());
        click(activity, R.id.key_0);
        click(activity, R.id.key_1);
        click(activity, R.id.key_2);
        click(activity, R.id.key_1);
        assertEquals("· – " + GAP + "– ", text(activity, R.id.input));
        assertEquals("At", text(activity, R.id.output));
        click(activity, R.id.key_del_2);
        assertEquals("· – " + GAP, text(activity, R.id.input));
        click(activity, R.id.key_del_2);
        assertEquals("· – ", text(activity, R.id.input));
        activity.findViewById(R.id.key_del_2).performLongClick();
        assertEquals("", text(activity, R.id.input));
    }

    @Test
    public void oneButtonKeyTimesDitsDahsAndGaps() throws Exception {
        MainActivity activity = start(false);
        View key = activity.findViewById(R.id.key_one);
        touch(key, MotionEvent.ACTION_DOWN);
        Thread.sleep(30);
        touch(key, MotionEvent.ACTION_UP);
        idle();
        assertEquals("· ", text(activity, R.id.input));
        touch(key, MotionEvent.ACTION_DOWN);
        wait(250);
        assertEquals("· – ", text(activity, R.id.input));
        Thread.sleep(200);
        touch(key, MotionEvent.ACTION_UP);
        assertEquals("· – ", text(activity, R.id.input));
        wait(64 * 9 + 10);
        assertEquals("· – " + GAP, text(activity, R.id.input));
        wait(64 * 21 + 10);
        assertEquals("· – " + GAP + GAP + GAP, text(activity, R.id.input));
        click(activity, R.id.key_del);
        assertEquals("· – " + GAP + GAP, text(activity, R.id.input));
        activity.findViewById(R.id.key_del).performLongClick();
        assertEquals("", text(activity, R.id.input));
    }

    @Test
    public void volumeKeysKeyOnceEnabledThroughTheirDialog() throws Exception {
        MainActivity activity = start(false);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("s_a_input_volume", false));
        assertFalse(prefs.getBoolean("s_a_input_volume_virgin", true));

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        Thread.sleep(30);
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertEquals("· ", text(activity, R.id.input));
    }

    // ---- decoding

    @Test
    public void languageAndDecodeSettingsChangeTheDecodedText() {
        MainActivity activity = start(false);
        type(activity, "· – · · " + GAP + "· ");
        assertEquals("Le", text(activity, R.id.output));
        Spinner languages = activity.findViewById(R.id.lang_option);
        int korean = -1;
        for (int i = 0; i < languages.getCount(); i++)
            if (languages.getItemAtPosition(i).equals(activity.getString(R.string.a_kr))) korean = i;
        languages.setSelection(korean);
        idle();
        assertEquals("kr", prefs.getString("lang", ""));
        assertEquals("가", text(activity, R.id.output));
        prefs.edit().putBoolean("s_a_assemble_kr", false).apply();
        type(activity, "· – · · " + GAP + "· ");
        assertEquals("ㄱㅏ", text(activity, R.id.output));
    }

    @Test
    public void textDecodedMostlyAsMorseOffersTheFallback() {
        MainActivity activity = start(false);
        type(activity, "··· ––– ···");
        assertEquals("··· ––– ···", text(activity, R.id.output));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.output_other_wrap).getVisibility());
        assertEquals("Sos", text(activity, R.id.output_other));
        click(activity, R.id.output_other_wrap);
        assertEquals("Sos", text(activity, R.id.output));
    }

    // ---- modes

    @Test
    public void modesSwitchByTheInputButtonAndTheDrawerAndAreSaved() {
        MainActivity activity = start(true);
        click(activity, R.id.input_bt);
        assertFalse(MainActivity.typeMode);
        assertFalse(prefs.getBoolean("type", true));
        Menu drawer = ((com.google.android.material.navigation.NavigationView)
                activity.findViewById(R.id.drawer_left)).getMenu();
        drawer.performIdentifierAction(R.id.nav_t, 0);
        idle();
        assertTrue(MainActivity.typeMode);
        drawer.performIdentifierAction(R.id.nav_a, 0);
        idle();
        assertFalse(MainActivity.typeMode);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(again.getString(R.string.analyze_hint), ((EditText) again.findViewById(R.id.input)).getHint().toString());
    }

    // ---- output actions

    @Test
    public void outputIsCopiedSharedAndTranslatedAgain() {
        MainActivity activity = start(true);
        type(activity, "sos");
        String morse = text(activity, R.id.output);
        click(activity, R.id.button_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(morse, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(activity, R.id.button_more);
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        if (items == null) items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        items.performItemClick(null, 0, 0);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(morse, share.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.button_more);
        items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        if (items == null) items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        items.performItemClick(null, 1, 1);
        idle();
        assertFalse(MainActivity.typeMode);
        assertEquals(morse, text(activity, R.id.input));
        assertEquals("Sos", text(activity, R.id.output));
    }

    // ---- speaking and playing

    @Test
    public void textOutputIsSpoken() {
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        MainActivity activity = start(false);
        type(activity, "· · · " + GAP + "– – – ");
        click(activity, R.id.button_speak);
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("So", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void morseOutputPlaysWithTheTogglesAndLeavingPostsANotificationThatStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        android.hardware.camera2.CameraCharacteristics flash =
                org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        android.hardware.camera2.CameraManager cameras =
                (android.hardware.camera2.CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", flash);
        // the dit symbol that the settings screen stores under its key
        prefs.edit().putString("", "·").putBoolean("s_p_sound", false).putBoolean("s_p_vibration", true)
                .putBoolean("s_p_flash", true).putBoolean("output_play_repeat", true).apply();
        ActivityController<MainActivity> controller = controller(true);
        MainActivity activity = controller.get();
        type(activity, "sos");
        final java.util.List<Boolean> torch = new java.util.ArrayList<>();
        cameras.registerTorchCallback(new android.hardware.camera2.CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        click(activity, R.id.button_speak);
        assertTrue(MainActivity.isQuestActive);
        wait(64 * 8);
        assertEquals("the flash shows the dits", java.util.Arrays.asList(true, false), torch.subList(0, 2));
        android.os.Vibrator vibrator = (android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(64, shadowOf(vibrator).getMilliseconds());
        wait(64 * 40);
        assertTrue("repeat keeps it playing", MainActivity.isQuestActive);

        controller.pause();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertNotNull(notification);
        try {
            notification.deleteIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle();
        assertFalse(MainActivity.isQuestActive);
    }

    // ---- toggles

    @Test
    public void togglesKeepTheirStateAndARefusedCameraTurnsFlashOff() {
        MainActivity activity = start(true);
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.action_sound).isChecked());
        menu.performIdentifierAction(R.id.action_sound, 0);
        menu.performIdentifierAction(R.id.action_vibration, 0);
        assertFalse(prefs.getBoolean("s_p_sound", true));
        assertTrue(MainActivity.isMuted);
        assertTrue(prefs.getBoolean("s_p_vibration", false));

        menu.performIdentifierAction(R.id.action_flash, 0);
        assertTrue(prefs.getBoolean("s_p_flash", false));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("s_p_flash", true));
        assertFalse(menu.findItem(R.id.action_flash).isChecked());

        Menu kept = menu(start(true));
        assertFalse(kept.findItem(R.id.action_sound).isChecked());
        assertTrue(kept.findItem(R.id.action_vibration).isChecked());
    }

    // ---- favourites

    @Test
    public void favouritesAreAddedRecalledMovedDeletedAndKept() throws Exception {
        MainActivity activity = start(true);
        type(activity, "a");
        click(activity, R.id.button_favorite);
        type(activity, "b");
        click(activity, R.id.button_favorite);
        type(activity, "c");
        click(activity, R.id.button_favorite);
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.output_favorite);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 480, 2000);
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("b", text(activity, R.id.input));

        java.lang.reflect.Field field = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        androidx.recyclerview.widget.ItemTouchHelper.Callback callback =
                (androidx.recyclerview.widget.ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(1));
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), androidx.recyclerview.widget.ItemTouchHelper.LEFT);
        idle();

        MainActivity again = start(true);
        androidx.recyclerview.widget.RecyclerView kept = again.findViewById(R.id.output_favorite);
        kept.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        kept.layout(0, 0, 480, 2000);
        assertEquals(2, kept.getAdapter().getItemCount());
        assertEquals("b", ((TextView) kept.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.input)).getText().toString());
        assertEquals("c", ((TextView) kept.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.input)).getText().toString());
    }
}
