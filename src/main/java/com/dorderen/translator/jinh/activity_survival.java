/*
 * Runs a survival screen that combines a camera torch toggle with a sensor-driven compass, a
 * bubble level and an optional readout of raw values. Accelerometer and magnetometer events land
 * in onSensorChanged, which, once both have arrived, calls updateSensorReadings to push samples
 * into fixed-length history windows and redraw the compass, level and text from their averages.
 * The static FlashToggle is shared with NotificationReceiver: onPause keeps a lit torch on behind
 * a notification whose dismissal broadcast turns it off, while onResume reinitialises the camera
 * and may light it automatically. Preferences hold the menu toggles and whether the first-use
 * intro has been seen, and the menu adapts to whether the activity runs in the parent app or the
 * standalone package.
 */
package com.dorderen.translator.jinh;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class activity_survival extends AppCompatActivity implements SensorEventListener {

    /**
     * Static so that NotificationReceiver, which the system creates without this activity, can
     * reach a torch that outlives a paused instance; onCreate replaces it and releases any
     * previous one.
     */
    private static FlashToggle torchController;
    SharedPreferences prefs;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private View compassView;
    /**
     * Latest raw readings, cloned in onSensorChanged; each stays null until its sensor's first
     * event, and updateSensorReadings runs only once both are set.
     */
    private float[] accelValues;
    private float[] magneticValues;
    private TextView valuesView;

    //0: azimuth
    //1: pitch
    //2: roll
    float[][] orientationHistory = new float[3][15];
    /**
     * Sliding windows of the last 20 accelerometer samples per axis in m/s², alongside
     * orientationHistory's 15 samples per angle in degrees; in both, index 0 holds the oldest
     * value and the last slot the newest.
     */
    float[][] accelHistory = new float[3][20];

    /**
     * Set only by checkInstalledApps in onCreate; the menu labels and menu case 5 read these
     * values and do not see apps installed or removed later.
     */
    boolean parentAppInstalled;
    boolean survivalAppInstalled;
    boolean isSurvivalApp = false;

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    MessageAnimator messageAnimator = new MessageAnimator();


    /**
     * Maps an azimuth in degrees, expected in -180..180, to eight 45° sectors centred on the
     * compass points, e.g. 30 gives NE and -170 gives S, the one sector that wraps across ±180. A
     * NaN azimuth fails every comparison and returns null, which the readout prints as the text
     * null.
     */
    private String toCompassDirection(float azimuth) {
        if (azimuth >= -22.5 && azimuth < 22.5) {
            return "N";
        } else if (azimuth >= 22.5 && azimuth < 67.5) {
            return "NE";
        } else if (azimuth >= 67.5 && azimuth < 112.5) {
            return "E";
        } else if (azimuth >= 112.5 && azimuth < 157.5) {
            return "SE";
        } else if (azimuth >= 157.5 || azimuth < -157.5) {
            return "S";
        } else if (azimuth >= -157.5 && azimuth < -112.5) {
            return "SW";
        } else if (azimuth >= -112.5 && azimuth < -67.5) {
            return "W";
        } else if (azimuth >= -67.5 && azimuth < -22.5) {
            return "NW";
        } else {
            return null;
        }
    }

    private View findView(int id) {
        return super.findViewById(id);
    }

    /**
     * Tells the standalone build from the parent by comparing its own package name
     * case-insensitively, and counts a package as installed only when the package manager returns
     * a launch intent for it.
     */
    private void checkInstalledApps() {
        isSurvivalApp = getApplicationContext()
                .getPackageName().equalsIgnoreCase("jinh.survival");

        parentAppInstalled = getPackageManager()
                .getLaunchIntentForPackage("com.dorderen.translator.jinh") != null;

        survivalAppInstalled = getPackageManager()
                .getLaunchIntentForPackage("jinh.survival") != null;
    }

    /**
     * Posts the notification that onPause shows while the torch stays lit: tapping it reopens this
     * activity and auto-cancels it, and dismissing it fires the delete intent, a broadcast to
     * NotificationReceiver that turns the torch off and releases it. Notify id 0 makes each call
     * replace the previous notification instead of stacking.
     */
    private void showNotification() {

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        registerReceiver(new NotificationReceiver(), new IntentFilter());

        notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext());

        notificationBuilder.setSmallIcon(R.mipmap.ic_survival_noty);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.color_amber_500));
        notificationBuilder.setTicker(getString(R.string.quest_survival));
        notificationBuilder.setContentIntent(PendingIntent.getActivity(
                getApplicationContext(), 0
                , new Intent(getApplicationContext(),
                        activity_survival.class), 0));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(
                getApplicationContext(), 0
                , new Intent(getApplicationContext(),
                        NotificationReceiver.class), 0));
        notificationBuilder.setContentTitle(getString(R.string.quest_survival));
        notificationBuilder.setContentText(getString(R.string.noti_text));

        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Each history row first shifts left by one slot, dropping its oldest value, and the newest
     * reading then goes in the last slot, so the values drawn below come from MorseUtils.average
     * over the last 20 acceleration or 15 orientation samples.
     */
    private void updateSensorReadings() {

        for (int i = 0; i < accelHistory.length; i++) {
            System.arraycopy(accelHistory[i], 1
                    , accelHistory[i], 0, accelHistory[i].length - 1);
            accelHistory[i][accelHistory[i].length - 1] = accelValues[i];
        }

        float[] rotationMatrix = new float[9];
        float[] outRotationMatrix = new float[9];

        // The inclination matrix is passed as null because only the rotation is used.
        SensorManager.getRotationMatrix(rotationMatrix, null
                , accelValues, magneticValues);

        // Remapping X to X and Y to Z measures orientation for a device held upright with the
        // screen facing the user, rather than lying flat.
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X
                , SensorManager.AXIS_Z, outRotationMatrix);

        float[] orientationView = new float[3];

        SensorManager.getOrientation(outRotationMatrix, orientationView);

        // getOrientation yields radians in the order azimuth, pitch, roll; this converts them to
        // degrees, e.g. -π/2 becomes -90.
        for (int i = 0; i < orientationView.length; i++)
            orientationView[i] = (float) (orientationView[i] * 180f / Math.PI);

        // A negative azimuth is moved into 0..360, so -90 is stored as 270, and the roll is then
        // added to it; pitch and roll samples are stored unchanged.
        for (int i = 0; i < orientationHistory.length; i++) {
            System.arraycopy(orientationHistory[i], 1
                    , orientationHistory[i], 0, orientationHistory[i].length - 1);

            //AZIMUTH
            if (i == 0) {
                //prevents weird behaviour around 0-360
                orientationHistory[0][orientationHistory[0].length - 1] =
                        orientationView[0] >= 0 ? orientationView[0] : 360 + orientationView[0];
                //adds the roll to the azimuth
                orientationHistory[0][orientationHistory[0].length - 1] += orientationView[2];
            } else {
                orientationHistory[i][orientationHistory[i].length - 1] = orientationView[i];
            }

            //prevents compass from turning more than 360 degree
            if (Math.abs(orientationHistory[i][orientationHistory[i].length - 1]
                    - orientationHistory[i][orientationHistory[i].length - 2]) > 300) {
                // A jump of more than 300° between consecutive samples is treated as a wrap, not a
                // real turn: with a previous value of 350 and a new one of 10, the difference is
                // 340 and the new value is smaller, so it becomes 370 and the average keeps moving
                // smoothly instead of swinging back.
                if (orientationHistory[i][orientationHistory[i].length - 1]
                        > orientationHistory[i][orientationHistory[i].length - 2])
                    //turns -
                    orientationHistory[i][orientationHistory[i].length - 1] -= 360;
                else
                    //turns +
                    orientationHistory[i][orientationHistory[i].length - 1] += 360;
            }

            //prevents problems because of azimuth sticking at 0~360 degree
            if (i == 0
                    && orientationHistory[i][0] < 0
                    && orientationHistory[i][orientationHistory[i].length - 1] < 0) {

                // When the oldest and newest azimuths are both below 0, the whole window shifts by
                // 360, which keeps values near 0..360 without changing their differences; a window
                // running from -5 to -20 becomes 355 to 340.
                for (int k = 0; k < orientationHistory[i].length; k++)
                    orientationHistory[i][k] += 360;

            } else if (i == 0
                    && orientationHistory[i][0] >= 360
                    && orientationHistory[i][orientationHistory[i].length - 1] >= 360) {

                // Mirror case: a window running from 365 to 370 becomes 5 to 10.
                for (int k = 0; k < orientationHistory[i].length; k++)
                    orientationHistory[i][k] -= 360;
            }
        }

        // Rotating by the negative smoothed azimuth keeps the dial's north pointing north as the
        // device turns.
        compassView.setRotation(-MorseUtils.average(orientationHistory[0]));
        // With the 3D option, averaged acceleration tilts the dial at 9 × 2/3 = 6 degrees per
        // m/s², so a full 9.81 m/s² on one axis gives about 59°. Y acceleration drives rotationX
        // and X acceleration drives rotationY.
        if (prefs.getBoolean("q_s_3d_compass", true)) {
            compassView.setRotationX(MorseUtils.average(accelHistory[1]) * 9f * 2f / 3f);
            compassView.setRotationY(MorseUtils.average(accelHistory[0]) * 9f * 2f / 3f);
        } else {
            compassView.setRotationX(0);
            compassView.setRotationY(0);
        }
        View level = findView(R.id.level);
        float width = level.getWidth();
        float wrapWidth = findView(R.id.level_wrap).getWidth();
        // Centres the bubble in its track and shifts it by a tenth of the track width per m/s² of
        // x acceleration: with a 500 px track, a 50 px bubble and 2 m/s², it lands at 250 - 25 +
        // 100 = 325. Both widths read 0 before layout, which puts the bubble at 0.
        level.setX(wrapWidth / 2f - width / 2f + (MorseUtils.average(accelHistory[0])
                * wrapWidth / 10f));

        // Positional indices let the direction, argument 4, print first while the arguments keep
        // their order; the direction comes from the current unsmoothed azimuth, not from the
        // history.
        valuesView.setText(String.format(Locale.getDefault()
                , "Direction: %4$2s" + "\nZ: %1$6.1f Deg"
                        + "\nX: %2$6.1f Deg" + "\nY: %3$6.1f Deg\n" + "\nAcceleration:"
                        + "\nZ: %5$6.1f m/s\u00b2" + "\nX: %6$6.1f m/s\u00b2"
                        + "\nY: %7$6.1f m/s\u00b2"
                , Float.valueOf(MorseUtils.average(orientationHistory[0]))
                , Float.valueOf(MorseUtils.average(orientationHistory[1]))
                , Float.valueOf(MorseUtils.average(orientationHistory[2]))
                , toCompassDirection(orientationView[0])
                , Float.valueOf(MorseUtils.average(accelHistory[0]))
                , Float.valueOf(MorseUtils.average(accelHistory[1]))
                , Float.valueOf(MorseUtils.average(accelHistory[2]))));
    }

    /**
     * Hides the compass, switch and level, then plays three messages on survival_virgin. As traced
     * through animateMessages, they appear at 0, 3.5 and 7 s, the last fades at 10 s, afterIntro
     * runs at 10.5 s, and the delayed step at 11.25 s marks the intro as seen and lights the
     * torch. Menu item 4 replays it.
     */
    public void playVirginIntro() {

        findView(R.id.compass).setVisibility(View.INVISIBLE);
        findView(R.id.switch_wrap).setVisibility(View.INVISIBLE);
        findView(R.id.level_wrap).setVisibility(View.INVISIBLE);

        Runnable afterIntro = new Runnable() {
            @Override
            public void run() {
                findView(R.id.survival_virgin).setVisibility(View.GONE);

                messageAnimator.fadeInWithDuration(250
                        , new View[]{findView(R.id.switch_wrap)
                        , findView(R.id.compass)
                        , findView(R.id.level_wrap)}
                );

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // onResume's auto-flash checks this flag, so the torch does not light on
                        // its own before the intro has finished once.
                        prefs.edit().putBoolean("achieve_s", true).apply();
                        torchController.flashOn();
                    }
                }, 750);
            }
        };

        messageAnimator
                .animateMessages(findView(R.id.survival_virgin)
                        , afterIntro
                        , R.string.quest_survival_msg_virgin0
                        , R.string.quest_survival_msg_virgin1
                        , R.string.quest_survival_msg_virgin2);
    }

    /**
     * Required by SensorEventListener; accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Unlike onPause, which keeps a lit torch on behind a notification, the back action turns it
     * off and releases it before finishing.
     */
    @Override
    public void onBackPressed() {
        if (torchController.torchOn)
            torchController.flashOff();
        torchController.release();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(R.style.AppTheme_survival);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survival);

        checkInstalledApps();

        setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
        //enable back button
        if (getSupportActionBar() != null && !isSurvivalApp)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Overwrites user_title with 2 every time this screen is created.
        prefs.edit().putInt("user_title", 2).apply();


        ((TextView) findView(R.id.values))
                .setTypeface(
                        Typeface.createFromAsset(getAssets()
                                , "consola.ttf"));

        // The standalone build never shows the intro and is marked as achieved at once, which lets
        // its auto-flash start in onResume.
        if (!prefs.getBoolean("achieve_s", false)
                && !isSurvivalApp) {
            //if it's first use, show intro
            playVirginIntro();
        } else {
            //if it's not
            findView(R.id.survival_virgin).setVisibility(View.GONE);
            prefs.edit().putBoolean("achieve_s", true).apply();
        }

        // A controller left by an earlier instance may still hold the camera for a lit torch.
        if (torchController != null)
            torchController.release();
        // A fresh controller is bound to this instance because FlashToggle is an inner class whose
        // animations call this activity's findView.
        torchController = new FlashToggle();
        // flash bg
        findView(R.id.switch_flash_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles according to the tracked torchOn flag rather than querying the camera.
                if (torchController.torchOn)
                    torchController.flashOff();
                else
                    torchController.flashOn();
            }
        });

        // Listeners are registered in onResume and removed in onPause, not here.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        valuesView = (TextView) findView(R.id.values);
        compassView = findView(R.id.compass);

    }

    /**
     * Item ids 0–6 are matched in onOptionsItemSelected, and the third argument sets their order,
     * so show intro (21) and the app link (22) sit between show values (20) and add to home (30).
     * The checkable toggles start from their preferences with the same defaults used elsewhere,
     * and the readout is hidden here when logging is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, 0, 0
                , getString(R.string.quest_survival_menu_onFlash))
                .setCheckable(true);
        menu.findItem(0).setChecked(prefs.getBoolean("q_s_auto_flash", true));

        menu.add(0, 1, 10
                , getString(R.string.quest_survival_menu_3dCompass))
                .setCheckable(true);
        menu.findItem(1).setChecked(prefs.getBoolean("q_s_3d_compass", true));

        menu.add(0, 2, 20
                , getString(R.string.quest_survival_menu_showValues))
                .setCheckable(true);
        menu.findItem(2).setChecked(prefs.getBoolean("q_s_log", false));
        if (!prefs.getBoolean("q_s_log", false))
            valuesView.setVisibility(View.INVISIBLE);

        // The label of item 5 follows the install state captured in onCreate.
        if (!isSurvivalApp) {//in the parent app - add survival exclusive options
            // add to home screen
            menu.add(0, 3, 30
                    , getString(R.string.quest_survival_menu_addToHome));
            // show intro
            menu.add(0, 4, 21
                    , getString(R.string.quest_survival_menu_showIntro));
            // get app or open app
            menu.add(0, 5, 22,
                    getString(survivalAppInstalled ?
                            R.string.quest_survival_menu_openApp :
                            R.string.quest_survival_menu_getApp));
        } else {//in the standalone app - add app links
            // get app or open app
            menu.add(0, 5, 22,
                    getString(parentAppInstalled ?
                            R.string.quest_survival_menu_openParent :
                            R.string.quest_survival_menu_getParent));
            menu.add(0, 6, 40, getString(R.string.s_etc_rate));
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true directly only for the home arrow; every other case leaves the switch and
     * returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }

            // auto flash
            case 0: {
                // Checkable menu items do not toggle themselves, so the preference is written as
                // the negated current state and the check mark is then flipped to match.
                prefs.edit().putBoolean("q_s_auto_flash", (!item.isChecked()))
                        .apply();
                item.setChecked(!item.isChecked());
                break;
            }
            // 3dCompass
            case 1: {
                prefs.edit().putBoolean("q_s_3d_compass", (!item.isChecked()))
                        .apply();
                item.setChecked(!item.isChecked());
                break;
            }
            // show values
            case 2: {
                prefs.edit().putBoolean("q_s_log", (!item.isChecked()))
                        .apply();
                item.setChecked(!item.isChecked());

                valuesView
                        .setVisibility((prefs.getBoolean("q_s_log", false)
                        ) ? View.VISIBLE : View.INVISIBLE);
                break;
            }
            // add to home
            case 3: {
                // Builds the launcher broadcast that installs a home-screen shortcut, named after
                // the quest, which starts this activity with ACTION_MAIN.
                int iconResId = R.mipmap.ic_survival;
                Intent shortcutIntent = new Intent();
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                                getResources().getString(R.string.quest_survival));
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(this, iconResId));
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                                new Intent(this, activity_survival.class)
                                        .setAction(Intent.ACTION_MAIN));
                shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendBroadcast(shortcutIntent);
                break;
            }
            // show intro
            case 4: {
                playVirginIntro();
                break;
            }
            // get app -> open app
            case 5: {
                // Before handing over to the other app, the torch is switched off and released;
                // the store page opens only when the other package had no launch intent at
                // onCreate.
                if (!isSurvivalApp) {
                    if (survivalAppInstalled) {
                        if (torchController.torchOn)
                            torchController.flashOff();
                        torchController.release();
                        intent = new Intent(getPackageManager().getLaunchIntentForPackage("jinh.survival"));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jinh.survival"));
                    }
                } else {
                    if (parentAppInstalled) {
                        if (torchController.torchOn)
                            torchController.flashOff();
                        torchController.release();
                        intent = new Intent(getPackageManager()
                                .getLaunchIntentForPackage("com.dorderen.translator.jinh"));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorderen.translator.jinh"));
                    }
                }
                startActivity(intent);
                break;
            }
            //rate
            case 6: {
                // Opens the standalone app's store listing in whatever handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=jinh.survival")));
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A lit torch stays on after the screen is left, with a notification offered to turn it off,
     * while an unlit one is released. Sensor updates stop here in both cases.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!torchController.torchOn)
            torchController.release();
        else
            showNotification();
        sensorManager.unregisterListener(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera permission is needed for the torch; without it, the permission is requested and
        // initialize is skipped, but the auto-flash step below still runs.
        if (ContextCompat.checkSelfPermission(this
                , Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // A torch still lit from before the pause is not initialised again; an exception from
            // initialize is only printed.
            if (!torchController.torchOn) {
                try {
                    torchController.initialize(getApplicationContext());
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 0);
        }

        // Polls every 100 ms until survival_main has a non-zero width, because flashOn sizes the
        // light circle from the laid-out sizes of survival_main and switch_flash_bg.
        if (prefs.getBoolean("q_s_auto_flash", true)
                && prefs.getBoolean("achieve_s", false)) {
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (findView(R.id.survival_main).getWidth() != 0
                                    && findView(R.id.survival_main) != null) {
                                torchController.flashOn();
                            } else {
                                new Handler().postDelayed(this, 100);
                            }
                        }
                    }
                    , 100
            );
        }
        // Both sensors report at SENSOR_DELAY_UI, and each event goes to onSensorChanged.
        sensorManager.registerListener(this
                , accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this
                , magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Events arrive one sensor at a time, so the latest vector of each is kept and the screen
     * redraws on every event once both exist. The values are cloned because the framework may
     * reuse the event's array; events from any other sensor return early.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD: {
                magneticValues = event.values.clone();
                break;
            }
            case Sensor.TYPE_ACCELEROMETER: {
                accelValues = event.values.clone();
                break;
            }
            default:
                return;
        }

        if (accelValues != null && magneticValues != null)
            updateSensorReadings();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Wraps FlashController's torch switching with switch animations and a torchOn flag; both
     * overrides are synchronized on this controller.
     */
    private class FlashToggle extends FlashController {

        boolean torchOn = false;

        @Override
        public synchronized void flashOff() {
            super.flashOff();
            messageAnimator
                    .startImageAnimation(findView(R.id.switch_flash)
                            , R.drawable.q_s_light_off);
            // A half-opaque cover and a scale of 1 restore the off look that flashOn replaces.
            findView(R.id.switch_flash_cover).animate().alpha(.5f);
            findView(R.id.switch_flash_bg).animate().scaleX(1).scaleY(1);

            torchOn = false;
        }

        @Override
        public synchronized void flashOn() {
            super.flashOn();
            messageAnimator
                    .startImageAnimation(findView(R.id.switch_flash)
                            , R.drawable.q_s_light_on);
            findView(R.id.switch_flash_cover).animate().alpha(1);

            // The light circle must cover the screen: the radius is the larger side of
            // survival_main, and the background is scaled until its width equals twice that. A
            // 1080×1920 screen with a 200 px wide background gives a scale of 3840 / 200 = 19.2.
            float radius = (findView(R.id.survival_main).getWidth()
                    >= findView(R.id.survival_main).getHeight())
                    ? findView(R.id.survival_main).getWidth()
                    : findView(R.id.survival_main).getHeight();
            findView(R.id.switch_flash_bg).animate()
                    .scaleX(radius * 2 / findView(R.id.switch_flash_bg)
                            .getWidth())
                    .scaleY(radius * 2 / findView(R.id.switch_flash_bg)
                            .getWidth());


            torchOn = true;
        }

    }

    private class MessageAnimator extends MorseUtils.AnimationHelper {

        /**
         * Shows each id in resIds on the view in turn: a message is set and faded in, stays for 3
         * s and fades out, and the next begins 500 ms later; runAfterAnim runs 500 ms after the
         * last fade-out. The index and toggled state live in a single self-reposting Runnable on
         * one Handler. At least one id is needed, since the first step reads resIds[0].
         */
        private void animateMessages(final View view
                , final Runnable runAfterAnim, final int... resIds) {
            final Handler handler = new Handler();

            handler.post(new Runnable() {
                int index = 0;
                boolean toggled = false;

                @Override
                public void run() {
                    if (!toggled) {
                        toggled = true;
                        ((TextView) view).setText(resIds[index]);
                        messageAnimator.fadeIn(new View[]{view});
                        index++;
                        handler.postDelayed(this, 3000);
                    } else {
                        toggled = false;
                        view.animate().alpha(0);
                        if (index < resIds.length)
                            handler.postDelayed(this, 500);
                        else
                            handler.postDelayed(runAfterAnim, 500);
                    }
                }
            });

        }

    }

    /**
     * Static so the system can create it from the broadcast PendingIntent. It works on the
     * torchController that onCreate set, if any.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After the process was killed there is no controller, and no torch is held.
            if (torchController == null)
                return;
            // Turns the torch off before releasing it, the same order onBackPressed uses, so the
            // switch returns to its off look and torchOn is cleared.
            torchController.flashOff();
            torchController.release();
        }
    }
}
