package com.dorderen.translator.jinh;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Pinkamena;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class MainActivity extends AppCompatActivity implements IUnityAdsListener {

    /**
     * Static flags are shared by every MainActivity instance in the process.
     */
    static boolean enabled = true;

    static boolean adFree;

    NavigationView navigationView;

    MainNavigator appState;

    Context appContext;

    SharedPreferences prefs, favoritePrefs;

    AnalyzeState adsHelper = new AnalyzeState();

    FeedbackHelper feedbackHelper = new FeedbackHelper();

    /**
     * Both quests share this builder and dialog. Whichever dialog was shown last is what dialog
     * refers to.
     */
    private class AnalyzeState {

        AlertDialog.Builder builder;

        AlertDialog dialog;

        SurvivalQuest sensorListener = new SurvivalQuest();

        /**
         * Tutorial pages followed by a sensor-driven scene. The scene only updates while active is
         * true.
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

            boolean active = false;
            private int count = 0;
            // Last five samples of azimuth, pitch and roll, in degrees
            private float[][] history = new float[3][5];

            private void showDialog() {
                builder = new AlertDialog.Builder(MainActivity.this);

                LayoutInflater li = getLayoutInflater();
                LinearLayout viewGroup = new LinearLayout(MainActivity.this);
                dialogView = li.inflate(R.layout.dialog_survival, viewGroup, false);

                builder.setTitle(R.string.quest_survival_title).setView(dialogView)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Clearing active stops onSensorChanged from touching views of a
                                // closed dialog.
                                active = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                active = false;
                            }
                        });

                dialog = builder.show();

                final TextView msgView = (TextView) dialogView.findViewById(R.id.q_s_msg);
                final ImageView imageView = (ImageView) dialogView.findViewById(R.id.q_s_img);
                final Button nextButton = (Button) dialogView.findViewById(R.id.q_s_bt_next);
                final Button prevButton = (Button) dialogView.findViewById(R.id.q_s_bt_prev);
                final Button skipButton = (Button) dialogView.findViewById(R.id.q_s_bt_skip);

                // Steps run 0 to 5. Next advances them, prev goes back from 1 or higher, and next
                // on step 5 starts the scene.
                step = 0;

                compass = dialogView.findViewById(R.id.compass);
                heliWrap = dialogView.findViewById(R.id.quest_survival_heli_wrap);
                heliCounter = (TextView) dialogView.findViewById(R.id.quest_survival_heli);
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

                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        switch (step) {
                            case 0:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_1));
                                imageView.setImageResource(R.drawable.q_s_msg_pre1);
                                feedbackHelper.animateViews(new View[]{msgView, imageView});
                                step++;
                                prevButton.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_2));
                                imageView.setImageResource(R.drawable.q_s_msg_pre2);
                                feedbackHelper.animateViews(new View[]{msgView, imageView});
                                step++;
                                break;
                            case 2:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_3));
                                imageView.setImageResource(R.drawable.q_s_msg_pre3);
                                feedbackHelper.animateViews(new View[]{msgView, imageView});
                                step++;
                                break;
                            case 3:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_4));
                                imageView.setImageResource(R.drawable.q_s_msg_pre4);
                                feedbackHelper.animateViews(new View[]{msgView, imageView});
                                step++;
                                break;
                            case 4:
                                msgView.setText(getString(R.string.quest_survival_msg_pre_5));
                                imageView.setImageResource(R.drawable.q_s_msg_pre5);
                                feedbackHelper.animateViews(new View[]{msgView, imageView});
                                step++;
                                // Skip is hidden on the last page, since next there already starts
                                // the scene. Prev from step 5 shows it again.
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

                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Does the same as next on step 5, jumping straight into the scene from
                        // any page.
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
                int _heli = heliWrap.getMeasuredWidth() / 2;
                int _wDecor = dialog.getWindow().getDecorView().getWidth() / 2;
                int _hDecor = dialog.getWindow().getDecorView().getHeight() / 2;

                float[] rotationMatrix = new float[9];
                float[] rotationMatrixAdjusted = new float[9];
                // Needs both the accelerometer and magnetometer arrays. onSensorChanged only calls
                // in once both are non-null.
                SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);

                // Remaps axes so the angles follow a device held upright rather than lying flat.
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrixAdjusted);

                float[] orientation = new float[3];
                SensorManager.getOrientation(rotationMatrixAdjusted, orientation);

                for (int i = 0; i < orientation.length; i++) {
                    // Converts radians to degrees, e.g. -π/2 becomes -90.
                    orientation[i] = Double.valueOf(orientation[i] * 180 / Math.PI).floatValue();
                }

                for (int i = 0; i < history.length; i++) {

                    // Drops the oldest sample by moving entries 1..4 into 0..3, freeing the last
                    // slot for the new sample.
                    System.arraycopy(history[i], 1, history[i], 0, history[i].length - 1);

                    if (i == 0) {
                        history[0][history[0].length - 1] = (orientation[0] < 0) ? orientation[0] + 360 : orientation[0];
                        // Roll is added to the azimuth, so tilting the device sideways also turns
                        // the scene. Example: azimuth -10 becomes 350, and a roll of 15 makes it
                        // 365.
                        history[0][history[0].length - 1] += orientation[2];
                    } else {
                        history[i][history[i].length - 1] = orientation[i];
                    }
                    // Unwraps a jump across the 0/360 seam. A previous value of 359 and a new 2
                    // differ by -357, so the new value becomes 362 and the window stays
                    // continuous.
                    if (Math.abs(history[i][history[i].length - 1] - history[i][history[i].length - 2]) > 300) {
                        if (history[i][history[i].length - 1] > history[i][history[i].length - 2]) {
                            history[i][history[i].length - 1] -= 360;
                        } else {
                            history[i][history[i].length - 1] += 360;
                        }
                    }

                    if (i == 0) {
                        // Only the oldest and newest entries are checked. All five shift together
                        // by 360, so the differences between samples are unchanged. Example: a
                        // window of 361..365 becomes 1..5.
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
                // degrees X is wDecor - heli, centring the view. At 30 degrees sin is 0.5, so it
                // sits half a decor width further left.
                if (AngleMath.currentAngle(history[0]) < 90 || AngleMath.currentAngle(history[0]) >= 270) {
                    heliWrap.setX((float) -Math.sin(Math.toRadians(AngleMath.currentAngle(history[0]))) * _wDecor * 2 - _heli + _wDecor);
                }
                // Ten pixels per degree of pitch. A pitch of -20 gives Y = 200 + hDecor - 512.
                heliWrap.setY(-AngleMath.currentAngle(history[1]) * 10 + _hDecor - 512);

                heliWrap.setRotation(-AngleMath.currentAngle(history[2]));
                heliWrap.setRotationY(AngleMath.currentAngle(history[0]));

                // Background layers move five pixels per degree. The two layers stay 768 pixels
                // apart horizontally.
                backLayer0.setX(-AngleMath.currentAngle(history[0]) * 5 - 384);
                backLayer0.setY(-AngleMath.currentAngle(history[1]) * 5 + _hDecor - 512);
                backLayer0.setRotation(-AngleMath.currentAngle(history[2]));

                backLayer2.setX(-AngleMath.currentAngle(history[0]) * 5 + 384);
                backLayer2.setY(-AngleMath.currentAngle(history[1]) * 5 + _hDecor - 512);
                backLayer2.setRotation(-AngleMath.currentAngle(history[2]));

                compass.setRotation(-AngleMath.currentAngle(history[0]));

                // The target is an azimuth between -10 and 10 and a pitch between -30 and -12,
                // both exclusive, as computed by AngleMath.currentAngle.
                if (AngleMath.currentAngle(history[0]) > -10 && AngleMath.currentAngle(history[0]) < 10
                        && AngleMath.currentAngle(history[1]) > -30 && AngleMath.currentAngle(history[1]) < -12) {

                    // Each sample on target adds one, and each sample off target takes one away,
                    // never below 0. The finish block runs when an increment lands exactly on 100.
                    if (count <= 100) {
                        count++;
                        heliCounter.setText(String.format("%1$s%2$s", count, "/100"));
                        heliCounter.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.color_green_500));
                        if (count == 100) {
                            // The quest dialog is closed before the next activity starts. The
                            // dismiss listener then clears active, so sensor events stop
                            // redrawing.
                            adsHelper.dialog.dismiss();

                            appState.speaker.stopSpeaking();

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

            @Override
            public void onSensorChanged(SensorEvent event) {

                switch(event.sensor.getType()) {

                    case Sensor.TYPE_ACCELEROMETER:
                        // Copies the values, because Android may reuse the event's array for later
                        // events.
                        accelValues = event.values.clone();
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        magValues = event.values.clone();
                        break;
                    // Other sensor types return early and never trigger a redraw.
                    default:
                        return;

                }

                // Drawing waits for both readings and for the quest to be running (next on step 5,
                // or skip).
                if (active && accelValues != null && magValues != null) {
                    updateCompass();
                }

            }

        }

        private class PokemonQuest {

            View dialogView;
            MediaPlayer music = new MediaPlayer();

            boolean longPressed;
            boolean cancelled;
            boolean answered;

            activity_pokemon.PokemonEncounter encounter;

            /**
             * The flag defaults to true until a dismiss records that the dialog has been seen.
             */
            private boolean isVirgin() {
                return prefs.getBoolean("q_poke_virgin", true);
            }

            private void setupMusic() {

                final View muteView = dialogView.findViewById(R.id.q_pokemon_mute);

                music = MediaPlayer.create(appContext, R.raw.pokemon_battle);

                // The first showing plays pokemon_battle, and later showings play
                // pokemon_battle_free.
                if (isVirgin()) {
                    music = MediaPlayer.create(appContext, R.raw.pokemon_battle);
                } else {
                    music = MediaPlayer.create(appContext, R.raw.pokemon_battle_free);
                }

                music.setVolume(0.75f, 0.75f);

                // The icon shows the action a tap performs: sound_on while muted, sound_off while
                // playing. Music only starts when the stored mute flag is false.
                if (prefs.getBoolean("q_pokemon_mute", false)) {
                    feedbackHelper.setIconResource(muteView, R.drawable.ic_action_sound_on9);
                } else {
                    feedbackHelper.setIconResource(muteView, R.drawable.ic_action_sound_off9);
                    music.start();
                }

                muteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The mute choice persists in prefs, so it carries over to the next time
                        // the dialog is shown.
                        if (prefs.getBoolean("q_pokemon_mute", false)) {
                            feedbackHelper.swapIconResource(muteView, R.drawable.ic_action_sound_off);
                            prefs.edit().putBoolean("q_pokemon_mute", false).apply();
                            music.start();
                        } else {
                            feedbackHelper.swapIconResource(muteView, R.drawable.ic_action_sound_on);
                            prefs.edit().putBoolean("q_pokemon_mute", true).apply();
                            music.pause();
                        }
                    }
                });

                muteView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(appContext, "Music of the Pokémon was used only for parody.", Toast.LENGTH_SHORT).show();

                        SharedPreferences.Editor editor = prefs.edit();
                        // longPressed must be set before dismiss. The dismiss listener reads it
                        // and then keeps q_poke_virgin at true instead of clearing it.
                        longPressed = true;
                        editor.putBoolean("q_poke_virgin", true).apply();

                        dialog.dismiss();

                        return true;

                    }
                });

            }

            private void showPokemonDialog() {
                builder = new AlertDialog.Builder(MainActivity.this);
                dialogView = getLayoutInflater().inflate(R.layout.dialog_pokemon,
                        new LinearLayout(MainActivity.this), false);

                builder.setView(dialogView)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                // Any dismiss other than a long press on mute marks the dialog as
                                // seen. longPressed is always false again afterwards.
                                if (!longPressed) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    longPressed = false;
                                    editor.putBoolean("q_poke_virgin", false).apply();
                                } else {
                                    longPressed = false;
                                }

                                if (music.isPlaying())
                                    music.pause();

                                // Every dismiss hides the ad views and stores show_ad as false,
                                // whichever button closed the dialog.
                                getViewById(R.id.adView).setVisibility(View.GONE);
                                getViewById(R.id.adClose).setVisibility(View.GONE);

                                prefs.edit().putBoolean("show_ad", false).apply();

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // On cancel, Android runs this listener before the dismiss
                                // listener. So adView still has its visibility from before the
                                // dismiss listener hides it.
                                if (cancelled) {
                                    if (!answered) {
                                        Toast.makeText(appContext, String.format("야생 %s은(는) 도망쳤다!", encounter.number), Toast.LENGTH_SHORT).show();
                                    }
                                    cancelled = false;
                                } else if (!(getViewById(R.id.adView).getVisibility() == View.VISIBLE)) {
                                    // When adView is hidden, the message depends on adFree. With
                                    // adFree set, user_title 1 is also stored.
                                    if (!adFree) {
                                        Toast.makeText(appContext, getString(R.string.quest_pokemon_cancel_0), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(appContext, getString(R.string.quest_pokemon_cancel_1), Toast.LENGTH_LONG).show();
                                        prefs.edit().putInt("user_title", 1).apply();
                                        updateTitle();
                                    }
                                } else {
                                    Toast.makeText(appContext, getString(R.string.quest_pokemon_cancel), Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                // The dialog must be shown before setupMusic, which looks up views inside
                // dialogView.
                dialog = builder.show();

                setupMusic();

                final Button choice1 = (Button) dialogView.findViewById(R.id.quest_pokemon_choice_1);
                final Button choice2 = (Button) dialogView.findViewById(R.id.quest_pokemon_choice_2);
                final Button choice3 = (Button) dialogView.findViewById(R.id.quest_pokemon_choice_3);
                final Button choice4 = (Button) dialogView.findViewById(R.id.quest_pokemon_choice_4);

                final View devView = dialogView.findViewById(R.id.quest_pokemon_img_dev);

                choice1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each choice starts its action first and then dismisses the dialog. The
                        // dismiss listener therefore always runs after the choice.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorderen.translator.jinh"));
                        startActivity(intent);

                        Toast.makeText(appContext, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show();

                        dialog.dismiss();

                    }
                });

                choice2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_full));
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_promotion) + "\n\n( goo.gl/JaJglR )");
                        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name_full));
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, getString(R.string.s_etc_share)));

                        Toast.makeText(appContext, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show();

                        dialog.dismiss();

                    }
                });

                choice3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startActivity(new Intent(appContext, activity_inapp.class));

                        Toast.makeText(appContext, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show();

                        dialog.dismiss();

                    }
                });

                choice4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (UnityAds.canShow()) {
                            Pinkamena.DianePieNull();
                        } else {
                            showFullScreenAd();
                        }
                        // adFree is static, so it stays set for every MainActivity instance in
                        // this process.
                        adFree = true;

                        Toast.makeText(appContext, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show();

                        dialog.dismiss();

                    }
                });

                devView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first so the dismiss listener pauses the music before
                        // activity_pokemon starts.
                        dialog.dismiss();
                        startActivity(new Intent(MainActivity.this, activity_pokemon.class));
                    }
                });

            }

        }

    }

}
