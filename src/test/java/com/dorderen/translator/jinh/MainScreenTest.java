/*
 * Robolectric tests that drive the main screen as a user would, through views, menus, key and
 * touch events, intents and permission results. They check what the screen shows, what it saves to
 * preferences and what it sets in MainActivity's static fields. The helpers save the mode before
 * building the activity and run the main looper after each typed text or click, so results and
 * posted work are in place when a test reads them. idle runs only what is already due, while wait
 * moves the looper's clock forward to fire timers such as countdowns, playback and the one-button
 * key's gaps. Several tests build a second activity to check that state saved by the first is
 * restored.
 */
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
    /**
     * U+3000 is the letter gap, and two in a row make a word gap.
     */
    static final String GAP = "\u3000";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the default preferences store the screen uses, so a test can set options before
     * start and read back what the screen saved.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void host() throws ReflectiveOperationException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // translations run at once
        emptySnackbarQueue();
    }

    /**
     * Robolectric clears the looper after each test, but not Material's static snackbar queue, so the last
     * snackbar of an earlier test stays current with its timeout gone. Each new snackbar then waits behind it,
     * held only by a weak reference, and a garbage collection while it waits drops it unseen. A new process
     * starts with an empty queue.
     */
    static void emptySnackbarQueue() throws ReflectiveOperationException {
        // The field is read by name through reflection, so if it is renamed, every test fails in
        // setup with ReflectiveOperationException.
        java.lang.reflect.Field queue = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    /**
     * Keeps the ActivityController so that a test can later pause the activity or give it a new
     * intent. The mode is saved first so the activity opens in it.
     */
    ActivityController<MainActivity> controller(boolean typeMode) {
        prefs.edit().putBoolean("type", typeMode).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    MainActivity start(boolean typeMode) {
        return controller(typeMode).get();
    }

    /**
     * idle runs the tasks already due on the main looper without moving its clock. wait advances
     * that clock by ms and runs whatever falls due, so timers fire without real waiting.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setText fires the input's listeners, and idle lets the translation and any posted updates
     * finish.
     */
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
        // The event time is the current uptime, at position (1, 1) with no meta state. The time
        // between a down and an up is what a test controls with Thread.sleep.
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

        // Morse typed in type mode is refused with an error and a visible countdown. 3000 ms of
        // looper time lets the countdown run out, which switches to analyze mode and saves that
        // choice.
        type(activity, "... --- ...");
        assertEquals(activity.getString(R.string.output_error__translate_to_morse), text(activity, R.id.output));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.output_progress_wrap).getVisibility());
        wait(3000);
        assertFalse(MainActivity.typeMode);
        assertFalse(prefs.getBoolean("type", true));
        assertEquals(View.GONE, activity.findViewById(R.id.output_progress_wrap).getVisibility());

        // typed key by key, each keystroke rejected again: Cancel still stops the countdown
        type(activity, "");
        // From analyze mode, the input button returns to type mode.
        click(activity, R.id.input_bt);
        assertTrue(MainActivity.typeMode);
        for (String typed : new String[]{"-", "--", "---", "--- ", "--- -", "--- --", "--- ---"}) type(activity, typed);
        click(activity, R.id.output_progress_cancel);
        // The full 3000 ms passes here to show that no switch is left scheduled after Cancel.
        wait(3000);
        assertTrue(MainActivity.typeMode);
        assertEquals(View.GONE, activity.findViewById(R.id.output_progress_wrap).getVisibility());

        // typed on into plain text: the panel goes, and the countdown with it
        type(activity, "--- ---");
        type(activity, "--- --- ok");
        // This is the same wait as above: text that is not all Morse must leave no switch
        // scheduled.
        wait(3000);
        assertTrue(MainActivity.typeMode);
    }

    // ---- analyze mode keys

    @Test
    public void twoButtonKeysEnterDitDahAndGapsAndTheTextDecodes() {
        // With the one-button option off, analyze mode shows the two-button keyboard.
        prefs.edit().putBoolean("s_a_1button", false).apply();
        MainActivity activity = start(false);
        wait(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboard_2).getVisibility());
        // key_0 adds a dit, key_1 a dah and key_2 a letter gap, each symbol with its trailing
        // space. '.-' and '-' decode to "At", with the second letter in lower case.
        click(activity, R.id.key_0);
        click(activity, R.id.key_1);
        click(activity, R.id.key_2);
        click(activity, R.id.key_1);
        assertEquals("· – " + GAP + "– ", text(activity, R.id.input));
        assertEquals("At", text(activity, R.id.output));
        // Delete removes one step at a time: first the dah with its space, then the gap. A long
        // press clears everything.
        click(activity, R.id.key_del_2);
        assertEquals("· – " + GAP, text(activity, R.id.input));
        click(activity, R.id.key_del_2);
        assertEquals("· – ", text(activity, R.id.input));
        activity.findViewById(R.id.key_del_2).performLongClick();
        assertEquals("", text(activity, R.id.input));
    }

    @Test
    public void oneButtonKeyTimesDitsDahsAndGaps() throws Exception {
        int unit = 200; // a press is timed by the wall clock: a long unit leaves room for a slow first touch
        // The unit is saved as time_speak before start, and the waits below are multiples of it.
        prefs.edit().putInt("time_speak", unit).apply();
        MainActivity activity = start(false);
        View key = activity.findViewById(R.id.key_one);
        // A 30 ms press, well under one 200 ms unit, makes a dit.
        touch(key, MotionEvent.ACTION_DOWN);
        Thread.sleep(30);
        touch(key, MotionEvent.ACTION_UP);
        idle();
        assertEquals("· ", text(activity, R.id.input));
        // When the key is held for more than three units of looper time, the dah shows before the
        // key is released.
        touch(key, MotionEvent.ACTION_DOWN);
        wait(unit * 3 + 10);
        assertEquals("· – ", text(activity, R.id.input));
        // Releasing after a three-unit hold in wall-clock time adds nothing more, so the dah is
        // not doubled.
        Thread.sleep(unit * 3);
        touch(key, MotionEvent.ACTION_UP);
        assertEquals("· – ", text(activity, R.id.input));
        // Silence is timed by looper timers: nine units after the release a letter gap follows,
        // and 21 units later there are three gaps in all.
        wait(unit * 9 + 10);
        assertEquals("· – " + GAP, text(activity, R.id.input));
        wait(unit * 21 + 10);
        assertEquals("· – " + GAP + GAP + GAP, text(activity, R.id.input));
        // Delete takes off a single gap.
        click(activity, R.id.key_del);
        assertEquals("· – " + GAP + GAP, text(activity, R.id.input));
        activity.findViewById(R.id.key_del).performLongClick();
        assertEquals("", text(activity, R.id.input));
    }

    @Test
    public void volumeKeysKeyOnceEnabledThroughTheirDialog() throws Exception {
        prefs.edit().putInt("time_speak", 200).apply(); // room for a slow first key press, as above
        MainActivity activity = start(false);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // The first volume key press asks through a dialog instead of keying, and the key is
        // reported as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting saves the option as on and marks the dialog as seen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("s_a_input_volume", false));
        assertFalse(prefs.getBoolean("s_a_input_volume_virgin", true));

        // The volume-up down event is passed together with the volume-down key code, and a 30 ms
        // press keys a dit.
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
        // '.-..' and '.' decode in English to "Le".
        type(activity, "· – · · " + GAP + "· ");
        assertEquals("Le", text(activity, R.id.output));
        Spinner languages = activity.findViewById(R.id.lang_option);
        int korean = -1;
        // The Korean entry is found by its label, so the test does not depend on the spinner's
        // order.
        for (int i = 0; i < languages.getCount(); i++)
            if (languages.getItemAtPosition(i).equals(activity.getString(R.string.a_kr))) korean = i;
        // Selecting Korean saves "kr" and decodes again: ㄱ is '.-..' and ㅏ is '.', and they are
        // joined into 가.
        languages.setSelection(korean);
        idle();
        assertEquals("kr", prefs.getString("lang", ""));
        assertEquals("가", text(activity, R.id.output));
        // With joining off, the same input, typed again to force a new decode, stays as separate
        // jamo.
        prefs.edit().putBoolean("s_a_assemble_kr", false).apply();
        type(activity, "· – · · " + GAP + "· ");
        assertEquals("ㄱㅏ", text(activity, R.id.output));
    }

    @Test
    public void textDecodedMostlyAsMorseOffersTheFallback() {
        MainActivity activity = start(false);
        // Symbols separated only by ASCII spaces, with no U+3000 gaps, are shown back unchanged.
        // The fallback panel offers "Sos", and clicking it makes that the output.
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
        // A long press shows a toast naming the mode that a click would switch to.
        activity.findViewById(R.id.input_bt).performLongClick();
        assertEquals("Switch to analyze mode", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.input_bt);
        assertFalse(MainActivity.typeMode);
        assertFalse(prefs.getBoolean("type", true));
        activity.findViewById(R.id.input_bt).performLongClick();
        assertEquals("Switch to type mode", ShadowToast.getTextOfLatestToast());
        Menu drawer = ((com.google.android.material.navigation.NavigationView)
                activity.findViewById(R.id.drawer_left)).getMenu();
        // The drawer items select type mode and analyze mode directly.
        drawer.performIdentifierAction(R.id.nav_t, 0);
        idle();
        assertTrue(MainActivity.typeMode);
        drawer.performIdentifierAction(R.id.nav_a, 0);
        idle();
        assertFalse(MainActivity.typeMode);
        // A new activity, built without saving a mode first, opens in analyze mode, which shows
        // the last choice was saved.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(again.getString(R.string.analyze_hint), ((EditText) again.findViewById(R.id.input)).getHint().toString());
    }

    // ---- output actions

    @Test
    public void outputIsCopiedSharedAndTranslatedAgain() {
        MainActivity activity = start(true);
        type(activity, "sos");
        String morse = text(activity, R.id.output);
        // Copy puts exactly the shown Morse on the clipboard.
        click(activity, R.id.button_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(morse, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(activity, R.id.button_more);
        // The popup's content is either a view holding the list or the list itself, so both are
        // tried.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        if (items == null) items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Item 0 shares the output: it starts a chooser whose wrapped intent is ACTION_SEND with
        // the Morse as its text.
        items.performItemClick(null, 0, 0);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(morse, share.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.button_more);
        items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        if (items == null) items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Item 1 moves the Morse into the input in analyze mode, where it decodes to "Sos".
        items.performItemClick(null, 1, 1);
        idle();
        assertFalse(MainActivity.typeMode);
        assertEquals(morse, text(activity, R.id.input));
        assertEquals("Sos", text(activity, R.id.output));
    }

    // ---- speaking and playing

    @Test
    public void textOutputIsSpoken() {
        // Registers US English as available to the shadow text-to-speech engine before the
        // activity is started.
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        MainActivity activity = start(false);
        // '...' and '---' decode to "So", which is the text handed to the speech engine.
        type(activity, "· · · " + GAP + "– – – ");
        click(activity, R.id.button_speak);
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("So", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void morseOutputPlaysWithTheTogglesAndLeavingPostsANotificationThatStopsIt() {
        // Camera permission and a camera "0" that reports a flash unit let the flash toggle work.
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
        // Sound is off, while vibration, flash and repeat are on. The controller is kept so the
        // activity can be paused later.
        ActivityController<MainActivity> controller = controller(true);
        MainActivity activity = controller.get();
        type(activity, "sos");
        final java.util.List<Boolean> torch = new java.util.ArrayList<>();
        // Records each torch change in order.
        cameras.registerTorchCallback(new android.hardware.camera2.CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        click(activity, R.id.button_speak);
        assertTrue(MainActivity.isPlaying);
        // After 8 × 64 ms, the first torch changes are on and then off, and the vibrator's last
        // pulse lasts 64 ms.
        wait(64 * 8);
        assertEquals("the flash shows the dits", java.util.Arrays.asList(true, false), torch.subList(0, 2));
        android.os.Vibrator vibrator = (android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(64, shadowOf(vibrator).getMilliseconds());
        // Another 40 units later, playback is still running because repeat is set.
        wait(64 * 40);
        assertTrue("repeat keeps it playing", MainActivity.isPlaying);

        // Pausing the activity while it plays posts notification 0. Sending its delete intent, as
        // clearing the notification does, stops playback.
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
        assertFalse(MainActivity.isPlaying);
    }

    // ---- toggles

    @Test
    public void togglesKeepTheirStateAndARefusedCameraTurnsFlashOff() {
        MainActivity activity = start(true);
        Menu menu = menu(activity);
        // Sound starts checked. Turning it off saves false and sets isMuted, and the next action
        // turns vibration on.
        assertTrue(menu.findItem(R.id.action_sound).isChecked());
        menu.performIdentifierAction(R.id.action_sound, 0);
        menu.performIdentifierAction(R.id.action_vibration, 0);
        assertFalse(prefs.getBoolean("s_p_sound", true));
        assertTrue(MainActivity.isMuted);
        assertTrue(prefs.getBoolean("s_p_vibration", false));

        // Turning flash on saves true at once and asks for the camera permission. A denied result
        // turns the option off again and unchecks the item.
        menu.performIdentifierAction(R.id.action_flash, 0);
        assertTrue(prefs.getBoolean("s_p_flash", false));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("s_p_flash", true));
        assertFalse(menu.findItem(R.id.action_flash).isChecked());

        // A freshly started activity checks its toggles from the saved values.
        Menu kept = menu(start(true));
        assertFalse(kept.findItem(R.id.action_sound).isChecked());
        assertTrue(kept.findItem(R.id.action_vibration).isChecked());
    }

    // ---- favourites

    @Test
    public void favouritesAreAddedRecalledMovedDeletedAndKept() throws Exception {
        MainActivity activity = start(true);
        // Three translations are saved as favourites, in the order a, b, c.
        type(activity, "a");
        click(activity, R.id.button_favorite);
        type(activity, "b");
        click(activity, R.id.button_favorite);
        type(activity, "c");
        click(activity, R.id.button_favorite);
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.output_favorite);
        // A fixed 480 px width and a manual layout create the rows, so view holders exist for
        // positions 0 to 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 480, 2000);
        assertEquals(3, list.getAdapter().getItemCount());

        // Clicking a favourite puts its text back into the input.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("b", text(activity, R.id.input));

        // The move and swipe handlers are reached through the ItemTouchHelper's callback field,
        // which is read by reflection from the list's second item decoration.
        java.lang.reflect.Field field = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        androidx.recyclerview.widget.ItemTouchHelper.Callback callback =
                (androidx.recyclerview.widget.ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(1));
        // One move and one left swipe are made here, and the new activity below then shows what
        // was saved after them.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), androidx.recyclerview.widget.ItemTouchHelper.LEFT);
        idle();

        MainActivity again = start(true);
        androidx.recyclerview.widget.RecyclerView kept = again.findViewById(R.id.output_favorite);
        kept.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        kept.layout(0, 0, 480, 2000);
        // b and c remain, in that order.
        assertEquals(2, kept.getAdapter().getItemCount());
        assertEquals("b", ((TextView) kept.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.input)).getText().toString());
        assertEquals("c", ((TextView) kept.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.input)).getText().toString());
    }

    // ---- speech and sound input

    static String snackbar(MainActivity activity) {
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void speechInputFillsTheFieldOrSaysWhyItCant() {
        MainActivity activity = start(true);
        // With no recogniser available, the voice button only shows a toast.
        click(activity, R.id.input_voice);
        assertEquals(activity.getString(R.string.input_error__stt_unavailable), ShadowToast.getTextOfLatestToast());

        // the host offers a speech recogniser
        android.content.pm.ResolveInfo recogniser = new android.content.pm.ResolveInfo();
        recogniser.serviceInfo = new android.content.pm.ServiceInfo();
        recogniser.serviceInfo.packageName = "host.speech";
        recogniser.serviceInfo.name = "host.speech.Recogniser";
        // A resolvable RecognitionService makes speech input available, and the permission request
        // that follows is refused.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(android.speech.RecognitionService.SERVICE_INTERFACE), recogniser);
        click(activity, R.id.input_voice);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // A refused RECORD_AUDIO request shows this snackbar.
        assertEquals("PERMISSION_RECORD_AUDIO is DENIED", snackbar(activity));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        type(activity, "say");
        click(activity, R.id.input_voice);
        android.os.Bundle nothing = new android.os.Bundle();  // a partial result with no text yet
        nothing.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>());
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(nothing);
        // An empty partial result leaves the typed text as it was.
        assertEquals("say", text(activity, R.id.input));
        android.os.Bundle partial = new android.os.Bundle();
        partial.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION,
                new java.util.ArrayList<>(java.util.Arrays.asList("hello")));
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(partial);
        idle();
        // A partial result is appended to the existing text after a space.
        assertEquals("say hello", text(activity, R.id.input));
    }

    @Test
    public void theMicrophoneLevelShowsInAnalyzeMode() throws Exception {
        // Every read returns samples of 16384, half of full scale, paced at 8000 samples per
        // second.
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(buffer, offset, offset + size, (short) 16384);
                try {
                    Thread.sleep(size * 1000L / 8000); // a microphone delivers its samples in real time
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        MainActivity activity = start(false);
        click(activity, R.id.input_voice);
        // Levels arrive from the recording thread, so the looper is idled in 10 ms steps, up to
        // 100 times, until the output shows something.
        for (int i = 0; i < 100 && text(activity, R.id.output).isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        // A second click stops the meter.
        click(activity, R.id.input_voice);
        assertEquals("Sorry. This feature is on test\n44", text(activity, R.id.output));
        // The stub source is cleared before the next test.
        org.robolectric.shadows.ShadowAudioRecord.clearSource();
    }

    // ---- shared text

    @Test
    public void sharedTextOpensInTypeModeAtStartAndWhileRunning() {
        // Analyze mode is saved, yet a plain-text share opens in type mode with "hi" encoded as
        // '....' and '..'.
        prefs.edit().putBoolean("type", false).apply();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        idle();
        assertTrue(MainActivity.typeMode);
        assertEquals("hi", text(controller.get(), R.id.input));
        assertEquals("· · · · " + GAP + "· ·", text(controller.get(), R.id.output));

        click(controller.get(), R.id.input_bt);
        click(controller.get(), R.id.input_bt);
        assertFalse(MainActivity.typeMode);
        // A share that arrives while the activity runs switches it back to type mode with the new
        // text.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "yo"));
        idle();
        assertTrue(MainActivity.typeMode);
        assertEquals("yo", text(controller.get(), R.id.input));
    }

    // ---- drawer and back

    @Test
    public void drawerItemsStartTheirScreensAndTheHeaderShowsTheTitle() {
        // Title 1 shows as the donor title in the drawer header.
        prefs.edit().putInt("user_title", 1).apply();
        MainActivity activity = start(true);
        com.google.android.material.navigation.NavigationView drawer = activity.findViewById(R.id.drawer_left);
        assertEquals(activity.getString(R.string.title_is) + ": " + activity.getString(R.string.title_donor),
                ((TextView) drawer.getHeaderView(0).findViewById(R.id.title)).getText().toString());

        // Share, rate, settings and donation each start an activity, and each is checked in the
        // order it was started.
        drawer.getMenu().performIdentifierAction(R.id.s_etc_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        drawer.getMenu().performIdentifierAction(R.id.s_etc_rate, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.dorderen.translator.jinh",
                shadowOf(activity).getNextStartedActivity().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals(activity_settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.s_etc_donation, 0);
        assertEquals(activity_inapp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // The host draws the window frame by frame, which moves the drawer.
    static void frames(MainActivity activity) {
        // Sixty frames, 16 ms apart and measured, laid out and drawn at 480 × 800, give about one
        // second of looper time for the drawer's movement to finish.
        View window = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
            window.draw(canvas);
            wait(16);
        }
    }

    @Test
    public void backClosesAnOpenDrawerAndTwiceQuits() {
        MainActivity activity = start(true);
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(android.view.Gravity.START);
        frames(activity);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));
        // The first back closes the open drawer, and the activity keeps running.
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
        assertFalse(activity.isFinishing());

        // With the drawer closed, one back shows the quit prompt, and a second back finishes the
        // activity.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.quit_check), snackbar(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- shapes and ads

    @Test
    public void shapeKeywordsChangeTheSymbolsUnlessFixed() {
        MainActivity activity = start(true);
        // The word "red" picks shape symbols: r '.-.', e '.' and d '-..' come out in 🍓 and 🍉,
        // followed by a word gap and e.
        type(activity, "red e");
        assertEquals("🍓 🍉 🍓 " + GAP + "🍓 " + GAP + "🍉 🍓 🍓 " + GAP + GAP + "🍓", text(activity, R.id.output));
        // With the shape fixed, the keyword "chess" leaves the saved dit "·", so the final e is a
        // plain dot.
        prefs.edit().putBoolean("s_t_fix_shape", true).putString("dit", "·").putString("dah", "–").apply();
        type(activity, "chess e");
        assertTrue(text(activity, R.id.output).endsWith(GAP + GAP + "·"));
    }

    @Test
    public void adFreeHidesTheBannerAndItsCloseButton() {
        prefs.edit().putBoolean("ad_free", true).apply();
        MainActivity activity = start(true);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adClose).getVisibility());
        // adFree is static and outlives the activity, so it is reset here for the tests that
        // follow in the same process.
        MainActivity.adFree = false;
    }
}
