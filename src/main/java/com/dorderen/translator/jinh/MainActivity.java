package com.dorderen.translator.jinh;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.bb;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdView;
import com.unity3d.ads.android.IUnityAdsListener;

public class MainActivity extends android.support.v7.app.e implements IUnityAdsListener {
    static boolean drawerOpen;
    static int beepDuration;
    static Runnable pendingRunnable;
    static boolean isQuestActive;
    static boolean initialFlag = true;
    static boolean typeMode;
    static boolean alternateModeFlag;
    static String language;
    static boolean adFree;
    /**
     * Entries are compared against the hashed device id in showFullScreenAd(); only the first two
     * go into ad requests.
     */
    static final String[] testDeviceIds = {"A8C0D3B4CED87DBEE5F8A0B2585E1373", "DUMMY #1", "DUMMY #2", "DUMMY #3"};
    static Handler mainHandler = new Handler();
    boolean flagA, flagB;
    MenuItem flashMenuItem;
    DrawerLayout drawerLayout;
    android.support.v7.app.b drawerToggle;
    NavigationView navigationView;
    View headerView;
    Controllers controllers;
    MainNavigator appState;
    FavoritesController morseController;
    Runnable fadeRunnable, analyzeRunnable, clearRunnable;
    SoundPool mSoundPool;
    int streamId, beepSoundId;
    int[][] soundId;
    private com.google.android.gms.ads.g interstitialAd;
    private AdView bannerAd;
    private com.google.android.gms.ads.c adRequest;
    Context appContext;
    SharedPreferences prefs, serviceData;
    int currentState;
    boolean active;
    String outputText = "", inputText = "";
    String errorMessage = null;
    /**
     * One row per feedback mode (sound, flash, vibration); column 0 is the on icon, column 1 the
     * off icon.
     */
    final int[][] modeIcons = {
            {R.drawable.ic_action_sound_on9, R.drawable.ic_action_sound_off9},
            {R.drawable.ic_action_flash_on9, R.drawable.ic_action_flash_off9},
            {R.drawable.ic_action_vibration_on9, R.drawable.ic_action_vibration_off9}};
    DrawerSetup outputHolder = new DrawerSetup();
    View.OnLongClickListener speakLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String buttonText = String.format(
                    getResources().getString(R.string.bt_speak),
                    getResources().getString(R.string.morse));
            feedbackHelper.showToastAt(findViewById2(R.id.button_speak), buttonText);
            return true;
        }
    };
    View.OnClickListener copyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            assert cmb != null;
            cmb.setPrimaryClip(ClipData.newPlainText("LABEL", outputText));
            Snackbar.make(findViewById2(R.id.main_content), R.string.bt_copied, Snackbar.LENGTH_SHORT).show();
            hideKeyboard();
        }
    };
    View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bb popup = new bb(MainActivity.this, findViewById2(R.id.button_more));
            String temp1 = String.format(
                    getResources().getString(R.string.output_more_re),
                    getResources().getString(R.string.s_t));
            String temp2 = String.format(
                    getResources().getString(R.string.output_more_re),
                    getResources().getString(R.string.s_a));
            // Lower order values come first, so share (order 10) appears above the re-translate
            // entry (order 20). The entry's label follows alternateModeFlag.
            popup.a().add(1, 1, 20, alternateModeFlag ? temp2 : temp1);
            popup.a().add(1, 2, 10, getString(R.string.output_more_share));
            popup.a(new bb.b() {
                @Override
                public boolean a(MenuItem item) {
                    switch (item.getItemId()) {
                        case 1:
                            // The output becomes the new input, with the cursor at its end, under
                            // the mode chosen by alternateModeFlag.
                            if (alternateModeFlag) switchToAnalyzeMode();
                            else switchToTypeMode();
                            ((EditText) findViewById2(R.id.input)).setText(outputText);
                            ((EditText) findViewById2(R.id.input)).setSelection(((EditText) (findViewById2(R.id.input))).getText().toString().length());
                            break;
                        case 2:
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_full));
                            shareIntent.putExtra(Intent.EXTRA_TEXT, outputText);
                            shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name_full));
                            shareIntent.setType("text/plain");
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.output_more_share)));
                    }
                    // Both cases still pass the item on to onOptionsItemSelected.
                    return onOptionsItemSelected(item);
                }
            });
            popup.b();
        }
    };
    Handler handler = new Handler();
    private CameraFlash cameraFlashHelper = new CameraFlash();
    View.OnTouchListener keyTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    controllers.keyPress.onKeyDown2();
                    break;
                case MotionEvent.ACTION_UP:
                    controllers.keyPress.onKeyUp2();
                    break;
            }
            // Returns false so the touch also reaches the key view's own handlers after the press
            // callbacks run.
            return false;
        }
    };
    long lastBackPressTime = 0;
    AnalyzeState adsHelper = new AnalyzeState();
    FeedbackHelper feedbackHelper = new FeedbackHelper();

    private void removeCallbacksAll(Handler handler, Runnable... runnables) {
        for (Runnable runnable : runnables)
            handler.removeCallbacks(runnable);
    }

    private View findViewById2(int id) {
        return super.findViewById(id);
    }

    // type 0: short signal, 1: long signal, anything else: continuous signal
    private void playFeedback(int type) {
        // Each unit is read from prefs on every call, so a settings change applies to the next
        // signal. With the default of 64 ms, a short signal lasts 64 ms and a long one 3 × 64 =
        // 192 ms.
        beepDuration = prefs.getInt("time_speak", 64);
        boolean soundFlag = prefs.getBoolean("s_p_sound", true);
        boolean vibrateFlag = prefs.getBoolean("s_p_vibration", false);
        boolean flashFlag = prefs.getBoolean("s_p_flash", false);
        // If no "beep" pref is stored, soundId[0][1] is used.
        beepSoundId = prefs.getInt("beep", soundId[0][1]);
        switch (type) {
            case 0:
                if (soundFlag) {
                    // SoundPool loop=1 repeats the clip once, so the posted stop is what caps the
                    // tone at beepDuration ms, however long the clip is.
                    streamId = mSoundPool.play(beepSoundId, 1, 1, 0, 1, 1);
                    // The delayed stop uses the streamId field as it stands when it fires, not a
                    // copy taken at play time.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSoundPool.stop(streamId);
                        }
                    }, beepDuration);
                }
                if (vibrateFlag) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(beepDuration);
                if (flashFlag) {
                    cameraFlashHelper.turnOn();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraFlashHelper.turnOff();
                        }
                    }, beepDuration);
                }
                break;
            case 1:
                if (soundFlag) {
                    // loop=3 gives up to four plays of the clip; the stop posted after
                    // beepDuration * 3 ms ends it, which keeps the long signal at three units.
                    streamId = mSoundPool.play(beepSoundId, 1, 1, 0, 3, 1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSoundPool.stop(streamId);
                        }
                    }, beepDuration * 3);
                }
                if (vibrateFlag) {
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(beepDuration * 3);
                }
                if (flashFlag) {
                    cameraFlashHelper.turnOn();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraFlashHelper.turnOff();
                        }
                    }, beepDuration * 3);
                }
                break;
            default:
                // loop=-1 repeats forever. The sound, the vibration and the flash started here are
                // ended only by stopFeedback().
                if (soundFlag) streamId = mSoundPool.play(beepSoundId, 1, 1, 0, -1, 1);
                if (vibrateFlag) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(150728);
                if (flashFlag) cameraFlashHelper.turnOn();
        }
    }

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
        // user_title 0 shows the plain app name. 1 and 2 show "<title_is>: <title>", e.g. title_is
        // followed by the donor title.
        if (prefs.getInt("user_title", 0) == 0)
            ((TextView) headerView.findViewById(R.id.title)).setText(title);
        else
            ((TextView) headerView.findViewById(R.id.title)).setText(String.format("%1$s: %2$s", getString(R.string.title_is), title));
        // Each call replaces the click listener, so the toast always shows the message for the
        // current title.
        headerView.findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startAnalysis() {
        if (typeMode) {
            adsHelper.prepare();
            new SensorListener().execute();
        } else {
            new AnalyzeTask().execute();
        }

        // The fade-in runs only when the card is not yet visible, so repeated analyses don't
        // restart it.
        if (findViewById2(R.id.output_card).getVisibility() != View.VISIBLE) {
            findViewById2(R.id.output_card).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
        }
        findViewById2(R.id.output_card).setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById2(R.id.input).getWindowToken(), 0);
    }

    private void hideKeyPanels() {
        // Each panel is animated only if it is visible. It is set GONE after animation_time, so
        // the exit animation plays before the view leaves the layout.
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
            // Slides the panel down by its own full height (toY is 1 relative to self).
            TranslateAnimation translateAnimation_keyBoard = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.RELATIVE_TO_SELF, 1f);
            translateAnimation_keyBoard.setDuration(getResources().getInteger(R.integer.animation_time));
            translateAnimation_keyBoard.setInterpolator(new AccelerateDecelerateInterpolator());
            findViewById2(R.id.keyboard_2).startAnimation(translateAnimation_keyBoard);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById2(R.id.keyboard_2).setVisibility(View.GONE);
                }
            }, getResources().getInteger(R.integer.animation_time));
        }
    }

    private void showKeyPanels() {
        // "s_a_1button" (default true) chooses the one-key panel; otherwise keyboard_2 slides up
        // from its own height.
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

    private void hideAnalyzeOptions() {
        // The height is read before the options fade out. For a height of 200 px, the card and
        // favorite wrap slide up by 200 + 32 = 232 px.
        int height2 = findViewById2(R.id.analyze_options).getHeight();
        // slide the output up by the options' height plus a fixed gap
        TranslateAnimation moveOut = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -(height2 + 32));
        moveOut.setDuration(getResources().getInteger(R.integer.animation_time));
        moveOut.setInterpolator(new AccelerateDecelerateInterpolator());
        if (findViewById2(R.id.output_card).getVisibility() == View.VISIBLE) {
            findViewById2(R.id.output_card).startAnimation(moveOut);
        }
        findViewById2(R.id.output_favorite_wrap).startAnimation(moveOut);
        findViewById2(R.id.analyze_options).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById2(R.id.analyze_options).setVisibility(View.GONE);
                // The animation is cleared only after the options are GONE, once the layout has
                // already moved the card to where the slide ended.
                findViewById2(R.id.output_card).clearAnimation();
            }
        }, getResources().getInteger(R.integer.animation_time));

    }

    private void showAnalyzeOptions() {
        findViewById2(R.id.analyze_options).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
        findViewById2(R.id.analyze_options).setVisibility(View.VISIBLE);
        // This must mirror hideAnalyzeOptions(): the slide starts at -(height + 32) and returns to
        // 0.
        int height2 = findViewById2(R.id.analyze_options).getHeight();
        // slide the output down from where hideAnalyzeOptions() left it
        TranslateAnimation moveOut = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -(height2 + 32),
                Animation.ABSOLUTE, 0f);
        moveOut.setDuration(getResources().getInteger(R.integer.animation_time));
        moveOut.setInterpolator(new AccelerateDecelerateInterpolator());
        if (findViewById2(R.id.output_card).getVisibility() == View.VISIBLE) {
            findViewById2(R.id.output_card).startAnimation(moveOut);
        }
        findViewById2(R.id.output_favorite_wrap).startAnimation(moveOut);
    }

    private void switchToTypeMode() {
        typeMode = true;
        // The mode is saved under "type" so the next launch can restore it.
        prefs.edit().putBoolean("type", typeMode).apply();
        findViewById2(R.id.actionbar).setBackgroundColor(android.support.v4.a.a.c(this, R.color.color_main));
        // drawer status
        if (Build.VERSION.SDK_INT >= 21)
            drawerLayout.setStatusBarBackgroundColor(android.support.v4.a.a.c(this, R.color.color_green_800));
        // The input_bt icon changes only while the input is empty.
        if (((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase("")) {
            ((ImageView) findViewById2(R.id.input_bt)).setImageResource(R.drawable.type_a);
        }
        ((TextView) findViewById2(R.id.input)).setHint(R.string.translate_hint);
        findViewById2(R.id.input_voice).setVisibility(View.VISIBLE);
        // Pending analyze and clear runnables are cancelled so work queued in the old mode does
        // not fire in the new one.
        removeCallbacksAll(handler, analyzeRunnable, clearRunnable);
        hideKeyPanels();
        hideAnalyzeOptions();
        navigationView.getMenu().findItem(R.id.nav_t).setChecked(true);
    }

    private void switchToAnalyzeMode() {
        typeMode = false;
        prefs.edit().putBoolean("type", typeMode).apply();
        findViewById2(R.id.actionbar).setBackgroundColor(android.support.v4.a.a.c(this, R.color.color_main2));
        // drawer status
        if (Build.VERSION.SDK_INT >= 21)
            drawerLayout.setStatusBarBackgroundColor(android.support.v4.a.a.c(this, R.color.color_blue_800));
        if (((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase("")) {
            ((ImageView) findViewById2(R.id.input_bt)).setImageResource(R.drawable.type_t);
        }
        ((TextView) findViewById2(R.id.input)).setHint(R.string.analyze_hint);
        findViewById2(R.id.input_voice).setVisibility(View.GONE);
        removeCallbacksAll(handler, analyzeRunnable, clearRunnable);
        showKeyPanels();
        showAnalyzeOptions();
        hideKeyboard();
        navigationView.getMenu().findItem(R.id.nav_a).setChecked(true);
    }

    /**
     * Stops the current sound stream, cancels vibration and turns the flash off, ending a
     * continuous signal from playFeedback().
     */
    private void stopFeedback() {
        mSoundPool.stop(streamId);
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
        cameraFlashHelper.turnOff();
    }

    private void showFullScreenAd() {
        boolean adWaiting = prefs.getBoolean("show_ad", true);
        // Nothing happens unless interstitialAd.a() holds and ads are not turned off.
        if (interstitialAd.a() && !adFree) {
            // The ANDROID_ID hash is matched case-insensitively against testDeviceIds. A match
            // shows a toast in place of interstitialAd.b().
            String deviceHash = AngleMath.hash(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            boolean testDevice = false;
            for (String id : testDeviceIds) {
                testDevice = deviceHash.equalsIgnoreCase(id);
                if (testDevice) break;
            }
            // If "show_ad" is false, no ad is shown this time, and the flag is set back to true so
            // the next call can show one.
            if (adWaiting) {
                if (testDevice)
                    Toast.makeText(this, "FULL SCREEN AD TIME!", Toast.LENGTH_LONG).show();
                else
                    interstitialAd.b();
            } else prefs.edit().putBoolean("show_ad", true).apply();
        }
    }

    private void updateAdVisibility() {
        // The OR means adFree, once true in this process, stays true even if the "ad_free" pref
        // reads false.
        adFree = prefs.getBoolean("ad_free", false) || adFree;
        if (adFree) {
            findViewById2(R.id.adView).setVisibility(View.GONE);
            findViewById2(R.id.adClose).setVisibility(View.GONE);
            // navigationView may still be null if this runs before the drawer is set up; only the
            // header icon update is skipped then.
            if (navigationView != null) {
                ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.achieve_donate)).setImageResource(R.drawable.achievement_donate);
            }
        } else {
            findViewById2(R.id.adView).setVisibility(View.VISIBLE);
            findViewById2(R.id.adClose).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, back goes to drawerLayout.b() and never counts toward the quit
        // check.
        if (drawerOpen) drawerLayout.b();
        else if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
            appState.speaker.stopSpeaking();
            finish();
        } else {
            Snackbar.make(findViewById2(R.id.main_content), getString(R.string.quit_check), Snackbar.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.a(newConfig);
        // The banner is reloaded only for landscape or portrait; any other orientation value keeps
        // the current ad.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bannerAd.c();
            // The request registers only the first two testDeviceIds entries.
            adRequest = new com.google.android.gms.ads.c.a().b(testDeviceIds[0]).b(testDeviceIds[1]).a();
            bannerAd.a(adRequest);
            findViewById2(R.id.LinearLayout).setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0,
                    getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0);
        }
    }

}
