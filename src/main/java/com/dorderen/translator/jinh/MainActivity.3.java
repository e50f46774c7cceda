package com.dorderen.translator.jinh;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.Toast;
import com.dorderen.translator.jinh.AnimationBase;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class MainActivity extends AppCompatActivity implements IUnityAdsListener {
    /**
     * These statics are shared by every instance of this activity and outlive its recreation
     * within the same process.
     */
    static int speakTime;
    static boolean isPlaying;
    static boolean shouldRefresh = true;
    static boolean typeMode = false;
    static final String[] testDeviceIds = {
            "A814A9A70970526A8E839C92062D5477",
            "DUMMY #1",
            "DUMMY #2",
            "DUMMY #3"
    };
    boolean flagA;
    boolean flagB;
    MenuItem flashMenuItem;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    Controllers controllers;
    AppState appState;
    Context appContext;
    SharedPreferences prefs;
    boolean active;
    String outputText = "";
    String errorMessage = null;
    private CameraFlashHelper camera = new CameraFlashHelper();
    AnalyzeState analyzeState = new AnalyzeState();
    FeedbackHelper feedbackHelper = new FeedbackHelper();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Sound defaults to on, flash and vibration to off. In modeIcons, row 0 is sound, row 1
        // flash and row 2 vibration; column 0 is the on icon and column 1 the off icon.
        active = prefs.getBoolean("s_p_sound", true);
        flagA = prefs.getBoolean("s_p_flash", false);
        flagB = prefs.getBoolean("s_p_vibration", false);

        flashMenuItem = menu.findItem(R.id.action_flash);
        menu.findItem(R.id.action_sound).setChecked(active);
        menu.findItem(R.id.action_flash).setChecked(flagA);
        menu.findItem(R.id.action_vibration).setChecked(flagB);

        if (active)
            menu.findItem(R.id.action_sound).setIcon(modeIcons[0][0]);
        else
            menu.findItem(R.id.action_sound).setIcon(modeIcons[0][1]);

        if (flagA)
            menu.findItem(R.id.action_flash).setIcon(modeIcons[1][0]);
        else
            menu.findItem(R.id.action_flash).setIcon(modeIcons[1][1]);

        if (flagB)
            menu.findItem(R.id.action_vibration).setIcon(modeIcons[2][0]);
        else
            menu.findItem(R.id.action_vibration).setIcon(modeIcons[2][1]);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Speech is stopped before the engine is shut down.
        if (appState.speaker.textToSpeech != null) {
            appState.speaker.textToSpeech.stop();
            appState.speaker.textToSpeech.shutdown();
        }
        controllers.audioMeter.recorder.release();
    }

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // The first volume press, made while volume input is neither enabled nor yet asked
                // about, is consumed to show the opt-in dialog. Returning false leaves the key to
                // the system volume control.
                if(prefs.getBoolean("s_a_input_volume_virgin", true)
                        && !prefs.getBoolean("s_a_input_volume", false)) {
                    analyzeState.showVolumeInputDialog();
                    return true;
                } else if(prefs.getBoolean("s_a_input_volume", false)) {
                    // In two-button mode the press is still consumed but does nothing; the dit or
                    // dah is inserted on key up.
                    if(prefs.getBoolean("s_a_1button", true))
                        controllers.keyPress.onKeyDown2();
                    return true;
                } else
                    return false;
            }
            case KeyEvent.KEYCODE_MENU:
                if (!drawerLayout.g(Gravity.START))
                    drawerLayout.e(Gravity.START);
                else
                    drawerLayout.b();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(prefs.getBoolean("s_a_input_volume", true)) {
                    // In one-button mode, key up ends the press that onKeyDown2 began. In
                    // two-button mode, up inserts a dah and down inserts a dit.
                    if (prefs.getBoolean("s_a_1button", true))
                        controllers.keyPress.onKeyUp2();
                    else
                        controllers.keyPress.insertDah();
                    return true;
                }
                else
                    return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(prefs.getBoolean("s_a_input_volume", true)) {
                    if (prefs.getBoolean("s_a_1button", true))
                        controllers.keyPress.onKeyUp2();
                    else
                        controllers.keyPress.insertDit();
                    return true;
                }
                else
                    return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // Plain text shared from another app switches to type mode and replaces the current input.
        if (Intent.ACTION_SEND.equals(action) && intent.getType().equals("text/plain")) {
            switchToTypeMode();
            hideKeyboard();
            ((EditText) findView(R.id.input))
                    .setText(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        int itemId = item.getItemId();
        if (itemId == R.id.action_flash) {
            if (item.isChecked()) {
                flagA = false;
                item.setChecked(false);
                feedbackHelper.animateIcon(item, R.drawable.ic_action_flash_off);
            } else {
                flagA = true;
                item.setChecked(true);
                feedbackHelper.animateIcon(item, R.drawable.ic_action_flash_on);
                // The flag and pref are already saved as on. A camera denial arrives under request
                // code 0 and turns them back off.
                if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 0);
            }
            prefs.edit().putBoolean("s_p_flash", flagA).apply();
        } else if (itemId == R.id.action_sound) {
            if (item.isChecked()) {
                active = false;
                item.setChecked(false);
                feedbackHelper.animateIcon(item, R.drawable.ic_action_sound_off);
            } else {
                active = true;
                item.setChecked(true);
                feedbackHelper.animateIcon(item, R.drawable.ic_action_sound_on);
            }
            prefs.edit().putBoolean("s_p_sound", active).apply();
        } else if (itemId == R.id.action_vibration) {
            if (item.isChecked()) {
                flagB = false;
                item.setChecked(false);
                feedbackHelper.animateIcon(item, R.drawable.ic_action_vibration_off);
            } else {
                flagB = true;
                item.setChecked(true);
                feedbackHelper.animateIcon(item, R.drawable.ic_action_vibration_on);
            }
            prefs.edit().putBoolean("s_p_vibration", flagB).apply();
        }
        // The superclass is called even for the toggles handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While playing, the camera stays open so flash playback is not cut off; only the speaker
        // is paused.
        if (isPlaying) {
            AppState.Speaker speaker = appState.speaker;
            speaker.setPaused(true);
        } else {
            camera.release();
        }
        // This undoes the two registrations made in onResume, so the sensors are not listened to
        // while paused.
        analyzeState.sensorListener.sensorManager.unregisterListener(analyzeState.sensorListener);
        Log.i("jinh_Activity", "onPause");
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // These request codes must match the ones passed to requestPermissions: 0 is camera
            // and 1 is record audio. An empty grantResults is treated as a denial.
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    break;
                // Camera refused: turn the flash option back off
                MenuItem item = flashMenuItem;
                flagA = false;
                item.setChecked(false);
                feedbackHelper.animateIcon(flashMenuItem, R.drawable.ic_action_flash_off);
                prefs.edit().putBoolean("s_p_flash", flagA).apply();
                Snackbar.make(findView(R.id.main_content), "PERMISSION_CAMERA is DENIED", Snackbar.LENGTH_SHORT)
                        .show();
                break;
            }
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Recognition starts only after the grant, and it asks for partial results as
                    // well as final ones.
                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
                    controllers.speechInput.recognizer.setRecognitionListener(controllers.speechInput.listener);
                    controllers.speechInput.recognizer.startListening(intent);
                    break;
                }
                controllers.speechInput.stopListening();
                Snackbar.make(findView(R.id.main_content), "PERMISSION_RECORD_AUDIO is DENIED",
                        Snackbar.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // speakTime falls back to 64 when "time_speak" was never stored.
        speakTime = prefs.getInt("time_speak", 64);
        if (!typeMode)
            refreshInputMode();
        // Input is translated again only when it is non-empty and nothing is playing, so a running
        // playback is not restarted.
        if (!((EditText) findView(R.id.input)).getText().toString().equalsIgnoreCase("") && !isPlaying)
            translateInput();
        reloadPreferences();
        refreshViews();
        AppState.Speaker speaker = appState.speaker;
        speaker.setPaused(false);
        Log.i("jinh_Activity", "onRestart");
    }

    @Override
    @TargetApi(21)
    protected void onResume() {
        super.onResume();
        // The camera is opened only when not playing, since it was left open in onPause in that
        // case. While the flash pref stays on without permission, the request is repeated on every
        // resume.
        if (!isPlaying) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                try {
                    camera.open(appContext);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else if (prefs.getBoolean("s_p_flash", false)) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 0);
            }
        }
        resumeModules();
        UnityAds.changeActivity(this);
        analyzeState.sensorListener.sensorManager.registerListener(analyzeState.sensorListener,
                analyzeState.sensorListener.accelerometer, SensorManager.SENSOR_DELAY_UI);
        analyzeState.sensorListener.sensorManager.registerListener(analyzeState.sensorListener,
                analyzeState.sensorListener.gyroscope, SensorManager.SENSOR_DELAY_UI);
        Log.i("jinh_Activity", "onResume");
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onStop() {
        super.onStop();
        stopModules();
        Log.i("jinh_Activity", "onStop");
    }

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

    private class FeedbackHelper extends AnimationBase {
        // Animates the view's height from factor * |delta| - delta to that value plus delta
        private void resizeView(View view, int factor, int delta, int delay, int duration) {
            // The end height is always factor * |delta|, and the sign of delta only decides
            // whether the view grows into it or shrinks into it. With factor 2 and delta 50 it
            // runs 50 -> 100; with delta -50 it runs 150 -> 100.
            int start = factor * Math.abs(delta) - delta;

            Animation transformAnimation = new Animation() {
                @Override
                protected void applyTransformation(float pct, Transformation t) {
                    // Only the layout height is changed here, so requestLayout is needed on every
                    // frame for the new height to take effect.
                    view.getLayoutParams().height = (int) (start + delta * pct);
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            transformAnimation.setDuration(duration);
            transformAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

            // The animation is built now but started only after delay ms, on the looper of the
            // thread that calls this method.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.startAnimation(transformAnimation);
                }
            }, delay);

            Log.d("jinh_favorite_transfo", start + " -> " + (start + delta));
        }

        // Shows a short toast next to the given view
        private void showTextToast(View view, String text) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            Point size = new Point();
            MainActivity.this.getWindowManager().getDefaultDisplay().getSize(size);
            Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), text, Toast.LENGTH_SHORT);
            // With END gravity the x offset is measured from the right edge of the screen, so this
            // puts the toast's right edge at the view's horizontal centre. On a 1080 px screen, a
            // view at x 900 with width 100 gives 1080 - 900 - 50 = 130.
            int x = size.x - location[0] - view.getWidth() / 2;
            toast.setGravity(Gravity.TOP | Gravity.END, x, location[1] + view.getHeight() / 2);
            toast.show();
        }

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

    private class AnalyzeState {

        AlertDialog.Builder builder;
        AlertDialog dialog;
        AnalyzeTask playbackTask = new AnalyzeTask();
        SensorListener sensorListener = new SensorListener();
        // Keywords in the input text and the dit/dah symbols they switch to
        String[][][] morseTable = new String[][][]{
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
                        {"black", "하양", "하얀"}
                        , {"🍨", "🍦"}
                },

                {
                        {"white", "검정", "검은"}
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
         * Both answers clear s_a_input_volume_virgin, so the dialog shows only until the user
         * answers it once. Only "yes" turns volume-key input on.
         */
        private void showVolumeInputDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.a(R.string.s_a_input_volume)
                    .c(R.drawable.ic_info)
                    .b(R.string.s_a_input_volume_dialog)
                    .setCancelable(true)
                    .a(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            prefs.edit().putBoolean("s_a_input_volume", true).apply();
                            prefs.edit().putBoolean("s_a_input_volume_virgin", false).apply();
                        }
                    })
                    .b(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            prefs.edit().putBoolean("s_a_input_volume", false).apply();
                            prefs.edit().putBoolean("s_a_input_volume_virgin", false).apply();
                        }
                    });

            builder.b().show();
        }

        /**
         * Uppercasing both sides makes the keyword match case-insensitive. Because it is a
         * substring match, a longer word such as "covered" also matches "red". When s_t_fix_shape
         * is true the stored dit/dah symbols are never changed here.
         */
        private void applyShapeFix() {
            boolean isDetectedAndFixed = false;
            String compactString = ((EditText) MainActivity.this.findView(R.id.input)).getText().toString().toUpperCase();

            for (String[][] fix : this.morseTable) {
                // Only the first matching group, in table order, writes dit/dah. Later groups are
                // still looped over but skipped.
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

    }
}
