/*
 * Exercises the survival screen in Robolectric. Before each test, the host gets camera permission,
 * a camera `"0"` with a flash, and shadow accelerometer and magnetometer sensors, so the activity
 * finds them when it is built. Most tests go through `start()`, which saves preferences that skip
 * the intro and turn off auto flash before launching. The tests then drive the screen by clicks,
 * sensor events, menu actions and the notification's delete intent, and read results from the
 * camera shadow, the views and the saved preferences.
 */
package com.dorderen.translator.jinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SurvivalTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Shadow-built sensors are kept in fields so the same instances can be both registered and
     * used as event sources.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    @Before
    public void hostHasATorchAndSensors() {
        // Without this grant the activity could not reach the torch that
        // `theSwitchLightsAndDarkensTheTorch` expects to light.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Marks camera `"0"` as having a flash, so it can be used as a torch.
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager).addCamera("0", characteristics);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
    }

    private ActivityController<activity_survival> start() {
        // Setting `achieve_s` to true skips the timed intro that the first test shows running when
        // the flag is absent.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("achieve_s", true).putBoolean("q_s_auto_flash", false).apply();
        ActivityController<activity_survival> controller = Robolectric.buildActivity(activity_survival.class).setup();
        // Idles the main looper so work queued during setup finishes before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void firstStartPlaysTheIntroAndEarnsTheAchievement() {
        // Built without `start()`, so `achieve_s` is still unset; Robolectric gives each test
        // fresh preferences.
        activity_survival activity = Robolectric.buildActivity(activity_survival.class).setup().get();
        TextView intro = activity.findViewById(R.id.survival_virgin);
        assertEquals(activity.getString(R.string.quest_survival_msg_virgin0), intro.getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("achieve_s", false));
        // Moves the looper clock 12 seconds ahead so every delayed intro step runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("achieve_s", false));
        assertEquals(View.GONE, intro.getVisibility());
    }

    @Test
    public void theSwitchLightsAndDarkensTheTorch() throws Exception {
        activity_survival activity = start().get();
        // The two clicks must alternate the torch on camera `"0"`, on then off.
        activity.findViewById(R.id.switch_flash_bg).performClick();
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        activity.findViewById(R.id.switch_flash_bg).performClick();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void sensorEventsTurnTheCompassAndShowTheValues() {
        activity_survival activity = start().get();
        View compass = activity.findViewById(R.id.compass);
        float before = compass.getRotation();
        // Both an accelerometer and a magnetometer reading are sent, which is what a heading
        // calculation needs.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{3f, 9f, 1f}).build());
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{20f, 5f, -40f}).build());
        // The rotation must change by more than 0.01 degrees.
        assertNotEquals(before, compass.getRotation(), 0.01f);
        String values = ((TextView) activity.findViewById(R.id.values)).getText().toString();
        // The full text is used as the failure message so a wrong format is visible.
        assertTrue(values, values.startsWith("Direction:") && values.contains("Acceleration:"));
    }

    @Test
    public void menuTogglesAreKept() {
        activity_survival activity = start().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.actionbar)).getMenu();
        // Menu item 1 starts checked; toggling it must store `q_s_3d_compass` as false, and the
        // default of true passed to `getBoolean` makes an absent key fail the check.
        assertTrue(menu.findItem(1).isChecked());
        menu.performIdentifierAction(1, 0);
        assertFalse(menu.findItem(1).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("q_s_3d_compass", true));
        // Item 2 makes the values text visible.
        menu.performIdentifierAction(2, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.values).getVisibility());

        // `start()` rewrites only `achieve_s` and `q_s_auto_flash`, so the second activity must
        // restore both menu states from the saved preferences.
        activity_survival again = start().get();
        Menu kept = ((Toolbar) again.findViewById(R.id.actionbar)).getMenu();
        assertFalse(kept.findItem(1).isChecked());
        assertTrue(kept.findItem(2).isChecked());
    }

    @Test
    public void leavingWithTheTorchLitPostsANotificationThatTurnsItOff() throws Exception {
        ActivityController<activity_survival> controller = start();
        controller.get().findViewById(R.id.switch_flash_bg).performClick();
        // Pausing with the torch lit must leave it on and post exactly one notification.
        controller.pause();
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Sending the delete intent acts like the user dismissing the notification; idling
        // delivers it so the torch can be turned off.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));

        // dismissed after the process was killed, when no controller exists yet
        java.lang.reflect.Field controllerField = activity_survival.class.getDeclaredField("torchController");
        controllerField.setAccessible(true);
        // `torchController` is static, so `null` is passed as the target to clear it.
        controllerField.set(null, null);
        // No assertion follows; the test passes only if dismissing with no controller throws
        // nothing.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
