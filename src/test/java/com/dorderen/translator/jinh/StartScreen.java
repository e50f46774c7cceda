/*
 * Launches one activity under Robolectric with native graphics and draws its window into a
 * 1080×1920 bitmap saved as a PNG. The activity is named by the `screen` system property. Saved
 * preferences come from the `prefs` property, a comma-separated list of `key=value` pairs written
 * before launch. The output file name joins the screen name with a sanitized copy of the prefs
 * string.
 */
package com.dorderen.translator.jinh;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one screen as the launcher would and saves a PNG of its window under target/screens/:
 * mvn -B test -Dtest=StartScreen -Dscreen=activity_settings
 * -Dprefs=type=false,lang=kr stands for the settings that an earlier run left on the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        // The class is looked up in this test's own package; `asSubclass` throws
        // `ClassCastException` if the named class is not an `Activity`.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        SharedPreferences.Editor saved = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit();
        // With no `prefs` property, the split yields one empty string, which has no `=` and is
        // skipped below.
        for (String pref : System.getProperty("prefs", "").split(",")) {
            // The limit of 2 keeps any further `=` inside the value.
            String[] pair = pref.split("=", 2);
            if (pair.length < 2) continue;
            // Only the literal words `true` and `false` are stored as booleans; everything else,
            // numbers included, is stored as a string.
            if (pair[1].equals("true") || pair[1].equals("false")) saved.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
            else saved.putString(pair[0], pair[1]);
        }
        // Applied before the activity is built, so its `onCreate` already sees these values.
        saved.apply();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View window = activity.getWindow().getDecorView();
        // Exact specs force the phone-sized 1080×1920 frame regardless of the host's default
        // display.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Runs of non-word characters become `_`, with nothing between the screen name and prefs,
        // so `type=false,lang=kr` on `MainActivity` gives `MainActivitytype_false_lang_kr.png`.
        File file = new File("target/screens/" + screen + System.getProperty("prefs", "").replaceAll("\\W+", "_") + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
