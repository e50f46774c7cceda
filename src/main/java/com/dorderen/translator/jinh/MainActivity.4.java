/*
 * Runs an optional quest dialog that offers four ways to support the app, plays looping-style
 * battle music with a remembered mute toggle, and hides the banner ad once the dialog closes.
 * showPokemonDialog inflates and shows the dialog, then calls setupMusic, which needs both
 * dialogView and the activity's dialog field to be assigned already. The flags longPressed,
 * cancelled and answered are shared between the button handlers and the dialog's cancel and
 * dismiss listeners. Preferences q_poke_virgin, q_pokemon_mute, show_ad and user_title carry state
 * across launches.
 */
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

    private class Quests {

        private class PokemonQuest {

            View dialogView;
            /**
             * Starts as an empty player so that the dismiss listener's isPlaying() check has an
             * object even before setupMusic assigns a track.
             */
            MediaPlayer music = new MediaPlayer();

            /**
             * Set by the mute button's long click just before it dismisses the dialog, so that
             * onDismiss keeps q_poke_virgin at true instead of clearing it.
             */
            boolean longPressed;
            boolean cancelled;
            boolean answered;

            /**
             * Only its number is read here, to fill the runaway toast shown on cancel.
             */
            activity_pokemon.PokemonEncounter encounter;

            /**
             * Reads q_poke_virgin, defaulting to true, so a user who has never closed the dialog
             * counts as first-time.
             */
            private boolean isVirgin() {
                return prefs.getBoolean("q_poke_virgin", true);
            }

            private void setupMusic() {

                final View muteView = dialogView.findViewById(R.id.q_pokemon_mute);

                // The track chosen below replaces this player, so the one that actually plays
                // depends only on the first-time flag.
                music = MediaPlayer.create(appContext, R.raw.pokemon_battle);

                // The pokemon_battle track plays while q_poke_virgin is true, and
                // pokemon_battle_free plays after onDismiss has set it to false.
                if (isVirgin()) {
                    music = MediaPlayer.create(appContext, R.raw.pokemon_battle);
                } else {
                    music = MediaPlayer.create(appContext, R.raw.pokemon_battle_free);
                }

                music.setVolume(0.75f, 0.75f);

                // The icon shows the action a tap would take. When muted it shows sound-on and
                // playback is not started, and when unmuted it shows sound-off and music starts at
                // once.
                if (prefs.getBoolean("q_pokemon_mute", false)) {
                    feedbackHelper.setIconResource(muteView, R.drawable.ic_action_sound_on9);
                } else {
                    feedbackHelper.setIconResource(muteView, R.drawable.ic_action_sound_off9);
                    music.start();
                }

                muteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips q_pokemon_mute and either resumes or pauses the same
                        // player, so playback continues from where it stopped.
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

                        // Writing true and setting longPressed before dismiss() means the dismiss
                        // listener takes its else branch, and the next opening picks
                        // pokemon_battle again.
                        SharedPreferences.Editor editor = prefs.edit();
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

                                // A normal close marks the user as no longer first-time. Only the
                                // long-press path skips this and resets the flag for the next
                                // dialog.
                                if (!longPressed) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    longPressed = false;
                                    editor.putBoolean("q_poke_virgin", false).apply();
                                } else {
                                    longPressed = false;
                                }

                                if (music.isPlaying())
                                    music.pause();

                                // Closing the dialog in any way hides the banner and its close
                                // button, and show_ad=false records that choice in preferences.
                                getViewById(R.id.adView).setVisibility(View.GONE);
                                getViewById(R.id.adClose).setVisibility(View.GONE);

                                prefs.edit().putBoolean("show_ad", false).apply();

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // If cancelled is true, the runaway toast shows unless answered is
                                // also true, and cancelled is then reset. Otherwise the message
                                // depends on the banner still being visible and on adFree.
                                if (cancelled) {
                                    if (!answered) {
                                        Toast.makeText(appContext, String.format("야생 %s은(는) 도망쳤다!", encounter.number), Toast.LENGTH_SHORT).show();
                                    }
                                    cancelled = false;
                                } else if (!(getViewById(R.id.adView).getVisibility() == View.VISIBLE)) {
                                    if (!adFree) {
                                        Toast.makeText(appContext, getString(R.string.quest_pokemon_cancel_0), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(appContext, getString(R.string.quest_pokemon_cancel_1), Toast.LENGTH_LONG).show();
                                        // When adFree is true, a cancel sets user_title to 1 and
                                        // updateTitle() refreshes the display.
                                        prefs.edit().putInt("user_title", 1).apply();
                                        updateTitle();
                                    }
                                } else {
                                    Toast.makeText(appContext, getString(R.string.quest_pokemon_cancel), Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                // The shown dialog is kept in the activity's field, because every choice button
                // and the mute long-press call dismiss() on it.
                dialog = builder.show();

                // Called after show() so the music starts only once the dialog is on screen and
                // the dialog field is set.
                setupMusic();

                final Button choice1 = (Button) dialogView.findViewById(R.id.quest_pokemon_choice_1);
                final Button choice2 = (Button) dialogView.findViewById(R.id.quest_pokemon_choice_2);
                final Button choice3 = (Button) dialogView.findViewById(R.id.quest_pokemon_choice_3);
                final Button choice4 = (Button) dialogView.findViewById(R.id.quest_pokemon_choice_4);

                final View devView = dialogView.findViewById(R.id.quest_pokemon_img_dev);

                // Each of the four choices launches its action, shows the same effect toast, and
                // dismisses the dialog, which also triggers the ad-hiding logic in onDismiss.
                choice1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // This opens the app's store listing through the system's ACTION_VIEW
                        // handling.
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorderen.translator.jinh"));
                        startActivity(intent);

                        Toast.makeText(appContext, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show();

                        dialog.dismiss();

                    }
                });

                choice2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // This sends the plain-text promotion through a share chooser, with the
                        // app's full name as subject and title.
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

                        // This opens the in-app purchase screen.
                        startActivity(new Intent(appContext, activity_inapp.class));

                        Toast.makeText(appContext, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show();

                        dialog.dismiss();

                    }
                });

                choice4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // When UnityAds.canShow() is true it calls Pinkamena.DianePieNull();
                        // otherwise it falls back to showFullScreenAd().
                        if (UnityAds.canShow()) {
                            Pinkamena.DianePieNull();
                        } else {
                            showFullScreenAd();
                        }
                        // adFree is set before dismiss(). Later cancels of the dialog then take
                        // the adFree branch and grant the title.
                        adFree = true;

                        Toast.makeText(appContext, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show();

                        dialog.dismiss();

                    }
                });

                // The hidden image closes the dialog and then opens activity_pokemon.
                devView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        startActivity(new Intent(MainActivity.this, activity_pokemon.class));
                    }
                });

            }

        }

    }

}
