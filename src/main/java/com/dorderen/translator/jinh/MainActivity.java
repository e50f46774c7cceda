/*
 * Turns typed text into Morse symbols, and entered Morse back into text, inside one Android
 * activity, and translates again each time the input field changes. Text reaches the field from
 * the soft keyboard, the on-screen Morse keys, the volume keys, speech recognition, a shared-text
 * intent or a recalled favorite. The field's text watcher calls startAnalysis, which runs
 * TranslateTask in type mode or AnalyzeTask in analyze mode on a background thread. Those tasks
 * write the shared outputText, otherOutputText and outputIsMorse fields, which copy, share, speak,
 * favorites and Morse replay read later. Replay is a runnable that reposts itself on the static
 * mainHandler and drives sound, vibration and camera flash through playFeedback, while key entry
 * uses the instance handler for hold and gap timing. onCreate must set up the drawer before it
 * restores the saved mode, because the mode switches use the navigation view and the drawer
 * layout.
 */
package com.dorderen.translator.jinh;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also receives the Unity Ads listener callbacks near the end of the class; they only write log
 * lines or do nothing.
 */
public class MainActivity extends AppCompatActivity implements IUnityAdsListener {
    /**
     * When true, Morse playback starts over after a seven-unit pause instead of stopping at the
     * end. onCreate loads it from output_play_repeat and the repeat button toggles it, and the
     * running playback reads it each time it reaches the end.
     */
    static boolean outputRepeat = true;         //T: repeat output.
    int animationTime;                          //animation time
    /**
     * Holds the seven beep samples. onCreate builds it with room for five simultaneous streams and
     * onDestroy releases it.
     */
    SoundPool soundPool;
    /**
     * Each row is {string resource id, SoundPool sample id}. playFeedback falls back to the sample
     * id in row 0 when no beep preference is stored.
     */
    int[][] beepSoundIds;
    static boolean shouldRefresh = true;
    static boolean enabled = true;
    SharedPreferences favoritePrefs;
    static boolean adsEnabled = true;
    static boolean initialized = true;
    /**
     * Set and cleared by the drawer toggle's open and close callbacks. onBackPressed reads it to
     * decide whether back closes the drawer or counts toward quitting.
     */
    static boolean drawerOpen;
    /**
     * Kept equal to the inverse of soundEnabled by onCreateOptionsMenu and by the sound menu
     * toggle.
     */
    static boolean isMuted;                     //T: the sound toggle is off.
    /**
     * The Morse time unit in milliseconds: a dit lasts one unit and a dah three. It is reloaded
     * from time_speak (default 64) in onCreate, in onRestart and at the start of every
     * playFeedback call.
     */
    static int beepDuration;
    /**
     * The current step of Morse playback. It is static so that NotificationReceiver, which has no
     * activity reference, can remove it from mainHandler.
     */
    static Runnable pendingRunnable;
    /**
     * True from the start of Morse playback until stopSpeaking or the notification's delete intent
     * clears it. onPause and onResume also check it to decide whether to post a notification or to
     * release and set up the flash.
     */
    static boolean isPlaying;
    static boolean initialFlag = true;
    /**
     * True for text to Morse, false for Morse to text. Both switch methods persist it under the
     * "type" key, and onCreate reads it back.
     */
    static boolean typeMode;
    /**
     * Describes the current output card: a successful TranslateTask sets it to true and
     * AnalyzeTask sets it to false. The more menu, the speak button and new favorites branch on
     * it.
     */
    static boolean outputIsMorse;
    /**
     * The decode language code chosen in the spinner and saved as "lang". Recalling a favorite
     * overwrites it in memory without saving it.
     */
    static String language;
    /**
     * Once true, it stays true for the life of the process, because updateAdVisibility ORs the
     * stored ad_free flag into it.
     */
    static boolean adFree;
    /**
     * showFullScreenAd compares the device hash with every entry. Each AdRequest built in this
     * class also registers the first two entries as test devices.
     */
    static final String[] testDeviceIds = {"A8EBE2A0F00E67597B8F20D9922F4893", "DUMMY #1", "DUMMY #2", "DUMMY #3"};
    /**
     * Static so that NotificationReceiver can cancel pendingRunnable on the same handler that
     * playback posts to.
     */
    static Handler mainHandler = new Handler();
    /**
     * Mirror the s_p_flash and s_p_vibration preferences for the checkable items in the options
     * menu.
     */
    boolean flashEnabled, vibrationEnabled;
    /**
     * Kept so that a refused camera permission can uncheck the flash item and reset its icon.
     */
    MenuItem flashMenuItem;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    NavigationView navigationView;
    View headerView;
    /**
     * Created in onCreate before any listener that uses it is registered, since almost every click
     * path goes through it.
     */
    Controllers controllers;
    OutputController outputController;
    FavoritesController favoritesController;
    /**
     * KeyPressHandler posts these on handler. Mode switches, taps in analyze mode, backspace and
     * clearInput remove the two gap runnables, so a pending letter or word gap is not inserted
     * afterward.
     */
    Runnable holdRunnable, letterGapRunnable, wordGapRunnable;
    /**
     * streamId is the most recently started SoundPool stream. Each new play overwrites it, and
     * stopFeedback and the delayed stops end whatever it holds when they run.
     */
    int streamId, beepSoundId;
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    /**
     * Rebuilt on each portrait or landscape change before the banner reloads.
     */
    private AdRequest adRequest;
    Context appContext;
    /**
     * prefs is the default preferences file. It holds the settings, the current mode and the dit
     * and dah symbols that input, translation and favorites read.
     */
    SharedPreferences prefs, serviceData;
    int currentState;
    boolean soundEnabled;
    /**
     * outputText is the text on the output card: the background tasks write it, and copy, share,
     * TTS and Morse playback read it. inputText holds the last non-empty input and is what a new
     * favorite stores.
     */
    String outputText = "", inputText = "";
    /**
     * An alternative decoding shown in the secondary panel, or null when none applies.
     * setOtherOutputVisible hides the panel whenever it is null.
     */
    String otherOutputText = null;
    /**
     * Rows for sound, flash and vibration, each {on icon, off icon}. onCreateOptionsMenu uses
     * column 0 when the feature is enabled and column 1 otherwise.
     */
    final int[][] modeIcons = {
            {R.drawable.ic_action_sound_on9, R.drawable.ic_action_sound_off9},
            {R.drawable.ic_action_flash_on9, R.drawable.ic_action_flash_off9},
            {R.drawable.ic_action_vibration_on9, R.drawable.ic_action_vibration_off9}};
    DrawerSetup drawerSetup = new DrawerSetup();
    /**
     * A long press on the speak button shows a toast next to it, with the morse string filled into
     * the bt_speak format.
     */
    View.OnLongClickListener speakLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String buttonText = String.format(
                    getResources().getString(R.string.bt_speak),
                    getResources().getString(R.string.morse));
            feedbackHelper.showTextToast(findViewById2(R.id.button_speak), buttonText);
            return true;
        }
    };
    /**
     * Copies outputText to the primary clip as plain text, confirms with a snackbar and closes the
     * soft keyboard.
     */
    View.OnClickListener copyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            assert clipboard != null;
            clipboard.setPrimaryClip(ClipData.newPlainText("LABEL", outputText));
            Snackbar.make(findViewById2(R.id.main_content), R.string.bt_copied, Snackbar.LENGTH_SHORT).show();
            hideKeyboard();
        }
    };
    /**
     * Builds a new two-item popup anchored on the more button at every tap: item 1 sends the
     * output back as input, item 2 shares it.
     */
    View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popup = new PopupMenu(MainActivity.this, findViewById2(R.id.button_more));
            // The send-back entry is labelled with the mode the output will go to: the analyze
            // name when the output is Morse, the type name when it is text.
            String typeModeLabel = String.format(
                    getResources().getString(R.string.output_more_re),
                    getResources().getString(R.string.s_t));
            String analyzeModeLabel = String.format(
                    getResources().getString(R.string.output_more_re),
                    getResources().getString(R.string.s_a));
            // Lower order values come first, so share (order 10) appears above the re-translate
            // entry (order 20). The entry's label follows outputIsMorse.
            popup.getMenu().add(1, 1, 20, outputIsMorse ? analyzeModeLabel : typeModeLabel);
            popup.getMenu().add(1, 2, 10, getString(R.string.output_more_share));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 1:
                            // The output becomes the new input, with the cursor at its end, under
                            // the mode chosen by outputIsMorse.
                            if (outputIsMorse) switchToAnalyzeMode();
                            else switchToTypeMode();
                            ((EditText) findViewById2(R.id.input)).setText(outputText);
                            ((EditText) findViewById2(R.id.input)).setSelection(((EditText) (findViewById2(R.id.input))).getText().toString().length());
                            break;
                        case 2:
                            // Shares outputText as plain text through the system chooser, with the
                            // full app name as both subject and title.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_full));
                            shareIntent.putExtra(Intent.EXTRA_TEXT, outputText);
                            shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name_full));
                            shareIntent.setType("text/plain");
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.output_more_share)));
                    }
                    // Every popup click is also passed to onOptionsItemSelected. That method first
                    // offers it to the drawer toggle and then compares the id with the flash,
                    // sound and vibration items.
                    return onOptionsItemSelected(item);
                }
            });
            popup.show();
        }
    };
    /**
     * Instance handler for the hold and gap runnables. It is separate from mainHandler, so
     * removing key timers never touches playback.
     */
    Handler handler = new Handler();
    private FlashController flashController = new FlashController();
    /**
     * Sends finger down and up on key_one to keyDown and keyUp. Returning false leaves the event
     * to the view as well, so the empty click listener and the pressed state still work.
     */
    View.OnTouchListener keyTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    controllers.keyPress.keyDown();
                    break;
                case MotionEvent.ACTION_UP:
                    controllers.keyPress.keyUp();
                    break;
            }
            return false;
        }
    };
    /**
     * Time of the last back press that showed the quit snackbar. A second press within 2000 ms of
     * it ends the activity.
     */
    long lastBackPressTime = 0;
    Quests quests = new Quests();
    FeedbackHelper feedbackHelper = new FeedbackHelper();

    /**
     * Removes each given runnable from the handler's queue. A runnable that is already running is
     * not interrupted.
     */
    private void removeCallbacksAll(Handler handler, Runnable... runnables) {
        for (Runnable runnable : runnables)
            handler.removeCallbacks(runnable);
    }

    /**
     * Calls the superclass lookup directly. As with the platform lookup, an id that is not in the
     * current layout gives null.
     */
    private View findViewById2(int id) {
        return super.findViewById(id);
    }

    // type 0: short signal, 1: long signal, anything else: continuous signal
    private void playFeedback(int type) {
        // The time unit and all three output switches are read again at every call, so a change in
        // the menu or in settings applies from the next signal.
        beepDuration = prefs.getInt("time_speak", 64);
        boolean soundFlag = prefs.getBoolean("s_p_sound", true);
        boolean vibrateFlag = prefs.getBoolean("s_p_vibration", false);
        boolean flashFlag = prefs.getBoolean("s_p_flash", false);
        // If no "beep" pref is stored, beepSoundIds[0][1] is used.
        beepSoundId = prefs.getInt("beep", beepSoundIds[0][1]);
        // Example at the default unit of 64 ms: type 0 gives a 64 ms signal, type 1 a 192 ms
        // signal, and any other type stays on until stopFeedback.
        switch (type) {
            case 0:
                if (soundFlag) {
                    // Loop count 1 plays the sample twice, and the delayed stop below cuts the
                    // stream after one unit, so the tone lasts at most one unit whatever the
                    // sample length.
                    streamId = soundPool.play(beepSoundId, 1, 1, 0, 1, 1);
                    // A new Handler bound to the calling thread's looper runs the stop. It stops
                    // the stream that streamId names when it runs, not when it was posted.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            soundPool.stop(streamId);
                        }
                    }, beepDuration);
                }
                // Vibration and flash follow the same one-unit length as the tone.
                if (vibrateFlag) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(beepDuration);
                if (flashFlag) {
                    flashController.flashOn();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flashController.flashOff();
                        }
                    }, beepDuration);
                }
                break;
            case 1:
                if (soundFlag) {
                    // Loop count 3 lets a short sample fill three units, and the stop posted below
                    // cuts it at exactly three units, 192 ms at the default unit.
                    streamId = soundPool.play(beepSoundId, 1, 1, 0, 3, 1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            soundPool.stop(streamId);
                        }
                    }, beepDuration * 3);
                }
                if (vibrateFlag) {
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(beepDuration * 3);
                }
                if (flashFlag) {
                    flashController.flashOn();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flashController.flashOff();
                        }
                    }, beepDuration * 3);
                }
                break;
            // A continuous signal for a held key: the sound loops without end (loop -1), vibration
            // runs for a long fixed time and the flash stays lit, until keyUp calls stopFeedback.
            default:
                if (soundFlag) streamId = soundPool.play(beepSoundId, 1, 1, 0, -1, 1);
                if (vibrateFlag) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(150728);
                if (flashFlag) flashController.flashOn();
        }
    }

    /**
     * Sets the drawer header title from the user_title preference (1 and 2 choose special titles,
     * any other value the app name) and makes a tap on it toast the matching summary. setUpDrawer
     * and onRestart call it, so headerView must already exist.
     */
    private void updateTitle() {
        String title, message;
        switch (prefs.getInt("user_title", 0)) {
            case 1:
                title = getString(R.string.title_donor);
                message = getString(R.string.title_donor_summary);
                break;
            case 2:
                title = getString(R.string.title_survivor);
                message = getString(R.string.title_survivor_summary);
                break;
            default:
                title = getString(R.string.app_name_full);
                message = "Hello User!";
                break;
        }
        // Value 0 shows the bare name. Other values add the title_is label in front, so user_title
        // 1 shows the title_is text, a colon and the title_donor text.
        if (prefs.getInt("user_title", 0) == 0)
            ((TextView) headerView.findViewById(R.id.title)).setText(title);
        else
            ((TextView) headerView.findViewById(R.id.title)).setText(String.format("%1$s: %2$s", getString(R.string.title_is), title));
        // The listener is replaced at each call, so the toast always shows the message chosen by
        // this call.
        headerView.findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Every retranslation goes through here. Type mode first applies the keyword symbol swap and
     * then encodes in the background, and analyze mode decodes. The card fades in only when it was
     * not already visible.
     */
    private void startAnalysis() {
        if (typeMode) {
            // applyShapeFix may rewrite the dit and dah preferences, and TranslateTask reads them
            // in doInBackground, so the swap has to come before execute.
            quests.applyShapeFix();
            new TranslateTask().execute();
        } else {
            new AnalyzeTask().execute();
        }

        // Fading in only from a hidden state stops the card from flashing again on every keystroke
        // of live translation.
        if (findViewById2(R.id.output_card).getVisibility() != View.VISIBLE) {
            findViewById2(R.id.output_card).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
        }
        findViewById2(R.id.output_card).setVisibility(View.VISIBLE);
    }

    /**
     * Closes the soft keyboard through the input field's window token. Nothing happens when the
     * keyboard is not shown.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById2(R.id.input).getWindowToken(), 0);
    }

    /**
     * Hides whichever Morse keyboard is showing: the one-button panel with its key animations, or
     * the two-button panel by sliding it down one full height. Each is set to GONE only after
     * animation_time, so the animation stays visible until it ends.
     */
    private void hideKeyPanels() {
        if (findViewById2(R.id.keyboard).getVisibility() == View.VISIBLE) {
            findViewById2(R.id.key_one).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.key_one_off));
            findViewById2(R.id.key_del).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById2(R.id.keyboard).setVisibility(View.GONE);
                }
            }, getResources().getInteger(R.integer.animation_time));
        }
        if (findViewById2(R.id.keyboard_2).getVisibility() == View.VISIBLE) {
            // Moves from its own place to one own height lower, which takes it off the bottom
            // edge.
            TranslateAnimation translateAnimation_keyBoard = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.RELATIVE_TO_SELF, 1f);
            translateAnimation_keyBoard.setDuration(getResources().getInteger(R.integer.animation_time));
            translateAnimation_keyBoard.setInterpolator(new AccelerateDecelerateInterpolator());
            findViewById2(R.id.keyboard_2).startAnimation(translateAnimation_keyBoard);
            // The delay equals the animation length, so GONE takes effect just as the slide ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById2(R.id.keyboard_2).setVisibility(View.GONE);
                }
            }, getResources().getInteger(R.integer.animation_time));
        }
    }

    /**
     * Shows the one-button panel when s_a_1button is on, which is the default, or else slides the
     * two-button panel up from one height below. The two-button panel becomes VISIBLE only after
     * the animation time.
     */
    private void showKeyPanels() {
        if (prefs.getBoolean("s_a_1button", true)) {
            findViewById2(R.id.key_one).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.key_one_on));
            findViewById2(R.id.key_del).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
            findViewById2(R.id.keyboard).setVisibility(View.VISIBLE);
        } else {
            TranslateAnimation translateAnimation_keyBoard = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.RELATIVE_TO_SELF, 1f,
                    Animation.ABSOLUTE, 0f);
            translateAnimation_keyBoard.setDuration(getResources().getInteger(R.integer.animation_time));
            translateAnimation_keyBoard.setInterpolator(new AccelerateDecelerateInterpolator());
            findViewById2(R.id.keyboard_2).startAnimation(translateAnimation_keyBoard);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById2(R.id.keyboard_2).setVisibility(View.VISIBLE);
                }
            }, getResources().getInteger(R.integer.animation_time));
        }
    }

    /**
     * Fades out the analyze options and slides the output card and the favorites up by the
     * options' height plus 32 px, e.g. 152 px for 120 px options. After animation_time the options
     * leave the layout and the card's animation is cleared, so the card rests at its new layout
     * position.
     */
    private void hideAnalyzeOptions() {
        // getHeight gives the last laid-out height, 0 before the first layout, in which case the
        // slide is only 32 px.
        int optionsHeight = findViewById2(R.id.analyze_options).getHeight();
        // slide the output up by the options' height plus a fixed gap
        TranslateAnimation moveOut = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -(optionsHeight + 32));
        moveOut.setDuration(getResources().getInteger(R.integer.animation_time));
        moveOut.setInterpolator(new AccelerateDecelerateInterpolator());
        // A hidden card is not animated, so it cannot show up sliding.
        if (findViewById2(R.id.output_card).getVisibility() == View.VISIBLE) {
            findViewById2(R.id.output_card).startAnimation(moveOut);
        }
        findViewById2(R.id.output_favorite_wrap).startAnimation(moveOut);
        findViewById2(R.id.analyze_options).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById2(R.id.analyze_options).setVisibility(View.GONE);
                findViewById2(R.id.output_card).clearAnimation();
            }
        }, getResources().getInteger(R.integer.animation_time));

    }

    /**
     * The reverse of hideAnalyzeOptions: the options fade in and become visible at once, while the
     * card and the favorites slide from -(height + 32) back to their place.
     */
    private void showAnalyzeOptions() {
        findViewById2(R.id.analyze_options).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
        findViewById2(R.id.analyze_options).setVisibility(View.VISIBLE);
        // Read right after setVisibility and before the next layout pass, so this is the last
        // laid-out height of the options.
        int optionsHeight = findViewById2(R.id.analyze_options).getHeight();
        // slide the output down from where hideAnalyzeOptions() left it
        TranslateAnimation moveOut = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -(optionsHeight + 32),
                Animation.ABSOLUTE, 0f);
        moveOut.setDuration(getResources().getInteger(R.integer.animation_time));
        moveOut.setInterpolator(new AccelerateDecelerateInterpolator());
        if (findViewById2(R.id.output_card).getVisibility() == View.VISIBLE) {
            findViewById2(R.id.output_card).startAnimation(moveOut);
        }
        findViewById2(R.id.output_favorite_wrap).startAnimation(moveOut);
    }

    /**
     * Saves type mode, recolours the toolbar and status bar, shows the voice button, cancels
     * pending gaps, hides the Morse keyboards and analyze options and checks the drawer item. It
     * does not change the input text and does not start a translation.
     */
    private void switchToTypeMode() {
        typeMode = true;
        prefs.edit().putBoolean("type", typeMode).apply();
        findViewById2(R.id.actionbar).setBackgroundColor(ContextCompat.getColor(this, R.color.color_main));
        // drawer status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.color_green_800));
        // The type_a icon, whose tap switches to analyze mode, appears only while the field is
        // empty. Otherwise input_bt keeps the clear icon set by the text watcher.
        if (((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase("")) {
            ((ImageView) findViewById2(R.id.input_bt)).setImageResource(R.drawable.type_a);
        }
        ((TextView) findViewById2(R.id.input)).setHint(R.string.translate_hint);
        findViewById2(R.id.input_voice).setVisibility(View.VISIBLE);
        // Pending letter and word gap runnables are cancelled so work queued in the old mode does
        // not fire in the new one.
        removeCallbacksAll(handler, letterGapRunnable, wordGapRunnable);
        // Both hide calls animate and then set GONE after animation_time, so the panels disappear
        // shortly after this method returns.
        hideKeyPanels();
        hideAnalyzeOptions();
        navigationView.getMenu().findItem(R.id.nav_t).setChecked(true);
    }

    /**
     * The decode counterpart of switchToTypeMode: the voice button is hidden, the Morse keyboard
     * and the analyze options are shown and the soft keyboard is closed, because input comes from
     * the keys.
     */
    private void switchToAnalyzeMode() {
        typeMode = false;
        prefs.edit().putBoolean("type", typeMode).apply();
        findViewById2(R.id.actionbar).setBackgroundColor(ContextCompat.getColor(this, R.color.color_main2));
        // drawer status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.color_blue_800));
        // In analyze mode the empty-field icon is type_t, whose tap switches back to type mode.
        if (((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase("")) {
            ((ImageView) findViewById2(R.id.input_bt)).setImageResource(R.drawable.type_t);
        }
        ((TextView) findViewById2(R.id.input)).setHint(R.string.analyze_hint);
        findViewById2(R.id.input_voice).setVisibility(View.GONE);
        removeCallbacksAll(handler, letterGapRunnable, wordGapRunnable);
        showKeyPanels();
        showAnalyzeOptions();
        hideKeyboard();
        navigationView.getMenu().findItem(R.id.nav_a).setChecked(true);
    }

    /**
     * Ends all three outputs that playFeedback starts: the current SoundPool stream, any vibration
     * and the flash. It runs on key release, before each tapped symbol and in onStop.
     */
    private void stopFeedback() {
        soundPool.stop(streamId);
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
        flashController.flashOff();
    }

    private void showFullScreenAd() {
        // show_ad defaults to true. When it is false, this call skips the ad and sets the flag
        // back to true, so the next eligible resume shows one.
        boolean adWaiting = prefs.getBoolean("show_ad", true);
        // Nothing happens unless interstitialAd.isLoaded() holds and ads are not turned off.
        if (interstitialAd.isLoaded() && !adFree) {
            // The ANDROID_ID hash is matched case-insensitively against testDeviceIds. A match
            // shows a toast in place of interstitialAd.show().
            String deviceHash = MorseUtils.hash(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            // The loop stops at the first entry that matches, so testDevice is true only if some
            // entry equals the hash.
            boolean testDevice = false;
            for (String id : testDeviceIds) {
                testDevice = deviceHash.equalsIgnoreCase(id);
                if (testDevice) break;
            }
            if (adWaiting) {
                if (testDevice)
                    Toast.makeText(this, "FULL SCREEN AD TIME!", Toast.LENGTH_LONG).show();
                else
                    interstitialAd.show();
            } else prefs.edit().putBoolean("show_ad", true).apply();
        }
    }

    /**
     * When ad-free, hides the banner and its close button and shows the donate achievement icon.
     * The navigationView check covers the call from onCreate, which runs before setUpDrawer
     * assigns it.
     */
    private void updateAdVisibility() {
        // The OR keeps a true value already held in memory even if the stored flag reads false.
        adFree = prefs.getBoolean("ad_free", false) || adFree;
        if (adFree) {
            findViewById2(R.id.adView).setVisibility(View.GONE);
            findViewById2(R.id.adClose).setVisibility(View.GONE);
            if (navigationView != null) {
                ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.achieve_donate)).setImageResource(R.drawable.achievement_donate);
            }
        } else {
            findViewById2(R.id.adView).setVisibility(View.VISIBLE);
            findViewById2(R.id.adClose).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Back gets one of three results: it closes the drawer, it quits, or it shows a snackbar and
     * starts the two-second window.
     */
    @Override
    public void onBackPressed() {
        // While the drawer is open, back goes to drawerLayout.closeDrawers() and never counts toward the quit
        // check.
        if (drawerOpen) drawerLayout.closeDrawers();
        else if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
            // Morse playback is stopped before finishing, so its runnable stops posting on the
            // static mainHandler.
            outputController.speaker.stopSpeaking();
            finish();
        } else {
            Snackbar.make(findViewById2(R.id.main_content), getString(R.string.quit_check), Snackbar.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Keeps the drawer toggle in step, and for portrait or landscape destroys and reloads the
     * banner and resets the horizontal padding of the main layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        // Both orientation values pass this check, so every change that reports portrait or
        // landscape reloads the banner.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bannerAd.destroy();
            adRequest = new AdRequest.Builder().addTestDevice(testDeviceIds[0]).addTestDevice(testDeviceIds[1]).build();
            bannerAd.loadAd(adRequest);
            findViewById2(R.id.LinearLayout).setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0,
                    getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0);
        }
    }


    /**
     * Builds the whole screen: applies the saved locale before inflating, prepares ads, sets up
     * the drawer and the favorites, restores the saved mode and then wires each listener, loads
     * the sounds and finds the orientation sensors. The spinner gets its first selection before
     * its listener is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that the window is created with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        //--------------------------------------------------------------------------------
        //Set Up Elements. (Initialize)
        //--------------------------------------------------------------------------------
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        appContext = getApplicationContext();
        controllers = new Controllers();
        outputController = new OutputController();
        favoritesController = new FavoritesController();

        //Apply the saved locale.
        String currentLanguageString = prefs.getString("s_locale_g", Locale.getDefault().getLanguage());
        Locale currentLocale;
        // s_locale_g holds either a language code or a language_country pair. A value with exactly
        // one underscore and text on both sides, such as pt_BR, becomes new Locale("pt", "BR");
        // any other value is used whole as the language.
        if (currentLanguageString.split("_").length == 2) {
            currentLocale = new Locale(prefs.getString("s_locale_g", Locale.getDefault().getLanguage()).split("_")[0],
                    prefs.getString("s_locale_g", Locale.getDefault().getLanguage()).split("_")[1]);
        } else {
            currentLocale = new Locale(prefs.getString("s_locale_g", Locale.getDefault().getLanguage()));
        }
        // A new Configuration with only the locale set replaces the resources' configuration. This
        // must happen before setContentView, so that the layout inflates with strings in the
        // chosen language.
        Configuration configuration = new Configuration();
        configuration.locale = currentLocale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

        //Set content
        setContentView(R.layout.activity_main);

        //Initialize variables.
        findViewById2(R.id.output_card).setVisibility(View.INVISIBLE);
        // With the card INVISIBLE and the progress and secondary panels GONE, the first
        // startAnalysis fades the card in.
        findViewById2(R.id.output_progress_wrap).setVisibility(View.GONE);
        findViewById2(R.id.output_other_wrap).setVisibility(View.GONE);
        animationTime = getResources().getInteger(R.integer.animation_time);
        // Defaults to type mode when nothing was stored.
        typeMode = prefs.getBoolean("type", true);
        // The time unit that playback and keying use until a signal or a restart reads it again.
        beepDuration = prefs.getInt("time_speak", 64);

        // All the mode panels start hidden, and the mode switch below shows the ones the saved
        // mode needs.
        findViewById2(R.id.analyze_options).setVisibility(View.GONE);
        findViewById2(R.id.keyboard).setVisibility(View.GONE);
        findViewById2(R.id.keyboard_2).setVisibility(View.GONE);

        //Ads.
        updateAdVisibility();
        // updateAdVisibility has already run, so an ad-free user gets a hidden banner, although
        // the load request below is still made.
        bannerAd = (AdView) findViewById2(R.id.adView);

        // Each request registers the first two testDeviceIds entries as test devices.
        adRequest = new AdRequest.Builder()
                .addTestDevice(testDeviceIds[0])
                .addTestDevice(testDeviceIds[1])
                .build();

        bannerAd.loadAd(adRequest);

        // Loaded here so that showFullScreenAd, called from every onResume, can find the
        // interstitial ready on a later resume.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("DeletedByAllInOne");
        interstitialAd.loadAd(adRequest);

        // Initialises Unity Ads with this activity as its listener, which gets the callbacks near
        // the end of the class.
        UnityAds.init(MainActivity.this, "YOUR_UNITY_GAME_ID", MainActivity.this);

        // The banner's close button does not hide the banner: it sets q_poke_isMainActivity and
        // shows the pokemonDialog fragment.
        findViewById2(R.id.adClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putBoolean("q_poke_isMainActivity", true).apply();
                quests.pokemonDialog.show(getSupportFragmentManager(), "pokemonDialog");
            }
        });

        // The toolbar becomes the action bar before setUpDrawer, which builds the drawer toggle on
        // it and sets up its home button.
        setSupportActionBar((Toolbar) findViewById2(R.id.actionbar)); //set ActionBar

        drawerSetup.setUpDrawer();//initialize animation related to slide menu.
        favoritesController.loadFavorites();//load favorites.

        //initializing keyboard to the saved mode.
        if (typeMode) switchToTypeMode();
        else switchToAnalyzeMode();

        ((TextView) findViewById2(R.id.input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's Done action forces a translation even when the text has not
                // changed. Returning false keeps the default handling of that action.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    startAnalysis();
                }
                return false;
            }
        });

        //How EditText will be handled.
        ((EditText) findViewById2(R.id.input)).addTextChangedListener(new TextWatcher() {
            // Before any edit, the input button takes the clear icon. afterTextChanged puts a mode
            // icon back if the field ends up empty.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                ((ImageView) findViewById2(R.id.input_bt))
                        .setImageResource(R.drawable.ic_cancel_grey600_48dp);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text only restores the mode icon: no translation runs, and inputText and
                // the output card keep their last values.
                if (((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase("")) {
                    if (typeMode) {
                        ((ImageView) findViewById2(R.id.input_bt))
                                .setImageResource(R.drawable.type_a);
                    } else {
                        ((ImageView) findViewById2(R.id.input_bt))
                                .setImageResource(R.drawable.type_t);
                    }
                } else {
                    inputText = ((EditText) findViewById2(R.id.input)).getText().toString();
                    outputController.speaker.stopSpeaking();//stop speaking when input is changed.
                    //Live text translation.
                    startAnalysis();
                }
            }
        });

        //In analyze mode: hide keyboard and shake the key.
        findViewById2(R.id.input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In analyze mode the text field is not typed into. A tap hides the soft keyboard,
                // shakes key_one as a hint and cancels pending gap tasks.
                if (!typeMode) {
                    hideKeyboard();
                    findViewById2(R.id.key_one).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
                    removeCallbacksAll(handler, letterGapRunnable, wordGapRunnable);
                }
            }
        });

        //Hide keyboard on long click in analyze mode.
        findViewById2(R.id.input).setOnLongClickListener(new View.OnLongClickListener() {
            // Returning false lets the field's own long-press handling go on after the keyboard is
            // closed.
            @Override
            public boolean onLongClick(View view) {
                if (!typeMode) hideKeyboard();
                return false;
            }
        });

        //Clear input text or switch mode: input_bt.
        findViewById2(R.id.input_bt).setOnClickListener(new View.OnClickListener() {
            // One button with two jobs that match its icon: with text in the field it clears the
            // input, and with an empty field it switches the mode.
            @Override
            public void onClick(View view) {
                if (!((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase("")) {
                    controllers.keyPress.clearInput();
                } else {
                    if (typeMode) switchToAnalyzeMode();
                    else switchToTypeMode();
                }
            }
        });
        // The long-press hint follows the same two cases: delete when there is text, otherwise the
        // name of the mode the tap would switch to.
        findViewById2(R.id.input_bt).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase("")) {
                    feedbackHelper.showResToast(findViewById2(R.id.input_bt), R.string.bt_del);
                } else {
                    if (typeMode) feedbackHelper.showResToast(findViewById2(R.id.input_bt), R.string.bt_t);
                    else feedbackHelper.showResToast(findViewById2(R.id.input_bt), R.string.bt_a);
                }
                return true;
            }
        });

        //STT: input_voice.
        findViewById2(R.id.keyboard_voice).setVisibility(View.GONE);
        // The recognition background starts fully transparent, and only startRecognition fades it
        // in.
        findViewById2(R.id.input_voice_bg).setAlpha(0f);
        // In type mode it starts or stops speech recognition, after checking that the device has a
        // recognizer. In analyze mode it starts or stops the sound level meter.
        findViewById2(R.id.input_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (typeMode) {//for speech to text (STT).
                    if (SpeechRecognizer.isRecognitionAvailable(getApplicationContext())) {
                        if (!controllers.speechInput.isActive) {
                            controllers.speechInput.startRecognition();
                        } else {
                            controllers.speechInput.stopRecognition();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.input_error__stt_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } else {//for audio decoding.
                    controllers.audioMeter.toggleRecording();
                }
            }
        });
        findViewById2(R.id.input_voice).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                feedbackHelper.showResToast(findViewById2(R.id.input_voice), R.string.bt_voice);
                return true;
            }
        });
        //Stop Sound Recognition: key_voice
        findViewById2(R.id.key_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controllers.speechInput.stopRecognition();
            }
        });


        //For Sharing.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())
                && getIntent().getType().equals("text/plain")) {
            // Shared text always arrives in type mode. Setting it on the field fires the text
            // watcher, which translates it.
            switchToTypeMode();
            hideKeyboard();
            ((EditText) findViewById2(R.id.input)).setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }

        //**************************************************
        //Spinner parts to change language and process input.
        //**************************************************
        language = prefs.getString("lang", "en");

        // Each entry is {code, display name}. The code is what MorseCodec.decode receives and what
        // is saved as lang.
        final ArrayList<String[]> languages = new ArrayList<>();
        languages.add(new String[]{"en", getString(R.string.a_en)});
        languages.add(new String[]{"kr", getString(R.string.a_kr)});
        languages.add(new String[]{"jp", getString(R.string.a_jp)});
        languages.add(new String[]{"ru", getString(R.string.a_ru)});
        languages.add(new String[]{"gr", getString(R.string.a_gr)});
        languages.add(new String[]{"he", getString(R.string.a_he)});
        languages.add(new String[]{"ar", getString(R.string.a_ar)});
        languages.add(new String[]{"pr", getString(R.string.a_pr)});
        // The languages are ordered by their translated display names, so the order changes with
        // the app locale. Spinner positions index this list, so languageNames must be built after
        // sorting and in the same order.
        Collections.sort(languages, new Comparator<String[]>() {
            @Override
            public int compare(String[] first, String[] second) {
                return first[1].compareTo(second[1]) < 0 ? -1 : 1;
            }
        });
        // Added after sorting, so the nm entry stays last whatever the locale.
        languages.add(new String[]{"nm", getString(R.string.a_no)});
        // Built after the final add, so index i of the spinner matches index i of languages.
        final ArrayList<String> languageNames = new ArrayList<>();
        for (int i = 0; i < languages.size(); i++) {
            languageNames.add(i, languages.get(i)[1]);
        }

        Spinner lang_box = (Spinner) findViewById2(R.id.lang_option);
        lang_box.setAdapter(new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, languageNames));

        // Selects the saved code's entry. When no code matches, the spinner keeps its first
        // position.
        for (int i = 0; i < languages.size(); i++) //Setting default language.
            if (language.equalsIgnoreCase(languages.get(i)[0])) {
                lang_box.setSelection(i);
                break;
            }

        //Register a callback to be invoked when an item in this AdapterView has been selected.
        lang_box.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //Converting string type to language code.
                language = languages.get(((Spinner) findViewById2(R.id.lang_option)).getSelectedItemPosition())[0];
                // The code is saved, and when the field has text the output is built again. In
                // type mode that means a new encode, because startAnalysis follows typeMode.
                prefs.edit().putString("lang", language).apply();
                if (!((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase(""))
                    startAnalysis();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //Hide the other output and show the stored text.
        findViewById2(R.id.output_other_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending gap tasks are cancelled first. Otherwise a delayed task
                // could overwrite the restored text.
                removeCallbacksAll(handler, letterGapRunnable, wordGapRunnable);
                outputController.otherOutputAnimator.setOtherOutputVisible(false);
                // otherOutputText starts as null, so the output can be set to null if nothing was
                // stored before.
                outputText = otherOutputText;
                ((TextView) findViewById2(R.id.output)).setText(outputText);
                ((TextView) findViewById2(R.id.output)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_white_100));
                ((CardView) findViewById2(R.id.output_card)).setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.color_main2));
            }
        });

        //Output: speak (tap).
        findViewById2(R.id.button_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // outputIsMorse selects Morse playback instead of speaking the output text.
                if (outputIsMorse) {
                    outputController.speaker.playMorse(0);
                } else {
                    outputController.speaker.speakOutput();
                }
                // Checks whether to show the survival hint snackbar. It reads isPlaying, so it has
                // to run after playMorse has started or stopped playback.
                controllers.sosFlash.showSurvivalHint();
            }
        });
        //Output: long clicked speak settings.
        findViewById2(R.id.button_speak).setOnLongClickListener(speakLongClickListener);
        //Output: repeat toggle.
        outputRepeat = prefs.getBoolean("output_play_repeat", false);
        // The icon shows the stored state before the user touches the button.
        if (outputRepeat) {
            ((ImageView) findViewById2(R.id.output_play_repeat)).setImageResource(R.drawable.ic_output_repeat_on);
        } else {
            ((ImageView) findViewById2(R.id.output_play_repeat)).setImageResource(R.drawable.ic_output_repeat_off);
        }
        // Flips outputRepeat, its icon and the stored preference together. A running playback
        // reads outputRepeat when it reaches the end, so the change also applies to the current
        // run.
        findViewById2(R.id.output_play_repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (outputRepeat) {
                    outputRepeat = false;
                    ((ImageView) findViewById2(R.id.output_play_repeat)).setImageResource(R.drawable.ic_output_repeat_off);
                    prefs.edit().putBoolean("output_play_repeat", false).apply();
                } else {
                    outputRepeat = true;
                    ((ImageView) findViewById2(R.id.output_play_repeat)).setImageResource(R.drawable.ic_output_repeat_on);
                    prefs.edit().putBoolean("output_play_repeat", true).apply();
                }
            }
        });
        findViewById2(R.id.output_play_repeat).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                feedbackHelper.showResToast(findViewById2(R.id.output_play_repeat), R.string.output_play_repeat);
                return false;
            }
        });
        //Output: Copy output text.
        findViewById2(R.id.button_copy).setOnClickListener(copyClickListener);
        findViewById2(R.id.button_copy).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                feedbackHelper.showResToast(findViewById2(R.id.button_copy), R.string.bt_copy);
                return true;
            }
        });
        //Output: Share output text.
        findViewById2(R.id.button_more).setOnClickListener(moreClickListener);



        // Lollipop and later use the builder with media usage, and older versions use the
        // constructor with the music stream. Both allow five simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            ).setMaxStreams(5).build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        // load returns each sample id at once while decoding goes on in the background. The ids in
        // column 1 are what the beep preference and playFeedback refer to.
        beepSoundIds = new int[][] {
                {R.string.s_t_beep_sound_00, soundPool.load(getApplicationContext(), R.raw.sound_00, 1)},
                {R.string.s_t_beep_sound_01, soundPool.load(getApplicationContext(), R.raw.sound_01, 1)},
                {R.string.s_t_beep_sound_02, soundPool.load(getApplicationContext(), R.raw.sound_02, 1)},
                {R.string.s_t_beep_sound_03, soundPool.load(getApplicationContext(), R.raw.sound_03, 1)},
                {R.string.s_t_beep_sound_04, soundPool.load(getApplicationContext(), R.raw.sound_04, 1)},
                {R.string.s_t_beep_sound_05, soundPool.load(getApplicationContext(), R.raw.sound_05, 1)},
                {R.string.s_t_beep_sound_06, soundPool.load(getApplicationContext(), R.raw.sound_06, 1)},
        };

        //**************************************************
        //Setting buttons of the Morse keyboards.
        //**************************************************
        findViewById2(R.id.key_one).setOnTouchListener(keyTouchListener);
        findViewById2(R.id.key_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keeps the key clickable.
            }
        });
        // A tap on the delete key removes the last symbol, and a long press clears all input. key_del_2
        // on the second keyboard behaves the same way.
        findViewById2(R.id.key_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controllers.keyPress.backspace();
            }
        });
        // A long press on delete clears the whole field and cancels pending gaps through
        // clearInput.
        findViewById2(R.id.key_del).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                controllers.keyPress.clearInput();
                return true;
            }
        });
        // Two-button keyboard: key_0 inserts a dit and key_1 a dah, each with an immediate signal,
        // and key_2 inserts a letter gap without one.
        findViewById2(R.id.key_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controllers.keyPress.insertDit();
            }
        });
        findViewById2(R.id.key_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controllers.keyPress.insertDah();
            }
        });
        findViewById2(R.id.key_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controllers.keyPress.insertLetterGap();
            }
        });
        //delete button of the second keyboard
        findViewById2(R.id.key_del_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controllers.keyPress.backspace();
            }
        });
        findViewById2(R.id.key_del_2).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                controllers.keyPress.clearInput();
                return true;
            }
        });

        // The button starts hidden. A tap would clear every stored setting in the default
        // preferences and open activity_pokemon.
        findViewById2(R.id.bt_for_dev).setVisibility(View.GONE);
        findViewById2(R.id.bt_for_dev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear() removes every key in the default file, including mode, language, symbols
                // and achievements.
                prefs.edit().clear().apply();
                startActivity(new Intent(MainActivity.this, activity_pokemon.class));
            }
        });

        // The sensors are looked up once here. onResume registers the survival quest for both of
        // them and onPause unregisters it. getDefaultSensor gives null when a sensor type is not
        // present.
        quests.survivalQuest.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        quests.survivalQuest.accelSensor = quests.survivalQuest.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        quests.survivalQuest.magSensor = quests.survivalQuest.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Sets each toggle's checked state and icon from preferences and keeps the flash item for
     * onRequestPermissionsResult.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Reads the same defaults playFeedback uses, so the menu matches what a signal will
        // actually do.
        soundEnabled = prefs.getBoolean("s_p_sound", true);
        isMuted = !soundEnabled;
        flashEnabled = prefs.getBoolean("s_p_flash", false);
        vibrationEnabled = prefs.getBoolean("s_p_vibration", false);

        // Kept for onRequestPermissionsResult, which unchecks it when the camera is refused.
        flashMenuItem = menu.findItem(R.id.action_flash);
        menu.findItem(R.id.action_sound).setChecked(soundEnabled);
        menu.findItem(R.id.action_flash).setChecked(flashEnabled);
        menu.findItem(R.id.action_vibration).setChecked(vibrationEnabled);

        if (soundEnabled)
            menu.findItem(R.id.action_sound).setIcon(modeIcons[0][0]);
        else
            menu.findItem(R.id.action_sound).setIcon(modeIcons[0][1]);

        if (flashEnabled)
            menu.findItem(R.id.action_flash).setIcon(modeIcons[1][0]);
        else
            menu.findItem(R.id.action_flash).setIcon(modeIcons[1][1]);

        if (vibrationEnabled)
            menu.findItem(R.id.action_vibration).setIcon(modeIcons[2][0]);
        else
            menu.findItem(R.id.action_vibration).setIcon(modeIcons[2][1]);

        return true;
    }

    /**
     * Stops and shuts down the TTS engine, then releases the sound meter's recorder and the sound
     * pool.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // tts is assigned when TtsSpeaker is created, so this check only guards against a missing
        // engine object.
        if (outputController.speaker.tts != null) {
            outputController.speaker.tts.stop();
            outputController.speaker.tts.shutdown();
        }
        controllers.audioMeter.audioRecorder.release();
        soundPool.release();
    }

    /**
     * The Unity Ads callbacks only log. onHide and onShow have empty bodies.
     */
    @Override
    public void onFetchCompleted() {
        Log.d("Unity Ads", "onFetchCompleted");
    }

    @Override
    public void onFetchFailed() {
        Log.d("Unity Ads", "onFetchFailed");
    }

    @Override
    public void onHide() {
    }

    /**
     * Volume keys take part in Morse input, and the menu key toggles the drawer. Any other key
     * goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // While s_a_input_volume_virgin is still true and volume input is off, a volume
                // press shows the opt-in dialog and is consumed instead of changing the volume.
                if(prefs.getBoolean("s_a_input_volume_virgin", true)
                        && !prefs.getBoolean("s_a_input_volume", false)) {
                    quests.showVolumeInputDialog();
                    return true;
                } else if(prefs.getBoolean("s_a_input_volume", false)) {
                    // With volume input on, one-button mode starts a press here, and two-button
                    // mode only consumes the key and acts on key up. Key-down repeats while the
                    // key is held do nothing, because keyDown ignores calls while isPressed is
                    // set.
                    if(prefs.getBoolean("s_a_1button", true))
                        controllers.keyPress.keyDown();
                    return true;
                } else
                    return false;
            }
            // Opens the drawer when it is closed and closes it otherwise, then returns false
            // without calling super.
            case KeyEvent.KEYCODE_MENU:
                if (!drawerLayout.isDrawerOpen(Gravity.START))
                    drawerLayout.openDrawer(Gravity.START);
                else
                    drawerLayout.closeDrawers();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Volume keys finish the press or insert a symbol only when s_a_input_volume is on. Otherwise
     * they keep their normal meaning.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(prefs.getBoolean("s_a_input_volume", false)) {
                    // In one-button mode, key up ends the press that keyDown began. In
                    // two-button mode, up inserts a dah and down inserts a dit.
                    if (prefs.getBoolean("s_a_1button", true))
                        controllers.keyPress.keyUp();
                    else
                        controllers.keyPress.insertDah();
                    return true;
                }
                else
                    return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(prefs.getBoolean("s_a_input_volume", false)) {
                    if (prefs.getBoolean("s_a_1button", true))
                        controllers.keyPress.keyUp();
                    else
                        controllers.keyPress.insertDit();
                    return true;
                }
                else
                    return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handles text shared while this activity already exists, the same way as the share branch in
     * onCreate. getIntent() still returns the original intent, since setIntent is not called.
     */
    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) && intent.getType().equals("text/plain")) {
            switchToTypeMode();
            hideKeyboard();
            ((EditText) findViewById2(R.id.input))
                    .setText(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * Each toggle flips its checked state, animates its icon and saves the preference that
     * playFeedback reads. Turning flash on asks for the camera permission when it is missing, and
     * the answer arrives in onRequestPermissionsResult with request code 0.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first look, so the home button opens the drawer instead of
        // reaching the branches below.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        int itemId = item.getItemId();
        if (itemId == R.id.action_flash) {
            if (item.isChecked()) {
                flashEnabled = false;
                item.setChecked(false);
                feedbackHelper.startMenuIconAnimation(item, R.drawable.ic_action_flash_off);
            } else {
                flashEnabled = true;
                item.setChecked(true);
                feedbackHelper.startMenuIconAnimation(item, R.drawable.ic_action_flash_on);
                // The flash preference is saved as true even while permission is pending. A
                // refusal turns it back off in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 0);
            }
            prefs.edit().putBoolean("s_p_flash", flashEnabled).apply();
        } else if (itemId == R.id.action_sound) {
            if (item.isChecked()) {
                soundEnabled = false;
                item.setChecked(false);
                feedbackHelper.startMenuIconAnimation(item, R.drawable.ic_action_sound_off);
            } else {
                soundEnabled = true;
                item.setChecked(true);
                feedbackHelper.startMenuIconAnimation(item, R.drawable.ic_action_sound_on);
            }
            prefs.edit().putBoolean("s_p_sound", soundEnabled).apply();
            // isMuted is kept as the inverse of soundEnabled.
            isMuted = !soundEnabled;
        } else if (itemId == R.id.action_vibration) {
            if (item.isChecked()) {
                vibrationEnabled = false;
                item.setChecked(false);
                feedbackHelper.startMenuIconAnimation(item, R.drawable.ic_action_vibration_off);
            } else {
                vibrationEnabled = true;
                item.setChecked(true);
                feedbackHelper.startMenuIconAnimation(item, R.drawable.ic_action_vibration_on);
            }
            prefs.edit().putBoolean("s_p_vibration", vibrationEnabled).apply();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While Morse plays, playback continues and a progress notification is posted. Otherwise the
     * camera flash is released. Both sensor listeners are removed in either case.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isPlaying) {
            outputController.speaker.updateNotification(true);
        } else {
            flashController.release();
        }
        // Unregistering the listener removes it from every sensor it was registered for.
        quests.survivalQuest.sensorManager.unregisterListener(quests.survivalQuest);
        Log.i("jinh_Activity", "onPause");
    }

    /**
     * Brings the drawer indicator in line with the drawer state once the activity's state is
     * restored.
     */
    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        drawerToggle.syncState();
    }

    /**
     * Request code 0 is the camera permission for the flash and 1 is the audio permission for
     * speech input. An empty result array counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Granted: the flash option stays on. onResume sets up the flash controller the
                // next time the activity resumes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    break;
                // Camera refused: turn the flash option back off
                flashEnabled = false;
                flashMenuItem.setChecked(false);
                feedbackHelper.startMenuIconAnimation(flashMenuItem, R.drawable.ic_action_flash_off);
                prefs.edit().putBoolean("s_p_flash", flashEnabled).apply();
                Snackbar.make(findViewById2(R.id.main_content), "PERMISSION_CAMERA is DENIED", Snackbar.LENGTH_SHORT)
                        .show();
                break;
            }
            case 1:
                // On a grant, listening starts with the recognizer and listener that
                // startRecognition created before it asked for the permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
                    controllers.speechInput.recognizer.setRecognitionListener(controllers.speechInput.listener);
                    controllers.speechInput.recognizer.startListening(intent);
                    break;
                }
                // On a refusal, stopRecognition resets the voice UI and destroys the recognizer
                // that was waiting.
                controllers.speechInput.stopRecognition();
                Snackbar.make(findViewById2(R.id.main_content), "PERMISSION_RECORD_AUDIO is DENIED",
                        Snackbar.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * On return to the activity: reloads the time unit, rebuilds the analyze panels, translates
     * non-empty input again unless Morse is playing, refreshes ads and title and removes the
     * playback notification.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // beepDuration falls back to 64 when "time_speak" was never stored.
        beepDuration = prefs.getInt("time_speak", 64);
        // Only analyze mode needs this, because its keyboard and options panels are shown by
        // animations that run in switchToAnalyzeMode.
        if (!typeMode)
            switchToAnalyzeMode();
        // Skipped during playback, so the text being highlighted is not replaced while it plays.
        if (!((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase("") && !isPlaying)
            startAnalysis();
        updateAdVisibility();
        updateTitle();
        // Cancels the notification that onPause posted. A playback that is still running goes on
        // in the foreground.
        outputController.speaker.updateNotification(false);
        Log.i("jinh_Activity", "onRestart");
    }

    /**
     * Sets up the camera flash when it is allowed and nothing is playing, shows an interstitial if
     * one is due, passes the activity to Unity Ads and registers the survival quest for both
     * sensors at UI rate.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
        super.onResume();
        // During playback the flash controller is left as it was, since onPause did not release
        // it.
        if (!isPlaying) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                try {
                    flashController.initialize(appContext);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else if (prefs.getBoolean("s_p_flash", false)) {
                // Permission is requested again on every resume while flash output is on and the
                // camera is not allowed.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 0);
            }
        }
        showFullScreenAd();
        UnityAds.changeActivity(this);
        // Each sensor is registered separately. onSensorChanged tells them apart by sensor type.
        quests.survivalQuest.sensorManager.registerListener(quests.survivalQuest,
                quests.survivalQuest.accelSensor, SensorManager.SENSOR_DELAY_UI);
        quests.survivalQuest.sensorManager.registerListener(quests.survivalQuest,
                quests.survivalQuest.magSensor, SensorManager.SENSOR_DELAY_UI);
        Log.i("jinh_Activity", "onResume");
    }

    @Override
    public void onShow() {
    }

    /**
     * stopFeedback ends any sound, vibration or flash that is running, but the Morse playback
     * runnable stays queued and its next symbol starts them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopFeedback();
        Log.i("jinh_Activity", "onStop");
    }

    /**
     * Logs whether the video was skipped or completed. No reward or state change follows.
     */
    @Override
    public void onVideoCompleted(String itemKey, boolean skipped) {
        if (skipped)
            Log.d("Unity Ads", "Video was skipped!");
        else
            Log.d("Unity Ads", "Video Completed!");
    }

    @Override
    public void onVideoStarted() {
        Log.d("Unity Ads", "Video Started!");
    }

    /**
     * Adds toasts placed next to a view and a height animation for the favorites list to the
     * helpers inherited from MorseUtils.AnimationHelper, such as fadeIn and startImageAnimation,
     * which this class calls elsewhere.
     */
    private class FeedbackHelper extends MorseUtils.AnimationHelper {
        // Animates the view's height from factor * |delta| - delta to that value plus delta
        private void resizeView(View view, int factor, int delta, int delay, int duration) {
            // With a 100 px row, adding the third item (factor 3, delta 100) animates 200 to 300.
            // Removing down to two items (factor 2, delta -100) animates 300 to 200. This holds
            // only while all rows share that height.
            int start = factor * Math.abs(delta) - delta;

            Animation transformAnimation = new Animation() {
                @Override
                protected void applyTransformation(float pct, Transformation t) {
                    // pct runs from 0 to 1 through the interpolator, and the layout height is set
                    // and a layout requested on every frame.
                    view.getLayoutParams().height = (int) (start + delta * pct);
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    // Tells the framework that the animation changes layout bounds, so the parent
                    // lays out again while it runs.
                    return true;
                }
            };

            transformAnimation.setDuration(duration);
            transformAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

            // removeItem waits 150 ms before starting, so the row's removal animation shows first.
            // addItem starts at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.startAnimation(transformAnimation);
                }
            }, delay);

            // Logs the start and end heights of the resize.
            Log.d("jinh_favorite_transfo", start + " -> " + (start + delta));
        }

        // Shows a short toast next to the given view
        private void showTextToast(View view, String text) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            Point size = new Point();
            MainActivity.this.getWindowManager().getDefaultDisplay().getSize(size);
            Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), text, Toast.LENGTH_SHORT);
            // With gravity END, x is measured from the right edge. Screen width minus the view's
            // left minus half its width puts the toast's right edge on the view's centre, e.g.
            // 1080 - 900 - 50 = 130.
            int x = size.x - location[0] - view.getWidth() / 2;
            toast.setGravity(Gravity.TOP | Gravity.END, x, location[1] + view.getHeight() / 2);
            toast.show();
        }

        /**
         * Same placement as showTextToast, with the text taken from a string resource.
         */
        private void showResToast(View view, int textRes) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            Point size = new Point();
            MainActivity.this.getWindowManager().getDefaultDisplay().getSize(size);
            Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), textRes, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.END, size.x - location[0] - view.getWidth() / 2,
                    location[1] + view.getHeight() / 2);
            toast.show();
        }
    }

    /**
     * Holds the secondary dialogs: the volume-input opt-in, the pokemonDialog fragment, the
     * keyword symbol swap and the SurvivalQuest sensor scene. builder and dialog are shared with
     * SurvivalQuest, whose updateCompass dismisses dialog.
     */
    private class Quests {

        AlertDialog.Builder builder;
        AlertDialog dialog;
        /**
         * Created with Quests, so the fragment object is reused each time it is shown.
         */
        PokemonDialog pokemonDialog = new PokemonDialog();
        SurvivalQuest survivalQuest = new SurvivalQuest();
        // Keywords in the input text and the dit/dah symbols they switch to
        String[][][] shapeFixes = new String[][][]{
                {
                        {"Matrix", "binary", "매트릭스", "이진"}
                        , {"0", "1"}
                },

                {
                        {"AlphaGo", "SeDol", "알파고", "세돌", "바둑"}
                        , {"○", "●"}
                },

                {
                        {"chess", "체스"}
                        , {"♘", "♞"}
                },

                {
                        {"red", "magenta", "빨강", "빨간"}
                        , {"🍓", "🍉"}
                },

                {
                        {"yellow", "노랑", "노란"}
                        , {"🍋", "🍊"}
                },

                {
                        {"green", "초록", "녹색"}
                        , {"🍏", "🍈"}
                },

                {
                        {"blue", "cyan", "파랑", "파란"}
                        , {"🐬", "🐧"}
                },

                {
                        {"white", "하양", "하얀"}
                        , {"🍨", "🍦"}
                },

                {
                        {"black", "검정", "검은"}
                        , {"🐼", "🐑"}
                },

                {
                        {"Chick", "병아리", "치킨"}
                        , {"🐣", "🐥"}
                },
                {
                        {"reset", "초기화"}
                        , {"·", "–"}
                },
        };

        /**
         * Either answer stores the choice and clears s_a_input_volume_virgin, so onKeyDown does
         * not ask again. Cancelling writes nothing, and the next volume press asks again.
         */
        private void showVolumeInputDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.s_a_input_volume)
                    .setIcon(R.drawable.ic_info)
                    .setMessage(R.string.s_a_input_volume_dialog)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            prefs.edit().putBoolean("s_a_input_volume", true).apply();
                            prefs.edit().putBoolean("s_a_input_volume_virgin", false).apply();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            prefs.edit().putBoolean("s_a_input_volume", false).apply();
                            prefs.edit().putBoolean("s_a_input_volume_virgin", false).apply();
                        }
                    });

            builder.create().show();
        }

        private void applyShapeFix() {
            boolean isDetectedAndFixed = false;
            // Keywords are upper-cased as well, so Latin matching ignores case, and Korean
            // keywords are unaffected.
            String compactString = ((EditText) MainActivity.this.findViewById2(R.id.input)).getText().toString().toUpperCase();

            // Once a fix is applied the flag skips the remaining entries. The saved symbols stay
            // until another keyword replaces them.
            for (String[][] fix : this.shapeFixes) {
                if (!isDetectedAndFixed)
                    if (!prefs.getBoolean("s_t_fix_shape", false)) {
                        for (int i = 0; i < fix[0].length; i++) {
                            if (compactString.contains(fix[0][i].toUpperCase())) {
                                prefs.edit().putString("dit", fix[1][0]).apply();
                                prefs.edit().putString("dah", fix[1][1]).apply();
                                isDetectedAndFixed = true;
                                break;
                            }
                        }
                    }
            }
        }


        /**
         * Runs a scene in the quest dialog driven by the sensors. Accelerometer and magnetometer
         * readings give azimuth, pitch and roll, each averaged over five samples, and these move
         * heliWrap, two background layers and a compass. Keeping the device on target counts up to
         * 100, which opens activity_survival.
         */
        private class SurvivalQuest implements SensorEventListener {
            int step;
            View dialogView;
            View compass;
            View heliWrap;
            View backLayer0;
            View backLayer2;
            TextView heliCounter;
            private SensorManager sensorManager;
            private Sensor accelSensor;
            private Sensor magSensor;

            private float[] accelValues;
            private float[] magValues;

            /**
             * Set when the scene appears (after the last Next or Skip) and cleared when the dialog
             * is dismissed or cancelled. onSensorChanged updates the scene only while it is true.
             */
            boolean active = false;
            /**
             * Progress toward 100. showDialog does not reset it, so a new dialog continues from
             * the last count.
             */
            private int count = 0;
            // Last five samples of azimuth, pitch and roll, in degrees
            private float[][] history = new float[3][5];

            /**
             * Builds the dialog and steps through six intro pages with Next and Previous. Skip, or
             * Next on the last page, hides the intro views and shows the scene. step is the index
             * of the current page.
             */
            private void showDialog() {
                builder = new AlertDialog.Builder(MainActivity.this);

                LayoutInflater li = getLayoutInflater();
                LinearLayout viewGroup = new LinearLayout(MainActivity.this);
                dialogView = li.inflate(R.layout.dialog_survival, viewGroup, false);

                builder.setTitle(R.string.quest_survival_title).setView(dialogView)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                active = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                active = false;
                            }
                        });

                // show() both creates and shows the dialog. The result is kept in Quests.dialog so
                // updateCompass can read its size and dismiss it.
                dialog = builder.show();

                final TextView msgView = dialogView.findViewById(R.id.q_s_msg);
                final ImageView imageView = dialogView.findViewById(R.id.q_s_img);
                final Button nextButton = dialogView.findViewById(R.id.q_s_bt_next);
                final Button prevButton = dialogView.findViewById(R.id.q_s_bt_prev);
                final Button skipButton = dialogView.findViewById(R.id.q_s_bt_skip);

                // Every new dialog starts on the first intro page.
                step = 0;

                compass = dialogView.findViewById(R.id.compass);
                heliWrap = dialogView.findViewById(R.id.quest_survival_heli_wrap);
                heliCounter = dialogView.findViewById(R.id.quest_survival_heli);
                heliCounter.setTypeface(Typeface.createFromAsset(getAssets(), "consola.ttf"));

                backLayer0 = dialogView.findViewById(R.id.quest_survival_back0);
                backLayer2 = dialogView.findViewById(R.id.quest_survival_back2);

                msgView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.VISIBLE);

                heliWrap.setVisibility(View.GONE);
                backLayer0.setVisibility(View.GONE);
                backLayer2.setVisibility(View.GONE);
                compass.setVisibility(View.GONE);

                msgView.setText(getString(R.string.quest_survival_msg_pre_0));

                // Next moves forward one page and fades in its text and image. Going from page 0
                // to 1 reveals Previous, going from 4 to 5 hides Skip, and Next on page 5 starts
                // the scene.
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        switch (step) {
                            case 0:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_1));
                                imageView.setImageResource(R.drawable.q_s_msg_pre1);
                                feedbackHelper.fadeIn(new View[]{msgView, imageView});
                                step++;
                                prevButton.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_2));
                                imageView.setImageResource(R.drawable.q_s_msg_pre2);
                                feedbackHelper.fadeIn(new View[]{msgView, imageView});
                                step++;
                                break;
                            case 2:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_3));
                                imageView.setImageResource(R.drawable.q_s_msg_pre3);
                                feedbackHelper.fadeIn(new View[]{msgView, imageView});
                                step++;
                                break;
                            case 3:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_4));
                                imageView.setImageResource(R.drawable.q_s_msg_pre4);
                                feedbackHelper.fadeIn(new View[]{msgView, imageView});
                                step++;
                                break;
                            case 4:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_5));
                                imageView.setImageResource(R.drawable.q_s_msg_pre5);
                                feedbackHelper.fadeIn(new View[]{msgView, imageView});
                                step++;
                                skipButton.setVisibility(View.GONE);
                                break;
                            case 5:
                                active = true;

                                msgView.setVisibility(View.GONE);
                                imageView.setVisibility(View.GONE);
                                nextButton.setVisibility(View.GONE);
                                prevButton.setVisibility(View.GONE);
                                skipButton.setVisibility(View.GONE);

                                heliWrap.setVisibility(View.VISIBLE);
                                backLayer0.setVisibility(View.VISIBLE);
                                backLayer2.setVisibility(View.VISIBLE);
                                compass.setVisibility(View.VISIBLE);
                                break;
                        }

                    }
                });

                // Previous moves back one page without fading. Every step shows Skip again, and
                // returning to page 0 hides Previous.
                prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        switch (step) {
                            case 1:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_0));
                                imageView.setImageResource(R.drawable.q_s_msg_pre0);
                                step--;
                                prevButton.setVisibility(View.GONE);
                                skipButton.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_1));
                                imageView.setImageResource(R.drawable.q_s_msg_pre1);
                                step--;
                                skipButton.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_2));
                                imageView.setImageResource(R.drawable.q_s_msg_pre2);
                                step--;
                                skipButton.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_3));
                                imageView.setImageResource(R.drawable.q_s_msg_pre3);
                                step--;
                                skipButton.setVisibility(View.VISIBLE);
                                break;
                            case 5:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_4));
                                imageView.setImageResource(R.drawable.q_s_msg_pre4);
                                step--;
                                skipButton.setVisibility(View.VISIBLE);
                                break;
                        }

                    }
                });

                // Skip goes straight to the scene from any intro page, with the same view changes
                // as the final Next.
                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        active = true;

                        msgView.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                        nextButton.setVisibility(View.GONE);
                        prevButton.setVisibility(View.GONE);
                        skipButton.setVisibility(View.GONE);

                        heliWrap.setVisibility(View.VISIBLE);
                        backLayer0.setVisibility(View.VISIBLE);
                        backLayer2.setVisibility(View.VISIBLE);
                        compass.setVisibility(View.VISIBLE);

                    }
                });

            }

            // Moves the scene with the device orientation and counts up while the device points at the target
            private void updateCompass() {
                // Half-sizes used to centre heliWrap and the layers in the dialog window.
                int halfHeliWidth = heliWrap.getMeasuredWidth() / 2;
                int halfDecorWidth = dialog.getWindow().getDecorView().getWidth() / 2;
                int halfDecorHeight = dialog.getWindow().getDecorView().getHeight() / 2;

                float[] rotationMatrix = new float[9];
                float[] rotationMatrixAdjusted = new float[9];
                // Combines gravity from the accelerometer with the magnetic field into a rotation
                // matrix. The inclination matrix is not needed, so null is passed. onSensorChanged
                // has already checked that both arrays are present.
                SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);

                // The usual remap for a device held upright, so that azimuth and pitch follow the
                // direction the back of the device points.
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrixAdjusted);

                float[] orientation = new float[3];
                SensorManager.getOrientation(rotationMatrixAdjusted, orientation);

                // getOrientation returns radians, and the rest of this method works in degrees.
                for (int i = 0; i < orientation.length; i++) {
                    orientation[i] = Double.valueOf(orientation[i] * 180 / Math.PI).floatValue();
                }

                // Each row moves left by one and takes the new sample at its end, so it holds the
                // five latest values, oldest first.
                for (int i = 0; i < history.length; i++) {

                    System.arraycopy(history[i], 1, history[i], 0, history[i].length - 1);

                    if (i == 0) {
                        // Azimuth is moved from -180..180 into 0..360 and then has the roll added.
                        // Azimuth -30 with roll 5 gives 335.
                        history[0][history[0].length - 1] = (orientation[0] < 0) ? orientation[0] + 360 : orientation[0];
                        history[0][history[0].length - 1] += orientation[2];
                    } else {
                        history[i][history[i].length - 1] = orientation[i];
                    }
                    // A jump of more than 300 degrees from the previous sample counts as crossing
                    // the wrap point, and the new sample is shifted by 360 so the average does not
                    // swing. Previous 358 and new 2 store 362.
                    if (Math.abs(history[i][history[i].length - 1] - history[i][history[i].length - 2]) > 300) {
                        if (history[i][history[i].length - 1] > history[i][history[i].length - 2]) {
                            history[i][history[i].length - 1] -= 360;
                        } else {
                            history[i][history[i].length - 1] += 360;
                        }
                    }

                    // For azimuth only, once both the oldest and the newest sample are below 0, or
                    // both are 360 or more, the whole row is shifted by 360. The row 360, 361,
                    // 362, 363, 364 becomes 0 to 4, and the run stays continuous.
                    if (i == 0) {
                        if (history[i][0] < 0 && history[i][history[i].length - 1] < 0) {
                            for (int j = 0; j < history[i].length; j++) {
                                history[i][j] += 360;
                            }
                        } else if (history[i][0] >= 360 && history[i][history[i].length - 1] >= 360) {
                            for (int j = 0; j < history[i].length; j++) {
                                history[i][j] -= 360;
                            }
                        }
                    }

                }

                // Only while the azimuth value is below 90 or at least 270 does the scene's front
                // half move horizontally; between those the helicopter keeps its last X. At 0
                // degrees X is halfDecorWidth - halfHeliWidth, centring the view. At 30 degrees
                // sin is 0.5, so it sits half a decor width further left.
                if (MorseUtils.average(history[0]) < 90 || MorseUtils.average(history[0]) >= 270) {
                    heliWrap.setX((float) -Math.sin(Math.toRadians(MorseUtils.average(history[0]))) * halfDecorWidth * 2 - halfHeliWidth + halfDecorWidth);
                }
                // Ten pixels per degree of pitch. A pitch of -20 gives
                // Y = 200 + halfDecorHeight - 512.
                heliWrap.setY(-MorseUtils.average(history[1]) * 10 + halfDecorHeight - 512);

                // The scene tilts against the roll, and rotationY turns heliWrap with the azimuth.
                heliWrap.setRotation(-MorseUtils.average(history[2]));
                heliWrap.setRotationY(MorseUtils.average(history[0]));

                // The two background layers move 5 px per degree of azimuth and pitch and sit 768
                // px apart. At azimuth 10 their x values are -434 and 334.
                backLayer0.setX(-MorseUtils.average(history[0]) * 5 - 384);
                backLayer0.setY(-MorseUtils.average(history[1]) * 5 + halfDecorHeight - 512);
                backLayer0.setRotation(-MorseUtils.average(history[2]));

                backLayer2.setX(-MorseUtils.average(history[0]) * 5 + 384);
                backLayer2.setY(-MorseUtils.average(history[1]) * 5 + halfDecorHeight - 512);
                backLayer2.setRotation(-MorseUtils.average(history[2]));

                // Turns against the azimuth, so the compass keeps a fixed bearing on screen.
                compass.setRotation(-MorseUtils.average(history[0]));

                // The target is an azimuth between -10 and 10 and a pitch between -30 and -12,
                // both exclusive, as computed by MorseUtils.average.
                if (MorseUtils.average(history[0]) > -10 && MorseUtils.average(history[0]) < 10
                        && MorseUtils.average(history[1]) > -30 && MorseUtils.average(history[1]) < -12) {

                    // The count rises by one per sensor update on target, shown in green, and
                    // falls by one per update off target, shown in red, never below 0.
                    if (count <= 100) {
                        count++;
                        heliCounter.setText(String.format("%1$s%2$s", count, "/100"));
                        heliCounter.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.color_green_500));
                        if (count == 100) {
                            // Dismissing the dialog fires its dismiss listener, which clears
                            // active, so no further updates reach this method after the count hits
                            // 100.
                            quests.dialog.dismiss();

                            outputController.speaker.stopSpeaking();

                            startActivity(new Intent(MainActivity.this, activity_survival.class));
                            ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.achieve_s)).setImageResource(R.drawable.achievement_s);
                        }
                    }
                } else if (count > 0) {
                    count--;
                    heliCounter.setText(String.format("%1$s%2$s", count, "/100"));
                    heliCounter.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.color_red_500));
                }

            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

            /**
             * Keeps copies of the latest accelerometer and magnetometer vectors. The scene updates
             * only once both have arrived and active is set.
             */
            @Override
            public void onSensorChanged(SensorEvent event) {

                switch(event.sensor.getType()) {

                    case Sensor.TYPE_ACCELEROMETER:
                        // The values are cloned because the platform may reuse the event's array
                        // for later events.
                        accelValues = event.values.clone();
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        magValues = event.values.clone();
                        break;
                    default:
                        return;

                }

                if (active && accelValues != null && magValues != null) {
                    updateCompass();
                }

            }

        }
    }

    /*Class/Object for tts related logic and animation controller for onscreen animations*/
    private class OutputController {
        TtsSpeaker speaker = new TtsSpeaker();
        OtherOutputAnimator otherOutputAnimator = new OtherOutputAnimator();


        /**
         * Shows or hides the secondary output panel and slides the output card by the panel's
         * height plus offsetTop to make room or take it back.
         */
        private class OtherOutputAnimator {
            final int offsetTop=32, offsetBottom=32;
            /**
             * Hiding fades the panel out, slides the card up by its height plus 32 (128 px for a
             * 96 px panel) and, after animation_time, removes the panel and clears the card's
             * animation.
             */
            private void setOtherOutputVisible (boolean visibility) {
                // A null otherOutputText always hides the panel, even when visibility is true.
                if (otherOutputText == null || ! visibility) {
                    // Only a panel that is showing is animated out, so repeated hide calls do
                    // nothing.
                    if (findViewById2(R.id.output_other_wrap).getVisibility() == View.VISIBLE) {
                        findViewById2(R.id.output_other_wrap).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById2(R.id.output_other_wrap).setVisibility(View.GONE);
                                findViewById2(R.id.output_card).clearAnimation();
                            }
                        }, getResources().getInteger(R.integer.animation_time));
                        if (findViewById2(R.id.output_card).getVisibility() == View.VISIBLE) {
                            TranslateAnimation animOutputCard = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, -(findViewById2(R.id.output_other_wrap).getHeight() + offsetTop));
                            animOutputCard.setDuration(getResources().getInteger(R.integer.animation_time));
                            animOutputCard.setInterpolator(new AccelerateDecelerateInterpolator());
                            findViewById2(R.id.output_card).startAnimation(animOutputCard);
                        }
                    }
                }
                else {
                    ((TextView)findViewById2(R.id.output_other)).setText(otherOutputText);
                    // Only the change from hidden to shown fades the panel in and slides the card
                    // down from -(height + 32). A panel already showing only gets the new text.
                    if (findViewById2(R.id.output_other_wrap).getVisibility() != View.VISIBLE) {
                        findViewById2(R.id.output_other_wrap).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                        if (findViewById2(R.id.output_card).getVisibility() == View.VISIBLE) {
                            TranslateAnimation animOutputCard = new TranslateAnimation(0, 0, 0, 0, 0, -(findViewById2(R.id.output_other_wrap).getHeight() + offsetTop), 0, 0);
                            animOutputCard.setDuration(getResources().getInteger(R.integer.animation_time));
                            animOutputCard.setInterpolator(new AccelerateDecelerateInterpolator());
                            findViewById2(R.id.output_card).startAnimation(animOutputCard);
                        }
                    }
                    findViewById2(R.id.output_other_wrap).setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Wraps a TextToSpeech engine built with the application context, and also owns Morse
         * playback and its notification. The engine is created when OutputController is created in
         * onCreate, and onInit only logs the result.
         */
        private class TtsSpeaker implements TextToSpeech.OnInitListener {
            boolean notificationShown = false;
            NotificationCompat.Builder notificationBuilder;
            NotificationManager notificationManager;
            TextToSpeech tts = new TextToSpeech(getApplicationContext(), this);

            /**
             * A toggle: when the engine is quiet it picks a locale, installs progress callbacks
             * and speaks outputText, replacing anything queued. When the engine is speaking it
             * stops and restores the speak icon.
             */
            private void speakOutput() {
                if (!tts.isSpeaking()) {
                    // index of the stored TTS language, -1 when it is none of the known codes
                    int languageIndex;
                    switch (language.hashCode()) {
                        case 3121:
                            languageIndex = language.equals("") ? 6 : -1;
                            break;
                        case 3241:
                            languageIndex = language.equals("") ? 0 : -1;
                            break;
                        case 3307:
                            languageIndex = language.equals("") ? 4 : -1;
                            break;
                        case 3325:
                            languageIndex = language.equals("") ? 5 : -1;
                            break;
                        case 3398:
                            languageIndex = language.equals("") ? 2 : -1;
                            break;
                        case 3431:
                            languageIndex = language.equals("") ? 1 : -1;
                            break;
                        case 3586:
                            languageIndex = language.equals("") ? 7 : -1;
                            break;
                        case 3651:
                            languageIndex = language.equals("") ? 3 : -1;
                            break;
                        default:
                            languageIndex = -1;
                            break;
                    }
                    // Index 0 picks US English, 1 Korean and 2 Japanese from the Locale constants.
                    // -1, which the first switch gives for any code it does not list, falls back
                    // to US English.
                    int result;
                    switch (languageIndex) {
                        case 0:
                            result = tts.setLanguage(Locale.US);
                            break;
                        case 1:
                            result = tts.setLanguage(Locale.KOREAN);
                            break;
                        case 2:
                            result = tts.setLanguage(Locale.JAPANESE);
                            break;
                        case 3:
                            result = tts.setLanguage(new Locale(""));
                            break;
                        case 4:
                            result = tts.setLanguage(new Locale(""));
                            break;
                        case 5:
                            result = tts.setLanguage(new Locale(""));
                            break;
                        case 6:
                            result = tts.setLanguage(new Locale(""));
                            break;
                        case 7:
                            result = tts.setLanguage(new Locale(""));
                            break;
                        default:
                            result = tts.setLanguage(Locale.US);
                            break;
                    }
                    // Missing voice data or an unsupported language shows an error snackbar and
                    // nothing is spoken.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Snackbar.make(findViewById2(R.id.main_content), R.string.output_error__tts_lang, Snackbar.LENGTH_SHORT).show();
                    } else {
                        // ICE_CREAM_SANDWICH_MR1 and later get start, done and error callbacks,
                        // while earlier versions only get a completion callback. The callbacks do
                        // not arrive on the UI thread, so each UI change goes through
                        // runOnUiThread.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(final String utteranceId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            feedbackHelper.startImageAnimation(findViewById2(R.id.button_speak), R.drawable.ic_action_sound_off);
                                            String ttsSpeaking = String.format(getString(R.string.bt_speak), getString(R.string.output_massage));
                                            Snackbar.make(findViewById2(R.id.main_content), ttsSpeaking, Snackbar.LENGTH_SHORT).show();
                                            findViewById2(R.id.button_speak_progress).setVisibility(View.INVISIBLE);
                                            findViewById2(R.id.button_speak).setVisibility(View.VISIBLE);
                                        }
                                    });
                                    Log.d("", utteranceId + " -> onStart");
                                }

                                @Override
                                public void onDone(final String utteranceId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            feedbackHelper.startImageAnimation(findViewById2(R.id.button_speak), R.drawable.ic_action_sound_on);
                                            String texttoast = String.format(getString(R.string.bt_speak_stop), getString(R.string.output_massage));
                                            Snackbar.make(findViewById2(R.id.main_content), texttoast, Snackbar.LENGTH_SHORT).show();
                                        }
                                    });
                                    Log.d("", utteranceId + " -> onDone");
                                }

                                @Override
                                public void onError(final String utteranceId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            feedbackHelper.startImageAnimation(findViewById2(R.id.button_speak), R.drawable.ic_action_sound_on);
                                            findViewById2(R.id.button_speak_progress).setVisibility(View.INVISIBLE);
                                            findViewById2(R.id.button_speak).setVisibility(View.VISIBLE);
                                        }
                                    });
                                    Log.d("", utteranceId + " -> onError");
                                }
                            });
                        else
                            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                @Override
                                public void onUtteranceCompleted(final String utteranceId) {
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            feedbackHelper.startImageAnimation(findViewById2(R.id.button_speak), R.drawable.ic_action_sound_on);
                                            String texttoast = String.format(getString(R.string.bt_speak_stop), getString(R.string.output_massage));
                                            Snackbar.make(findViewById2(R.id.main_content), texttoast, Snackbar.LENGTH_SHORT).show();
                                            findViewById2(R.id.button_speak_progress).setVisibility(View.INVISIBLE);
                                            findViewById2(R.id.button_speak).setVisibility(View.VISIBLE);
                                        }
                                    });
                                    Log.d("", utteranceId + " -> onUtteranceCompleted");
                                }
                            });
                        // On Lollipop and later the speak call takes a Bundle plus an utterance
                        // id, and the progress spinner replaces the button until onStart swaps
                        // them back. Older versions use the HashMap form and leave the button in
                        // place.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Bundle bundle = new Bundle();
                            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
                            tts.speak(outputText, TextToSpeech.QUEUE_FLUSH, bundle, "");
                            findViewById2(R.id.button_speak_progress).setVisibility(View.VISIBLE);
                            findViewById2(R.id.button_speak).setVisibility(View.INVISIBLE);
                        } else {
                            HashMap<String, String> speechParams = new HashMap<>();
                            speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
                            tts.speak(outputText, TextToSpeech.QUEUE_FLUSH, speechParams);
                        }
                        // The loading snackbar appears right after the request, before the engine
                        // reports a start.
                        String ttsLoading = String.format(getString(R.string.bt_speak_loading), getString(R.string.output_massage));
                        Snackbar.make(findViewById2(R.id.main_content), ttsLoading, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    // Stopping does not go through the progress listener, so the icon is restored
                    // here directly.
                    tts.stop();
                    feedbackHelper.startImageAnimation(findViewById2(R.id.button_speak), R.drawable.ic_action_sound_on);
                    String tts_Stop = String.format(getString(R.string.bt_speak_stop), getString(R.string.output_massage));
                    Toast.makeText(getApplicationContext(), tts_Stop, Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * Toggles Morse playback from index start. When idle it builds pendingRunnable, which
             * handles one character of a saved copy of outputText on each run and reposts itself
             * after that symbol's length. When already playing it stops playback.
             */
            private void playMorse(final int start) {
                if (!isPlaying) {
                    // The text is copied now. Each run compares it with the current outputText, so
                    // a new output stops the highlighting but not the playback.
                    final String output = outputText;
                    // The old runnable is removed before its reference is replaced, because
                    // afterwards it could no longer be found to remove.
                    mainHandler.removeCallbacks(pendingRunnable);
                    pendingRunnable = new Runnable() {
                        int position = start;
                        String played = output;
                        final String dot = prefs.getString("", "");
                        final String dash = prefs.getString("", "");

                        @Override
                        public void run() {
                            // Each run plays the character at position: a dit symbol gives a
                            // one-unit signal and a one-unit wait, a dah gives three and three,
                            // and other characters only wait. A second comparison covers symbols
                            // two chars long. At 64 ms, a dah delays the next run by 192 ms.
                            if (position < played.length()) {
                                if (String.valueOf(played.charAt(position)).equals(dot)) {
                                    playFeedback(0);
                                    mainHandler.postDelayed(pendingRunnable, beepDuration);
                                } else if (String.valueOf(played.charAt(position)).equals(dash)) {
                                    playFeedback(1);
                                    mainHandler.postDelayed(pendingRunnable, beepDuration * 3);
                                } else if (String.valueOf(played.charAt(position)).equalsIgnoreCase("")) {
                                    mainHandler.postDelayed(pendingRunnable, beepDuration * 3);
                                } else {
                                    if (played.substring(position, Math.min(position + 2, played.length())).equals(dot)) {
                                        playFeedback(0);
                                        mainHandler.postDelayed(pendingRunnable, beepDuration);
                                    } else if (played.substring(position, Math.min(position + 2, played.length())).equals(dash)) {
                                        playFeedback(1);
                                        mainHandler.postDelayed(pendingRunnable, beepDuration * 3);
                                    } else {
                                        mainHandler.postDelayed(pendingRunnable, beepDuration);
                                    }
                                }
                                // highlight the symbol being played while the shown text is still the same
                                if (played.equalsIgnoreCase(outputText)) {
                                    // A new span builder is made from outputText on each run, so
                                    // only the current symbol's highlight is on screen at a time.
                                    SpannableStringBuilder sb = new SpannableStringBuilder(outputText);
                                    if (position == 0) {
                                        if (played.substring(position, position + 1).matches(""))
                                            sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), position, position + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        else
                                            sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), position, Math.min(position + 2, played.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    } else if (position < played.length() - 2) {
                                        if (played.substring(position, position + 1).matches(""))
                                            sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), position - 1, position + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        else {
                                            if (played.substring(position - 1, position).matches("") && played.substring(position + 1, position + 2).matches(""))
                                                sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), position - 2, position + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            else if (played.substring(position - 1, position).matches(""))
                                                sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), position - 2, position + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            else if (played.substring(position + 1, position + 2).matches(""))
                                                sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), position - 1, position + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            else
                                                sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), position - 1, position + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                    if (position < played.length() - 1) {
                                        if (played.substring(position, position + 1).matches(""))
                                            position++;
                                        else
                                            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_red_700)), position, position + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    // The spans are set on the output view directly. outputText
                                    // itself stays plain.
                                    TextView outputView = (TextView) findViewById2(R.id.output);
                                    outputView.setText(sb);
                                }
                                // With the notification showing, the title shows the share played
                                // and the bar shows position out of the length, e.g. 25 of 100
                                // chars gives 25. With repeat on the percent sign is left off.
                                if (outputController.speaker.notificationShown) {
                                    String percent;
                                    String whole = String.valueOf(100 * position / played.length());
                                    percent = outputRepeat ? whole + "" : whole + "%";
                                    notificationBuilder
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.noti_running) + " (" + percent + ")")
                                            .setContentText(getString(R.string.noti_text))
                                            .setProgress(played.length(), position, false);
                                    // Id 0 matches the id used in updateNotification, so each
                                    // update replaces the same notification.
                                    notificationManager.notify(0, notificationBuilder.build());
                                }
                            } else if (!outputRepeat) {
                                // At the end without repeat, a toast reports the stop and
                                // stopSpeaking clears isPlaying and the pending run.
                                String texttoast = String.format(getResources().getString(R.string.bt_speak_stop), getResources().getString(R.string.morse));
                                Toast.makeText(getApplicationContext(), texttoast, Toast.LENGTH_SHORT).show();
                                outputController.speaker.stopSpeaking();
                            } else {
                                // start over after a word gap
                                position = -1;
                                // position is -1 here and the increment below makes it 0, so the
                                // next pass starts at the first character after seven units, 448
                                // ms at the default 64.
                                mainHandler.postDelayed(pendingRunnable, beepDuration * 7);
                            }
                            // Runs after the repost, but the next run executes later on the same
                            // looper, so it sees the new position.
                            position++;
                        }
                    };
                    String ttsSpeaking = String.format(getResources().getString(R.string.bt_speak), getResources().getString(R.string.morse));
                    Snackbar.make(findViewById2(R.id.main_content), ttsSpeaking, Snackbar.LENGTH_SHORT).show();
                    feedbackHelper.startImageAnimation(findViewById2(R.id.button_speak), R.drawable.ic_action_sound_off);
                    // Set before the first post, so a second tap while waiting for the first
                    // symbol takes the stop branch.
                    isPlaying = true;
                    // The first symbol starts three units after the tap, read straight from
                    // time_speak, so 192 ms by default.
                    mainHandler.postDelayed(pendingRunnable, prefs.getInt("time_speak", 64) * 3);
                    hideKeyboard();
                } else {
                    String texttoast = String.format(getResources().getString(R.string.bt_speak_stop), getResources().getString(R.string.morse));
                    Snackbar.make(findViewById2(R.id.main_content), texttoast, Snackbar.LENGTH_SHORT).show();
                    outputController.speaker.stopSpeaking();
                    feedbackHelper.startImageAnimation(findViewById2(R.id.button_speak), R.drawable.ic_action_sound_on);
                }
            }

            /**
             * Stops Morse playback, not TTS: removes the pending run, clears isPlaying, and
             * through updateNotification(true), with isPlaying now false, cancels all of the app's
             * notifications.
             */
            private void stopSpeaking() {
                if (isPlaying) {
                    feedbackHelper.startImageAnimation(findViewById2(R.id.button_speak), R.drawable.ic_action_sound_on);
                }
                mainHandler.removeCallbacks(pendingRunnable);
                isPlaying = false;
                outputController.speaker.updateNotification(true);
            }

            /**
             * With update true it posts the ongoing playback notification while playing and
             * cancels all otherwise. With update false it cancels all and, when nothing is
             * playing, also runs stopSpeaking. notificationShown tells the playback runnable
             * whether to update progress.
             */
            private void updateNotification(boolean update) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (update) {
                    if (isPlaying) {
                        NotificationReceiver receiver = new NotificationReceiver();
                        registerReceiver(receiver, new IntentFilter());

                        // Swiping the notification away sends the delete intent addressed to
                        // NotificationReceiver, which stops playback. A tap starts MainActivity
                        // through the content intent.
                        Intent deleteIntent = new Intent(getApplicationContext(), NotificationReceiver.class);
                        PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, deleteIntent, 0);
                        notificationBuilder = new NotificationCompat.Builder(MainActivity.this)
                                .setSmallIcon(R.mipmap.ic_notification)
                                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.color_green_500))
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.noti_running))
                                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), 0))
                                .setAutoCancel(false)
                                .setDeleteIntent(pending);
                        // Set before notify, so the next playback step already updates this
                        // notification with progress.
                        notificationShown = true;
                        notificationManager.notify(0, notificationBuilder.build());
                    } else {
                        notificationShown = false;
                        notificationManager.cancelAll();
                    }
                } else {
                    // Even when playback continues, its notification is cancelled here and later
                    // steps skip the progress update.
                    notificationShown = false;
                    notificationManager.cancelAll();
                    if (!isPlaying) {
                        outputController.speaker.stopSpeaking();
                    }
                }
            }

            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS)
                    Log.i("", "Initialization SUCCESS!");
                else
                    Log.i("", "Initialization FAILED!");
            }
        }
    }

    /**
     * Keeps the favorites in memory and in the "favorite" preferences file. There itemCount is the
     * count, and the keys lang, dit, dah, input, output and type, each followed by a number, hold
     * one item. Storage number i maps to list position itemCount - 1 - i, so the newest item,
     * shown first, has the highest number.
     */
    private class FavoritesController {
        RecyclerView favoriteList;
        FavoriteAdapter adapter;

        /**
         * One saved translation with the symbols and language it used. typeFlag stores
         * outputIsMorse at save time and picks the mode to restore. Each setter returns this so
         * calls can chain.
         */
        private class FavoriteItem {
            String output, dit, dah, input, language;
            boolean typeFlag;

            private FavoriteItem setOutput (String output) {
                this.output = output;
                return this;
            }

            private FavoriteItem setTypeFlag (boolean typeFlag) {
                this.typeFlag = typeFlag;
                return this;
            }

            private FavoriteItem setInput (String input) {
                this.input = input;
                return this;
            }

            private FavoriteItem setLanguage (String language) {
                this.language = language;
                return this;
            }

            private FavoriteItem setDit (String dit) {
                this.dit = dit;
                return this;
            }

            private FavoriteItem setDah (String dah) {
                this.dah = dah;
                return this;
            }

        }

        /**
         * The same list object is passed to FavoriteAdapter, so both names refer to one list.
         */
        ArrayList<FavoriteItem> favorites = new ArrayList<>();

        /**
         * Reads itemCount entries, none when the count is missing, into favorites, then sets up
         * the list with a divider, drag and swipe support and the add button. A second call would
         * append the stored items again.
         */
        private void loadFavorites () {
            favoritePrefs = getSharedPreferences("favorite", MODE_PRIVATE);
            int itemCount = favoritePrefs.getInt("itemCount",0);
            Log.d("jinh_favorite", "총 즐겨찾기 수: "+itemCount);

            // Stored keys run in reverse of list order
            if (itemCount > 0) {
                // With itemCount 3 the loop reads storage numbers 2, 1 and 0 into list positions
                // 0, 1 and 2.
                int i = 1;
                while (i <= itemCount) {
                    // Missing keys fall back to the default symbols, empty texts and type true.
                    favorites.add( new FavoriteItem()
                            .setLanguage(favoritePrefs.getString("lang"+(itemCount-i), ""))
                            .setDit(favoritePrefs.getString("dit"+(itemCount-i), "·"))
                            .setDah(favoritePrefs.getString("dah"+(itemCount-i), "–"))
                            .setInput(favoritePrefs.getString("input"+(itemCount-i), ""))
                            .setOutput(favoritePrefs.getString("output"+(itemCount-i), ""))
                            .setTypeFlag(favoritePrefs.getBoolean("type"+(itemCount-i), true))
                        );

                    Log.d("jinh_favorite", (itemCount-i)+"번째 항목 생성");

                    i++;
                }
            }



            favoriteList = findViewById(R.id.output_favorite);
            adapter = new FavoriteAdapter(favorites);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

            favoriteList.setLayoutManager(mLayoutManager);
            favoriteList.setItemAnimator(new DefaultItemAnimator());
            // The divider is drawn over the rows, with overlay true, so rows get no extra spacing.
            favoriteList.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(appContext, R.drawable.system_list_divider_h), true));

            favoriteList.setNestedScrollingEnabled(false);
            favoriteList.setAdapter(adapter);

            // Dragging up or down reorders the list and a swipe left or right deletes an item.
            SwipeMoveCallback swipeMoveCallback = new SwipeMoveCallback( adapter );
            ItemTouchHelper helper = new ItemTouchHelper( swipeMoveCallback );
            helper.attachToRecyclerView(favoriteList);

            // Each tap saves the current output as a new item at the top and closes the keyboard.
            findViewById2(R.id.button_favorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.addItem(0);
                    hideKeyboard();
                }
            });
        }

        /**
         * insertedView is the row inflated last. Its wrap height is used as the height of one row
         * when the list's own height is animated.
         */
        class FavoriteAdapter extends RecyclerView.Adapter {


            private List<FavoriteItem> items;

            View insertedView;
            int insertedHeight;

            FavoriteAdapter(List<FavoriteItem> items) {
                this.items = items;
            }

            class FavoriteViewHolder extends RecyclerView.ViewHolder {
                View wrapView;
                TextView inputView, outputView;

                FavoriteViewHolder(View itemView) {
                    super(itemView);
                    wrapView = itemView.findViewById(R.id.wrap);
                    outputView = itemView.findViewById(R.id.output);
                    inputView = itemView.findViewById(R.id.input);
                }
            }

            /**
             * Removes a row, holds the list at its current height and animates it one row shorter
             * after 150 ms. It then rewrites itemCount and every remaining item, because storage
             * numbers depend on list positions. Keys under the old highest number stay in the
             * file, outside itemCount.
             */
            private void removeItem (int position) {
                items.remove(position);

                // Pinning the measured height keeps the list from snapping shorter before
                // resizeView animates it.
                favoriteList.getLayoutParams().height = favoriteList.getMeasuredHeight();
                favoriteList.requestLayout();
                notifyItemRemoved(position);
                // The last inflated row's height stands for the height of the removed row.
                insertedHeight = insertedView.findViewById(R.id.wrap).getMeasuredHeight();
                feedbackHelper.resizeView(favoriteList, getItemCount(), - insertedHeight, 150, 250);

                // The new count is written first, and the loop below then writes list position
                // n-1-i under number i.
                favoritePrefs.edit().putInt("itemCount", getItemCount()).apply();
                if (getItemCount() > 0) {
                    for (int i = 0; i < getItemCount(); i++) {
                        saveItem(getItemCount() - i - 1, i);
                    }
                }
                Log.d("jinh_favorite", "getItemCount(): "+getItemCount()+"|");
            }

            /**
             * Writes list entry index under number position in one editor and one apply, so the
             * six keys are saved together.
             */
            private void saveItem (int index, int position) {
                favoritePrefs.edit()
                        .putBoolean("type"+(position), items.get(index).typeFlag)
                        .putString("lang"+(position), items.get(index).language)
                        .putString("input"+(position), items.get(index).input)
                        .putString("output"+(position), items.get(index).output)
                        .putString("dit"+(position), items.get(index).dit)
                        .putString("dah"+(position), items.get(index).dah)
                        .apply();
            }

            /**
             * Saves the trimmed text on the output view, the last input, the current symbols,
             * outputIsMorse and the language as a new item at index, stored under number nowCount.
             * That number matches the layout of the other entries only for index 0, which is what
             * the favorite button passes.
             */
            private void addItem (int index) {
                // Counted before the insert, so it is both the old count and the new item's
                // storage number.
                int nowCount = adapter.getItemCount();
                String output = ((TextView) findViewById2(R.id.output)).getText().toString().trim();
                String input = inputText;
                String dit = prefs.getString("dit", "·");
                String dah = prefs.getString("dah", "–");
                favorites.add(index, new FavoriteItem()
                        .setInput(input)
                        .setOutput(output)
                        .setDit(dit)
                        .setDah(dah)
                        .setTypeFlag(outputIsMorse)
                        .setLanguage(language != null ? language : "en")
                );

                // Until some row has been inflated there is no row height to animate by, so the
                // item is only inserted.
                if (insertedView != null) {
                    favoriteList.getLayoutParams().height = favoriteList.getMeasuredHeight();
                    favoriteList.requestLayout();
                    notifyItemInserted(index);
                    insertedHeight = insertedView.findViewById(R.id.wrap).getMeasuredHeight();
                    feedbackHelper.resizeView(favoriteList, getItemCount(), insertedHeight, 0, 250);

                }
                else { notifyItemInserted(index); }

                // The count and the new item are written with separate apply calls, the count
                // first.
                favoritePrefs.edit().putInt("itemCount", (nowCount+1)).apply();
                saveItem(index, nowCount);

                Log.d("jinh_favorite", "added: "+favoritePrefs.getInt("itemCount", 0)+"|"+favoritePrefs.getString("dit"+nowCount, "")+"|"+favoritePrefs.getString("dah"+nowCount, "")+"|"+favoritePrefs.getString("input"+nowCount, "")+"|"+favoritePrefs.getString("output"+nowCount, "")+"|"+favoritePrefs.getString("lang"+nowCount, ""));


            }

            /**
             * Moves one item by swapping neighbours, e.g. from 0 to 2 swaps (0,1) and then (1,2).
             * It then rewrites all storage and tells the adapter about the move.
             */
            private void moveItem(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(favorites, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(favorites, i, i - 1);
                    }
                }

                // Every item is rewritten, because a move changes the list position, and so the
                // storage number, of each item between the two ends.
                for (int i = 0; i < getItemCount(); i++) {
                    saveItem(getItemCount() - i - 1, i);
                }

                adapter.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_output_favorite, parent, false);

                // Each new row replaces insertedView, which addItem and removeItem measure.
                insertedView = view;

                return new FavoriteViewHolder(view);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            /**
             * Shows input and output and makes a tap restore the item: its mode when that differs,
             * then its language and symbols, then its input with the cursor at the end.
             */
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                FavoriteViewHolder favoriteHolder = (FavoriteViewHolder) holder;
                FavoriteItem item = items.get(position);
                favoriteHolder.inputView.setText(item.input);
                favoriteHolder.outputView.setText(item.output);
                favoriteHolder.wrapView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (typeMode != item.typeFlag) {
                            if (item.typeFlag) {
                                switchToTypeMode();
                            }
                            else {
                                switchToAnalyzeMode();
                            }
                        }
                        language = item.language;
                        // Symbols are saved before the text is set, because setText fires the
                        // watcher and the task reads them then. In type mode applyShapeFix runs
                        // first and may replace them again when the input holds a keyword.
                        prefs.edit().putString("dit",item.dit).putString("dah",item.dah).apply();
                        ((EditText) findViewById2(R.id.input)).setText(item.input);
                        ((EditText) findViewById2(R.id.input)).setSelection(((EditText) findViewById2(R.id.input)).getText().toString().length());
                        Log.d("jinh_favorite", "recalled: "+favoriteHolder.getAdapterPosition()+"|"+item.dit+"|"+item.dah+"|"+item.input+"|"+item.output+"|"+item.language);
                    }
                });
            }
        }

        /**
         * Draws a horizontal divider between rows stacked vertically and, when a vertical drawable
         * is given, one between rows side by side. In overlay mode the divider is drawn inside the
         * upper or left row and no offsets are added. Otherwise each row is offset by the
         * divider's size.
         */
        class DividerDecoration extends RecyclerView.ItemDecoration {

            private final int dividerWidth, dividerHeight;
            private final Drawable dividerDrawable, dividerDrawableAlt;
            private final boolean overlay;

            DividerDecoration(Drawable divider, boolean overlay) {
                this(divider, null, overlay);
            }

            DividerDecoration(Drawable dividerH, Drawable dividerV, boolean overlay) {
                dividerDrawable = dividerH;
                dividerDrawableAlt = dividerV;
                // A missing drawable gives size 0, and size 0 turns that kind of divider off in
                // onDraw and getItemOffsets.
                dividerHeight = (dividerDrawable != null) ? dividerDrawable.getIntrinsicHeight() : 0;
                dividerWidth = (dividerDrawableAlt != null) ? dividerDrawableAlt.getIntrinsicWidth() : 0;
                this.overlay = overlay;
            }


            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // With no children there are no pairs to draw between.
                final int count = parent.getChildCount();
                if (count == 0)
                    return;

                // Rows count as touching when the gap is under 1 px in overlay mode, or under the
                // divider size plus 1 otherwise. No divider is drawn next to rows that have moved
                // apart, such as during a translation.
                float minBottom = overlay ? 1 : dividerHeight + 1, minRight = overlay ? 1 : dividerWidth + 1;

                for (int i = 0; i < count - 1; i++) {

                    View current = parent.getChildAt(i);
                    View next = parent.getChildAt(i + 1);

                    // Skip pairs where either item is hidden
                    if (current.getVisibility() != View.VISIBLE || next.getVisibility() != View.VISIBLE)
                        continue;

                    // Translations are included, so rows are compared where they are drawn rather
                    // than where they are laid out.
                    float curBottom = current.getBottom() + ViewCompat.getTranslationY(current),
                            nextTop = next.getTop() + ViewCompat.getTranslationY(next),
                            curRight = current.getRight() + ViewCompat.getTranslationX(current),
                            nextLeft = next.getLeft() + ViewCompat.getTranslationX(next);

                    if (!((dividerHeight != 0 && Math.abs(nextTop - curBottom) < minBottom)
                            || (dividerWidth != 0 && Math.abs(nextLeft - curRight) < minRight))
                            )
                        continue;

                    // Only draw between items at the same elevation
                    if (!(Math.abs(ViewCompat.getElevation(current) + ViewCompat.getTranslationZ(current) - (ViewCompat.getElevation(next) + ViewCompat.getTranslationZ(next))) < 1))
                        continue;

                    // The two rows' alphas are averaged and scaled to 0..255 with rounding. Both
                    // at 1.0 give 255, and one at 1.0 with one at 0.5 gives 191.
                    final float alpha = (ViewCompat.getAlpha(current) + ViewCompat.getAlpha(next)) * 127.5f + 0.5f;
                    // The current row's translation, rounded to the nearest pixel, moves the
                    // divider with the row.
                    final int tx = (int) (ViewCompat.getTranslationX(current) + 0.5f), ty = (int) (ViewCompat.getTranslationY(current) + 0.5f);

                    if (dividerHeight != 0) {
                        // In overlay mode the divider covers the last dividerHeight pixels of the
                        // current row. Otherwise it sits just below, in the offset gap.
                        final int left = current.getLeft(),
                                right = current.getRight(),
                                top = current.getBottom() - (overlay ? dividerHeight : 0),
                                bottom = top + dividerHeight;
                        dividerDrawable.setAlpha((int) alpha);
                        dividerDrawable.setBounds(left + tx, top + ty, right + tx, bottom + ty);
                        dividerDrawable.draw(c);
                    }

                    if (dividerWidth != 0) {
                        // The vertical divider follows the same rule along the current row's right
                        // edge.
                        final int left = current.getRight() - (overlay ? dividerWidth : 0),
                                right = left + dividerWidth,
                                top = current.getTop(),
                                bottom = current.getBottom();
                        dividerDrawableAlt.setAlpha((int) alpha);
                        dividerDrawableAlt.setBounds(left + tx, top + ty, right + tx, bottom + ty);
                        dividerDrawableAlt.draw(c);
                    }
                }
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Overlay dividers need no room. Otherwise each row reserves the divider's width
                // at its right and its height at its bottom.
                if (overlay)
                    outRect.set(0, 0, 0, 0);
                else
                    outRect.set(0, 0, dividerWidth, dividerHeight);
            }
        }

        /**
         * Allows dragging up or down to reorder through moveItem and swiping left or right to
         * delete through removeItem.
         */
        class SwipeMoveCallback extends ItemTouchHelper.SimpleCallback {

            private FavoriteAdapter adapter;

            SwipeMoveCallback(FavoriteAdapter adapter) {
                super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                this.adapter = adapter;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
                int swipedPosition = vh.getAdapterPosition();

                // removeItem updates memory, storage and the list height in one call.
                adapter.removeItem(swipedPosition);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
                int fromPosition = vh.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // Each onMove callback during a drag moves the item from where it is now to the
                // target's position.
                adapter.moveItem(fromPosition, toPosition);

                // The adapter has already been updated and notified inside moveItem, so the item
                // has moved.
                return true;
            }

        }
    }

    /**
     * Receives the notification's delete intent. It is static with a no-argument constructor so
     * the system can create it, and it reaches playback only through static fields.
     */
    static public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A pending runnable is cancelled together with the playing flag, so it can no longer
            // fire after the notification.
            mainHandler.removeCallbacks(pendingRunnable);
            // Clearing the flag without touching the UI leaves the speak icon as it was.
            isPlaying = false;
        }
    }

    /**
     * Groups the input paths: Morse key handling, speech recognition, the sound level meter and
     * the SOS hint. applyMorseSymbol is the one place that edits the input field for keyed
     * symbols.
     */
    private class Controllers {
        /**
         * Their values are constants, which lets them serve as case labels in applyMorseSymbol.
         */
        final int ditCode = 0, dahCode = 1, letterGapCode = 2, wordGapCode = 3, backspaceCode = 4;

        SpeechInput speechInput = new SpeechInput();
        AudioLevelMonitor audioMeter = new AudioLevelMonitor();
        KeyPressHandler keyPress = new KeyPressHandler();
        SosFlashHint sosFlash = new SosFlashHint();

        /**
         * Inserts a symbol at the cursor or deletes backward. Either way it rebuilds the whole
         * text and then places the cursor. A dit or dah is the preference symbol plus a space, and
         * letter and word gaps are one and two ideographic spaces, the same separators AnalyzeTask
         * passes to MorseCodec.decode.
         */
        private void applyMorseSymbol(int symbolCode) {
            EditText editText = (EditText) findViewById2(R.id.input);
            String textBeforeCursorPosition, textAfterCursorPosition;
            int selectionStart;

            // Only the selection start is used, so a selected range is treated as a cursor at its
            // start.
            selectionStart = editText.getSelectionStart();
            textBeforeCursorPosition = editText.getText().toString().substring(0, selectionStart);
            textAfterCursorPosition = editText.getText().toString().substring(selectionStart);
            Log.v("morse_input", "[" + textBeforeCursorPosition + "|" + textAfterCursorPosition + "], (" + selectionStart + ")");

            String toAdd = "";

            switch(symbolCode) {
                case ditCode:
                    toAdd = String.format("%s ", prefs.getString("dit", "·"));
                    break;
                case dahCode:
                    toAdd = String.format("%s ", prefs.getString("dah", "–"));
                    break;
                case letterGapCode:
                    toAdd = "　";
                    break;
                case wordGapCode:
                    toAdd = "　　";
                    break;
                default:
                    break;
            }

            // Every setText below fires the text watcher, so each symbol or deletion translates
            // the output again.
            if(symbolCode == backspaceCode) {
                // At position 0 nothing is deleted, but the text is set again, which still fires
                // the watcher.
                if(selectionStart == 0) {
                    // Cursor at start of text
                    editText.setText(editText.getText().toString());
                    editText.setSelection(0);
                } else if(selectionStart == 1){
                    // Only one character before the cursor
                    editText.setText(textAfterCursorPosition);
                    editText.setSelection(0);
                } else {
                    // Deletes one char for a letter gap, three when the char two back is a low
                    // surrogate (a two-char symbol and its space), otherwise two. "· – " with the
                    // cursor at 4 becomes "· " with the cursor at 2.
                    if(String.valueOf(editText.getText().toString().charAt(selectionStart - 1)).equalsIgnoreCase("　")) {
                        // Letter gap
                        editText.setText(String.format("%1$s%2$s", textBeforeCursorPosition.substring(0, selectionStart - 1), textAfterCursorPosition));
                        editText.setSelection(selectionStart - 1);
                    }
                    else if(String.valueOf(editText.getText().toString().charAt(selectionStart - 2)).matches("[\udc00-\udfff]")) {
                        // A surrogate pair followed by a space
                        editText.setText(String.format("%1$s%2$s", textBeforeCursorPosition.substring(0, selectionStart - 3), textAfterCursorPosition));
                        editText.setSelection(selectionStart - 3);
                    }
                    else {
                        // A symbol followed by a space
                        editText.setText(String.format("%1$s%2$s", textBeforeCursorPosition.substring(0, selectionStart - 2), textAfterCursorPosition));
                        editText.setSelection(selectionStart - 2);
                    }
                }
            } else if(selectionStart == 0) {
                // At the start of the field the symbol goes in with no space before it.
                editText.setText(String.format("%1$s%2$s%3$s", textBeforeCursorPosition, toAdd, textAfterCursorPosition));
                editText.setSelection(selectionStart + toAdd.length());
            } else if(String.valueOf(editText.getText().toString().charAt(selectionStart - 1)).equalsIgnoreCase("–") || String.valueOf(editText.getText().toString().charAt(selectionStart - 1)).equalsIgnoreCase("·")) {
                // A default dit or dah right before the cursor, with no space after it, gets a
                // space first. "·" with the cursor at 1 plus a dah becomes "· – " with the cursor
                // at 4.
                editText.setText(String.format("%1$s %2$s%3$s", textBeforeCursorPosition, toAdd, textAfterCursorPosition));
                editText.setSelection(selectionStart + toAdd.length() + 1);
            } else {
                editText.setText(String.format("%1$s%2$s%3$s", textBeforeCursorPosition, toAdd, textAfterCursorPosition));
                editText.setSelection(selectionStart + toAdd.length());
            }
        }

        /**
         * One-button keying: keyDown starts continuous feedback and a hold timer, and keyUp stops
         * it, reads the press as a dit or dah against three units and schedules letter and word
         * gaps. isPressed makes an extra down or up without its pair do nothing.
         */
        private class KeyPressHandler {
            private boolean isPressed = false;
            int pressStartMs, pressEndMs, pressDurationMs;
            /**
             * Set when the hold timer has already entered the dah, so that keyUp does not add a
             * second one.
             */
            boolean holdTimedOut;

            private void keyDown() {
                if (!isPressed) {
                    isPressed = true;
                    outputController.speaker.stopSpeaking();
                    // The milliseconds are cut to int. The subtraction in keyUp still gives the
                    // right short duration because both times are cut the same way and int
                    // arithmetic wraps.
                    pressStartMs = (int) System.currentTimeMillis();
                    holdTimedOut = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The key sinks to 1 dp of elevation while pressed, and keyUp raises it
                        // back to 6 dp.
                        findViewById2(R.id.key_one).animate().z(MorseUtils.dpToPx(1, appContext)).setDuration(150);
                    }
                    // -1 selects the continuous signal, which lasts until keyUp calls
                    // stopFeedback.
                    playFeedback(-1);
                    // Holding the key long enough enters a dah without waiting for release
                    holdRunnable = new Runnable() {
                        public void run() {
                            controllers.applyMorseSymbol(dahCode);
                            holdTimedOut = true;
                        }
                    };
                    // With beepDuration 100 this fires after 300 ms, the same limit keyUp uses
                    // to tell a dit from a dah.
                    handler.postDelayed(holdRunnable, beepDuration * 3);

                    // A new press cancels pending gaps, so fast keying stays inside one letter.
                    removeCallbacksAll(handler, letterGapRunnable, wordGapRunnable);
                }
            }

            private void keyUp() {
                if (isPressed) {
                    isPressed = false;
                    pressEndMs = (int) System.currentTimeMillis();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        findViewById2(R.id.key_one).animate().z(MorseUtils.dpToPx(6, appContext)).setDuration(250);
                    }
                    stopFeedback();
                    pressDurationMs = pressEndMs - pressStartMs;

                    if (pressDurationMs < beepDuration * 3) {
                        // A press shorter than three units is a dit
                        controllers.applyMorseSymbol(ditCode);
                    } else {
                        // When holdRunnable has already entered the dah, nothing more is added on
                        // release.
                        if(!holdTimedOut) {
                            controllers.applyMorseSymbol(dahCode);
                        }
                    }

                    // Removing the hold timer stops a short press from turning into a dah later.
                    handler.removeCallbacks(holdRunnable);

                    // After release, a letter gap follows 9 units of silence (900 ms at
                    // beepDuration 100), then a word gap 21 units later (3000 ms after release in
                    // all). wordGapRunnable is assigned only once the letter gap has run, so
                    // removeCallbacksAll before that point sees the older value.
                    letterGapRunnable = new Runnable() {
                        public void run() {
                            controllers.applyMorseSymbol(letterGapCode);

                            wordGapRunnable = new Runnable() {
                                public void run() {
                                    controllers.applyMorseSymbol(wordGapCode);
                                }
                            };
                            handler.postDelayed(wordGapRunnable, beepDuration * 3 * 7);
                        }
                    };
                    // The nested word-gap post runs only if the letter gap has run first, so a new
                    // press in between prevents both.
                    handler.postDelayed(letterGapRunnable, beepDuration * 3 * 3);
                }
            }

            /**
             * For the two-button and volume-key paths: stops Morse playback, inserts the symbol,
             * then cuts any running feedback and plays a one-unit signal.
             */
            private void insertDit() {
                outputController.speaker.stopSpeaking();
                controllers.applyMorseSymbol(ditCode);
                stopFeedback();
                playFeedback(0);
            }

            /**
             * Same as insertDit with a dah and a three-unit signal.
             */
            private void insertDah() {
                outputController.speaker.stopSpeaking();
                controllers.applyMorseSymbol(dahCode);
                stopFeedback();
                playFeedback(1);
            }

            /**
             * A letter gap stops playback and is inserted without any signal.
             */
            private void insertLetterGap() {
                outputController.speaker.stopSpeaking();
                controllers.applyMorseSymbol(letterGapCode);
            }

            /**
             * Cancels pending gaps, so no gap is added after the deleted symbol.
             */
            private void backspace() {
                controllers.applyMorseSymbol(backspaceCode);
                removeCallbacksAll(handler, letterGapRunnable, wordGapRunnable);
            }

            /**
             * Empties the field and sets the mode icon. The watcher then only resets the icon, as
             * for any empty text, so the output card keeps its last text.
             */
            private void clearInput() {
                ((EditText)findViewById2(R.id.input)).setText("");
                if(typeMode) {
                    ((ImageView) findViewById2(R.id.input_bt)).setImageResource(R.drawable.type_a);
                } else {
                    ((ImageView) findViewById2(R.id.input_bt)).setImageResource(R.drawable.type_t);
                }

                removeCallbacksAll(handler, letterGapRunnable, wordGapRunnable);

                // The secondary panel is hidden, since it described the input just cleared.
                outputController.otherOutputAnimator.setOtherOutputVisible(false);
            }
        }

        /**
         * Runs platform speech recognition with partial results and writes each partial hypothesis
         * after the text that was in the field when recognition began. A new SpeechRecognizer is
         * created at each start and destroyed at each stop.
         */
        private class SpeechInput {
            boolean isActive = false;
            SpeechRecognizer recognizer;
            RecognitionListener listener;

            private void startRecognition() {
                isActive = true;

                hideKeyboard();

                // Created here on the main thread, as the platform requires for SpeechRecognizer.
                recognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());

                ((ImageView)findViewById2(R.id.input_voice)).setImageResource(R.drawable.ic_input_voice_white);

                findViewById2(R.id.keyboard_voice).setVisibility(View.VISIBLE);
                findViewById2(R.id.keyboard_voice).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.key_one_on));
                findViewById2(R.id.key_voice_bg).setScaleX(0);
                findViewById2(R.id.key_voice_bg).setScaleY(0);
                // Fades in the background that onReadyForSpeech then scales up.
                findViewById2(R.id.input_voice_bg).animate().alpha(1.0f);

                listener = new RecognitionListener() {
                    ImageView voiceIcon = ((ImageView) findViewById2(R.id.input_voice));
                    ImageView voiceBg = ((ImageView) findViewById2(R.id.input_voice_bg));
                    ImageView keyVoice = ((ImageView) findViewById2(R.id.key_voice));
                    ImageView keyVoiceBg = ((ImageView) findViewById2(R.id.key_voice_bg));
                    // Taken when the listener is built, before listening starts, so every partial
                    // result goes after the same starting text.
                    String initialText = ((TextView) findViewById2(R.id.input)).getText().toString();
                    float lastRms;

                    @Override
                    public void onReadyForSpeech(Bundle bundle) {
                        keyVoiceBg.animate().scaleX(1).scaleY(1).setDuration(250);
                        // Scales the voice background to twice the input row's width divided by
                        // its own width. The division is between ints, so 720 * 2 / 100 gives 14.
                        voiceBg.animate().scaleX(findViewById2(R.id.input_wrap).getWidth() * 2 / findViewById2(R.id.input_voice_bg).getWidth()).scaleY(findViewById2(R.id.input_wrap).getWidth() * 2 / findViewById2(R.id.input_voice_bg).getWidth()).setDuration(250);
                        ((TextView)findViewById2(R.id.input)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_white_100));
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                        voiceIcon.setImageResource(R.drawable.ic_input_voice_white);
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {
                        // The key background rescales only when the level moves by more than 0.5
                        // dB, to at least scale 1. 8 dB gives scale 2.
                        if(Math.abs(lastRms - rmsdB) > .5) {
                            keyVoiceBg.animate().scaleX(rmsdB / 4f < 1 ? 1 : rmsdB / 4f).scaleY(rmsdB / 4f < 1 ? 1 : rmsdB / 4f).setDuration(100);
                        }
                        lastRms = rmsdB;
                        Log.wtf("rmsDB", String.valueOf(rmsdB));
                    }

                    @Override
                    public void onBufferReceived(byte[] bytes) {
                    }

                    @Override
                    public void onEndOfSpeech() {
                        keyVoiceBg.animate().scaleX(keyVoice.getWidth() / keyVoiceBg.getWidth()).scaleY(keyVoice.getHeight() / keyVoiceBg.getHeight()).setDuration(250);
                        voiceIcon.setImageResource(R.drawable.ic_input_voice_white);
                    }

                    // Recognition stops before the toast, so the UI is reset whatever the error.
                    @Override
                    public void onError(int error) {
                        speechInput.stopRecognition();

                        switch (error) {
                            case SpeechRecognizer.ERROR_AUDIO:
                                Toast.makeText(getApplicationContext(), "ERROR_AUDIO", Toast.LENGTH_SHORT).show();
                                break;
                            case SpeechRecognizer.ERROR_CLIENT:
                                Toast.makeText(getApplicationContext(), "ERROR_CLIENT", Toast.LENGTH_SHORT).show();
                                break;
                            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                                Toast.makeText(getApplicationContext(), "ERROR_INSUFFICIENT_PERMISSIONS", Toast.LENGTH_SHORT).show();
                                break;
                            case SpeechRecognizer.ERROR_NETWORK:
                                Toast.makeText(getApplicationContext(), "ERROR_NETWORK", Toast.LENGTH_SHORT).show();
                                break;
                            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                                Toast.makeText(getApplicationContext(), "ERROR_NETWORK_TIMEOUT", Toast.LENGTH_SHORT).show();
                                break;
                            case SpeechRecognizer.ERROR_NO_MATCH:
                                Toast.makeText(getApplicationContext(), "ERROR_NO_MATCH", Toast.LENGTH_SHORT).show();
                                break;
                            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                                Toast.makeText(getApplicationContext(), "ERROR_RECOGNIZER_BUSY", Toast.LENGTH_SHORT).show();
                                break;
                            case SpeechRecognizer.ERROR_SERVER:
                                Toast.makeText(getApplicationContext(), "ERROR_SERVER", Toast.LENGTH_SHORT).show();
                                break;
                            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                                Toast.makeText(getApplicationContext(), "ERROR_SPEECH_TIMEOUT", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), "ERROR CODE: " + error, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d("stt", "onError " + error);
                    }

                    @Override
                    public void onResults(Bundle bundle) {
                        // Final results are not written to the field, which keeps the last partial
                        // text.
                        speechInput.stopRecognition();
                        Log.d("stt", "onResults");
                    }

                    @Override
                    public void onPartialResults(Bundle bundle) {
                        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // When the stable list is empty or its first entry is blank, the
                        // unstable-text extra is used instead.
                        if (matches != null && (matches.isEmpty() || matches.get(0).equalsIgnoreCase(""))) {
                            matches = bundle.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");
                        }
                        // A partial result with no text leaves the field as it is.
                        if (matches == null || matches.isEmpty())
                            return;
                        // A space separates the new words from initialText unless initialText is
                        // empty or already ends in a space. "hello" plus "world" gives "hello
                        // world". Each partial result replaces the previous one.
                        if (initialText.length() != 0 && !initialText.substring(initialText.length() - 1, initialText.length()).equalsIgnoreCase(" ")) {
                            ((TextView) findViewById2(R.id.input)).setText(String.format("%1$s %2$s", initialText, matches.get(0)));
                        } else {
                            ((TextView) findViewById2(R.id.input)).setText(String.format("%1$s%2$s", initialText, matches.get(0)));
                        }
                        ((EditText) findViewById2(R.id.input)).setSelection(((EditText) findViewById2(R.id.input)).getText().toString().length());
                    }

                    @Override
                    public void onEvent(int i, Bundle bundle) {
                    }
                };

                // With the permission missing, request code 1 asks for it, and
                // onRequestPermissionsResult starts listening once it is granted.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

                    recognizer.setRecognitionListener(listener);
                    recognizer.startListening(speechRecognizerIntent);
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                }
            }

            /**
             * Resets the voice UI and text colour, animates the background back and out, hides the
             * voice keyboard and stops, cancels and destroys the recognizer. startRecognition must
             * have created the recognizer first.
             */
            private void stopRecognition() {
                isActive = false;
                ((ImageView)findViewById2(R.id.input_voice)).setImageResource(R.drawable.ic_input_voice);
                ((TextView)findViewById2(R.id.input)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_black_087));
                // From Jelly Bean on, the fade starts after the scale ends through withEndAction.
                // Older versions scale and fade together.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById2(R.id.input_voice_bg).animate().scaleX(1).scaleY(1).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            findViewById2(R.id.input_voice_bg).animate().alpha(0);
                        }
                    });
                } else {
                    findViewById2(R.id.input_voice_bg).animate().scaleX(1).scaleY(1).alpha(0);
                }

                findViewById2(R.id.keyboard_voice).setVisibility(View.GONE);
                findViewById2(R.id.keyboard_voice).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.key_one_off));

                recognizer.stopListening();
                recognizer.cancel();
                recognizer.destroy();
            }
        }

        /**
         * Starts or stops a SoundMeter. Each level it reports is shown on the output card as a
         * test message, with 50 added.
         */
        private class AudioLevelMonitor {
            boolean isListening = false;
            SoundMeter audioRecorder = new SoundMeter();

            private void toggleRecording() {
                ImageView mic = ((ImageView) findViewById2(R.id.input_voice));
                final TextView outputView = ((TextView) findViewById2(R.id.output));

                if(!isListening) {
                    isListening = true;
                    mic.setImageResource(R.drawable.ic_input_voice_amber);

                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    // The output card is set visible from the callback, so the level appears even
                    // before any translation has shown the card.
                    audioRecorder.start(8000, 256, new SoundMeter.LevelListener() {
                        @Override
                        public final void onLevel(final int level) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById2(R.id.output_card).setVisibility(View.VISIBLE);
                                    outputView.setText(String.format("%1$s%2$s", "Sorry. This feature is on test\n", String.valueOf(level + 50)));
                                }
                            });

                            Log.e("###", level + " dB" + (Controllers.this.audioMeter == null ? "t" : "f"));
                        }

                        @Override
                        public void onPeakLevel(int i) {}
                    });
                } else {
                    isListening = false;
                    controllers.audioMeter.audioRecorder.stop();
                    mic.setImageResource(R.drawable.ic_input_voice);
                }
            }
        }
        /**
         * The symbols are read once, when Controllers is built in onCreate, so later dit or dah
         * changes are not seen here.
         */
        private class SosFlashHint {
            String ditSymbol = prefs.getString("dit", "·");
            String dahSymbol = prefs.getString("dah", "–");

            private void showSurvivalHint() {
            // The hint appears only when the output reads SOS (as text or the emoji), in type mode,
            // while Morse plays on repeat and the s_p_flash preference is on.
            if((outputMatches("sos") || outputMatches("🆘") ) && typeMode && isPlaying && outputRepeat && prefs.getBoolean("s_p_flash", false)) {
                // The snackbar stays until dismissed. Its [Q] action posts the dialog, so the
                // dialog opens after the click handling has finished.
                Snackbar snackbar = Snackbar.make(findViewById2(R.id.main_content), getString(R.string.quest_survival_active), Snackbar.LENGTH_INDEFINITE)
                        .setAction("[Q]", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        quests.survivalQuest.showDialog();
                                    }
                                });
                            }
                        });

                snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500));

                snackbar.show();
            }
            }

            /**
             * Encodes the given text with this class's symbols and compares it, ignoring case,
             * with the trimmed text on the output view.
             */
            private boolean outputMatches(String input_txt) {
                String input_morse;

                input_morse = MorseCodec.encode(input_txt, ditSymbol, dahSymbol);

                String input_morse_translated_from_screen = ((TextView)findViewById2(R.id.output)).getText().toString().trim();

                return (input_morse_translated_from_screen.equalsIgnoreCase(input_morse));
            }
        }
    }

    /**
     * Creates the drawer toggle, the navigation listener and the header. It must run before
     * anything uses drawerLayout, drawerToggle, navigationView or headerView.
     */
    private class DrawerSetup {
        private void setUpDrawer() {
            drawerLayout = (DrawerLayout) findViewById2(R.id.drawer_layout);
            // Beyond the standard toggle behaviour, opening hides the keyboard and both callbacks
            // keep drawerOpen current.
            drawerToggle = new ActionBarDrawerToggle(MainActivity.this, drawerLayout, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    MainActivity.this.hideKeyboard();
                    drawerOpen = true;
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    drawerOpen = false;
                }
            };
            drawerLayout.addDrawerListener(drawerToggle);

            if (MainActivity.this.getSupportActionBar() != null) {
                MainActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                MainActivity.this.getSupportActionBar().setHomeButtonEnabled(false);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A transparent status bar lets the colours set by setStatusBarBackgroundColor in
                // the mode switches show through.
                getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.color_trans));
            }

            navigationView = (NavigationView) findViewById2(R.id.drawer_left);
            navigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                // Mode items clear the input before switching, so the old mode's
                                // text is not translated in the new one. Choosing the current mode
                                // only checks the item.
                                case R.id.nav_a:
                                    menuItem.setChecked(true);
                                    if (typeMode) {
                                        controllers.keyPress.clearInput();
                                        switchToAnalyzeMode();
                                    }
                                    break;

                                case R.id.nav_t:
                                    menuItem.setChecked(true);
                                    if (!typeMode) {
                                        controllers.keyPress.clearInput();
                                        switchToTypeMode();
                                    }
                                    break;

                                case R.id.s_etc_donation:
                                    startActivity(new Intent(MainActivity.this, activity_inapp.class));
                                    break;

                                // Shares the promotion text through the chooser, with the full app
                                // name as subject and title.
                                case R.id.s_etc_share:
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_full));
                                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_promotion) + "\n\n( goo.gl/JaJglR )");
                                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name_full));
                                    intent.setType("text/plain");
                                    MainActivity.this.startActivity(Intent.createChooser(intent, getString(R.string.s_etc_share)));
                                    break;

                                // Opens the app's store page with ACTION_VIEW.
                                case R.id.s_etc_rate:
                                    intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorderen.translator.jinh"));
                                    MainActivity.this.startActivity(intent);
                                    break;

                                case R.id.settings:
                                    startActivity(new Intent(MainActivity.this, activity_settings.class));
                                    break;

                            }
                            // Every choice closes the drawer and is reported as handled.
                            drawerLayout.closeDrawers();
                            return true;
                        }
                    });

            // The header is inflated before updateTitle, which writes into it.
            headerView = navigationView.inflateHeaderView(R.layout.drawer_header);
            updateTitle();

            // Shows the donate achievement when adFree is already true at this point.
            if (MainActivity.adFree) {
                ((ImageView) headerView.findViewById(R.id.achieve_donate)).setImageResource(R.drawable.achievement_donate);
            }
            headerView.findViewById(R.id.achieve_donate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.prefs.edit().putBoolean("q_poke_isMainActivity", true).apply();
                    quests.pokemonDialog.show(getSupportFragmentManager(), "pokemonDialog");
                }
            });
            headerView.findViewById(R.id.achieve_donate).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    feedbackHelper.showResToast(headerView.findViewById(R.id.achieve_donate), R.string.s_etc_donation);

                    return true;
                }
            });

            // The survival achievement icon shows only after achieve_s has been stored.
            if (MainActivity.this.prefs.getBoolean("achieve_s", false)) {
                ((ImageView) headerView.findViewById(R.id.achieve_s)).setImageResource(R.drawable.achievement_s);
            }
            headerView.findViewById(R.id.achieve_s).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens activity_survival only once the achievement is stored, and stops
                    // Morse playback first.
                    if (MainActivity.this.prefs.getBoolean("achieve_s", false)) {
                        outputController.speaker.stopSpeaking();
                        startActivity(new Intent(MainActivity.this, activity_survival.class));
                    }

                }
            });
            headerView.findViewById(R.id.achieve_s).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    feedbackHelper.showTextToast(headerView.findViewById(R.id.achieve_s), "SOS + Flash + Repeat, Play");

                    return true;
                }
            });
        }
    }

    /**
     * Decodes the input as Morse in the background. The constructor runs on the calling UI thread
     * and copies the input. doInBackground writes outputText and otherOutputText, and
     * onPostExecute shows them.
     */
    private class AnalyzeTask extends AsyncTask<Void, Void, Void> {
        String input;

        AnalyzeTask() {
            super();

            this.input = ((EditText) findViewById2(R.id.input)).getText().toString();
        }

        /**
         * Shows the previous output with an ellipsis while decoding runs.
         */
        @Override
        protected void onPreExecute() {
            ((TextView) findViewById2(R.id.output)).setText(String.format("%s...", outputText));
        }

        protected Void doInBackground(Void... params) {
            // Smart case wins when s_a_capital_en is on. Otherwise upper case applies when
            // s_a_capital_en_upper is on or never stored, and lower case only when it is stored as
            // false.
            MorseUtils.TranslationOptions translateOptions = new MorseUtils.TranslationOptions();
            translateOptions.assembleKorean = MainActivity.this.prefs.getBoolean("s_a_assemble_kr", true);
            translateOptions.hiraganaJapanese = MainActivity.this.prefs.getBoolean("s_a_hira_jp", true);
            if (MainActivity.this.prefs.getBoolean("s_a_capital_en", true)) {
                translateOptions.englishCase = "smart";
            } else if (MainActivity.this.prefs.getBoolean("s_a_capital_en_upper", true)) {
                translateOptions.englishCase = "upper";
            } else {
                translateOptions.englishCase = "lower";
            }

            String dit = prefs.getString("dit", "·");
            String dah = prefs.getString("dah", "–");
            // The ideographic-space separators match what applyMorseSymbol inserts for letter and
            // word gaps.
            outputText = MorseCodec.decode(input, dit, dah, language, translateOptions, "　", "　　");
            // Share of dots, dashes and whitespace in the result
            Matcher matcher = Pattern.compile("·|–|\\s").matcher(outputText);
            int matchCount = 0;
            // find(from) resets the matcher and searches from that index. Each alternative matches
            // exactly one char, so the index always moves forward and the loop ends when no match
            // remains.
            for (int foundIndex = 0; matcher.find(foundIndex); ) {
                matchCount++;
                foundIndex = matcher.end();
            }
            // The length check prevents division by zero on empty output. Integer percent: 9
            // matches in 10 characters gives 90, which passes; 85 in 100 gives exactly 85 and does
            // not. When most of the result is still dots, dashes or blanks, a second decode with
            // ASCII spaces is kept in otherOutputText.
            if (outputText.length() > 0 && matchCount * 100 / outputText.length() > 85) {
                otherOutputText = MorseCodec.decode(input, dit, dah, language, translateOptions, " ", "  ");
            } else {
                otherOutputText = null;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ((TextView) findViewById2(R.id.output)).setTextColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_white_100));
            ((CardView) findViewById2(R.id.output_card)).setCardBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_main2));
            ((TextView) findViewById2(R.id.output)).setText(outputText);
            // False marks the shown output as an analysis result. TranslateTask sets it to true
            // after a successful encode.
            outputIsMorse = false;
            findViewById2(R.id.output_play_repeat).setVisibility(View.INVISIBLE);
            findViewById2(R.id.button_copy).setVisibility(View.VISIBLE);
            // The panel shows when otherOutputText was filled and is hidden when it is null.
            outputController.otherOutputAnimator.setOtherOutputVisible(true);
        }
    }

    /**
     * Encodes text to Morse in the background. Input that looks like Morse is refused: outputText
     * becomes null and onPostExecute offers a timed switch to analyze mode. When
     * computeMatchPercent and a script check pass, a decode in a fixed language also fills
     * otherOutputText.
     */
    private class TranslateTask extends AsyncTask<Void, Void, Void> {
        String input;

        TranslateTask() {
            this.input = ((EditText) findViewById2(R.id.input)).getText().toString();
        }

        @Override
        protected void onPreExecute() {
            ((TextView) findViewById2(R.id.output)).setText(String.format("%s...", outputText));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String dit = prefs.getString("dit", "·");
            String dah = prefs.getString("dah", "–");
            // Input that is mostly Morse symbols is rejected for this direction
            Matcher matcher = Pattern.compile(String.format("·|\\.|%s|–|\\-|%s|\\s", MorseUtils.escapeRegexChar(dit), MorseUtils.escapeRegexChar(dah))).matcher(input);
            int matchCount = 0;
            // Here the count goes up in the for-update after each find. It counts the same matches
            // as the loop in AnalyzeTask.
            for (int foundIndex = 0; matcher.find(foundIndex); matchCount++) {
                foundIndex = matcher.end();
            }
            // Refused only when the input has more than 5 chars, over 85 percent of them match and
            // at least one is a dot or dash form, so whitespace alone is not refused. ".- -..."
            // has 7 matching chars, 700 / 7 = 100, and is refused.
            if (input.length() > 5 && matchCount * 100 / input.length() > 85 && input.matches(String.format(".*[\\.·%s–\\-%s].*", MorseUtils.escapeRegexChar(dit), MorseUtils.escapeRegexChar(dah)))) {
                outputText = null;
            } else {
                outputText = MorseCodec.encode(input, dit, dah);
            }

            // The same case options as AnalyzeTask, built here for the fallback decodes below.
            MorseUtils.TranslationOptions translateOptions = new MorseUtils.TranslationOptions();
            translateOptions.assembleKorean = MainActivity.this.prefs.getBoolean("s_a_assemble_kr", true);
            translateOptions.hiraganaJapanese = MainActivity.this.prefs.getBoolean("s_a_hira_jp", true);
            if (MainActivity.this.prefs.getBoolean("s_a_capital_en", true)) {
                translateOptions.englishCase = "smart";
            } else if (MainActivity.this.prefs.getBoolean("s_a_capital_en_upper", true)) {
                translateOptions.englishCase = "upper";
            } else {
                translateOptions.englishCase = "lower";
            }
            // The checks run in order and the first match wins: Latin letters, then Hangul
            // syllables, then kana. Each one forces the decode language for the fallback text in
            // otherOutputText.
            if (input.length() > 0 && MorseUtils.computeMatchPercent(input, MorseUtils.morsePatterns) > 85 && input.matches(".*[A-z].*")) {
                otherOutputText = MorseCodec.decode(input, dit, dah, "en", translateOptions, " ", "  ");
            } else if (input.length() > 0 && MorseUtils.computeMatchPercent(input, MorseUtils.spacePatterns) > 85 && input.matches(".*[가-힣].*")) {
                otherOutputText = MorseCodec.decode(input, dit, dah, "kr", translateOptions, " ", "  ");
            } else if (input.length() > 0 && MorseUtils.computeMatchPercent(input, MorseUtils.spacePatterns) > 85 && input.matches(".*([\u3040-\u309F]|[\u30A0-\u30FF]|[\u31F0-\u31FF]).*")) {
                otherOutputText = MorseCodec.decode(input, dit, dah, "jp", translateOptions, " ", "  ");
            } else {
                otherOutputText = null;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Refused input gets a 100-step countdown, one step every 25 ms, 2.5 s in all, that
            // fills the progress bar. At 100 it switches to analyze mode and decodes the same
            // input. Cancel stops it and collapses the panel, and OK switches at once.
            if (outputText == null) {
                // Created in onPostExecute, so it runs on the UI thread.
                final Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    int position = 0;

                    @Override
                    public void run() {
                        Log.d("morse_output_progress", String.valueOf(position));
                        // Later input that is not Morse hides the panel, and the countdown ends.
                        if (findViewById2(R.id.output_progress_wrap).getVisibility() != View.VISIBLE)
                            return;

                        ((ProgressBar) findViewById2(R.id.output_progress)).setProgress(position);
                        if (position == 100) {
                            findViewById2(R.id.output_progress_wrap).setVisibility(View.GONE);

                            // The mode switch leaves the input text alone, and startAnalysis then
                            // decodes it.
                            switchToAnalyzeMode();
                            startAnalysis();
                        } else {
                            position = (position + 1);
                            handler.postDelayed(this, 25);
                        }
                    }
                };
                ((TextView) findViewById2(R.id.output)).setTextColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_red_700));
                ((CardView) findViewById2(R.id.output_card)).setCardBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_amber_500));
                // outputText now holds the error message, which the card shows below.
                outputText = getString(R.string.output_error__translate_to_morse);
                // The runnable is posted only if the panel is not already showing. A repeated
                // rejection therefore lets the running countdown continue and does not start a
                // second, faster one. The buttons are bound here too, so they hold the posted one.
                if (findViewById2(R.id.output_progress_wrap).getVisibility() != View.VISIBLE) {
                    handler.post(runnable);
                    findViewById2(R.id.output_progress_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.removeCallbacks(runnable);
                            // Cancel shrinks the panel to height 0 and only then removes it. A
                            // later refusal resets the scale further down.
                            findViewById2(R.id.output_progress_wrap).animate().scaleY(0).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    findViewById2(R.id.output_progress_wrap).setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    findViewById2(R.id.output_progress_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.removeCallbacks(runnable);
                            findViewById2(R.id.output_progress_wrap).setVisibility(View.GONE);

                            switchToAnalyzeMode();
                            startAnalysis();
                        }
                    });
                }
                findViewById2(R.id.output_progress_wrap).setVisibility(View.VISIBLE);
                findViewById2(R.id.button_copy).setVisibility(View.GONE);
                MainActivity.this.hideKeyboard();

                // Resets the translation and the zero scale left by an earlier cancel, so a new
                // refusal shows the panel at full size.
                findViewById2(R.id.output_progress_wrap).setTranslationY(0);
                findViewById2(R.id.output_progress_wrap).setScaleY(1);
            } else {
                ((TextView) findViewById2(R.id.output)).setTextColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_white_100));
                ((CardView) findViewById2(R.id.output_card)).setCardBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_main));
                findViewById2(R.id.button_copy).setVisibility(View.VISIBLE);
                findViewById2(R.id.output_progress_wrap).setVisibility(View.GONE);
                // Only a successful encode marks the output as Morse, which the speak and more
                // buttons then rely on.
                outputIsMorse = true;
            }
            ((TextView) findViewById2(R.id.output)).setText(outputText);
            // Repeat applies to Morse playback, so it is shown after any translate result and
            // hidden by AnalyzeTask.
            findViewById2(R.id.output_play_repeat).setVisibility(View.VISIBLE);
            // Shows the fallback decode when otherOutputText was filled and hides the panel when
            // it is null.
            outputController.otherOutputAnimator.setOtherOutputVisible(true);
        }
    }
}
