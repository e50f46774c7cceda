package com.dorderen.translator.jinh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.unity3d.ads.android.IUnityAdsListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements IUnityAdsListener {

    static String language;
    static boolean initialized = true;
    static boolean alternateModeFlag;
    static boolean typeMode;
    static boolean drawerOpen;
    static boolean adFree;

    MainNavigator appState;
    Controllers controllers;
    FeedbackHelper feedbackHelper = new FeedbackHelper();
    AnalyzeState adsHelper = new AnalyzeState();

    SharedPreferences prefs;

    View headerView;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    NavigationView navigationView;

    String outputText = "";
    String errorMessage = null;

    private class DrawerSetup {
        private void setUpDrawer() {
            drawerLayout = (DrawerLayout) findView(R.id.drawer_layout);
            drawerToggle = new ActionBarDrawerToggle(MainActivity.this, drawerLayout, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // The keyboard is hidden when the drawer opens, so it does not cover the
                    // drawer.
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

            // Window.setStatusBarColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.color_trans));
            }

            navigationView = (NavigationView) findView(R.id.drawer_left);
            navigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.nav_a:
                                    menuItem.setChecked(true);
                                    // The mode switches only when it differs from the current one,
                                    // and the input is cleared first.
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

                                case R.id.s_etc_share:
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_full));
                                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_promotion) + "\n\n( goo.gl/JaJglR )");
                                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name_full));
                                    intent.setType("text/plain");
                                    MainActivity.this.startActivity(Intent.createChooser(intent, getString(R.string.s_etc_share)));
                                    break;

                                case R.id.s_etc_rate:
                                    intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorderen.translator.jinh"));
                                    MainActivity.this.startActivity(intent);
                                    break;

                                case R.id.settings:
                                    startActivity(new Intent(MainActivity.this, activity_settings.class));
                                    break;

                            }
                            // The drawer closes after any item. Returning true marks the selection
                            // as handled.
                            drawerLayout.closeDrawers();
                            return true;
                        }
                    });

            headerView = navigationView.inflateHeaderView(R.layout.drawer_header);
            updateTitle();

            if (MainActivity.adFree) {
                ((ImageView) headerView.findViewById(R.id.achieve_donate)).setImageResource(R.drawable.achievement_donate);
            }
            headerView.findViewById(R.id.achieve_donate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.prefs.edit().putBoolean("q_poke_isMainActivity", true).apply();
                    adsHelper.playbackTask.start();
                }
            });
            headerView.findViewById(R.id.achieve_donate).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    feedbackHelper.showToastAt(headerView.findViewById(R.id.achieve_donate), R.string.s_etc_donation);

                    return true;
                }
            });

            if (MainActivity.this.prefs.getBoolean("achieve_s", false)) {
                ((ImageView) headerView.findViewById(R.id.achieve_s)).setImageResource(R.drawable.achievement_s);
            }
            headerView.findViewById(R.id.achieve_s).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click does nothing until the achieve_s preference is set. Speech is
                    // stopped before the other activity opens.
                    if (MainActivity.this.prefs.getBoolean("achieve_s", false)) {
                        appState.speaker.stopSpeaking();
                        startActivity(new Intent(MainActivity.this, activity_survival.class));
                    }

                }
            });
            headerView.findViewById(R.id.achieve_s).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    feedbackHelper.showHintAt(headerView.findViewById(R.id.achieve_s), "SOS + Flash + Repeat, Play");

                    return true;
                }
            });
        }
    }

    private class AnalyzeTask extends AsyncTask<Void, Void, Void> {
        String input;

        AnalyzeTask() {
            super();

            // The input is read when the task is created, so doInBackground never touches views.
            // Edits made afterwards do not affect this run.
            this.input = ((EditText) findView(R.id.input)).getText().toString();
        }

        @Override
        protected void onPreExecute() {
            ((TextView) findView(R.id.output)).setText(String.format("%s...", outputText));
        }

        protected Void doInBackground(Void... params) {
            AngleMath.TranslateOptions translateOptions = new AngleMath.TranslateOptions();
            translateOptions.assembleKorean = MainActivity.this.prefs.getBoolean("s_a_assemble_kr", true);
            translateOptions.hiraganaJapanese = MainActivity.this.prefs.getBoolean("s_a_hira_jp", true);
            // The smart setting wins whatever the upper setting holds. Because both default to
            // true, lower case is used only when both are stored as false.
            if (MainActivity.this.prefs.getBoolean("s_a_capital_en", true)) {
                translateOptions.englishCase = "smart";
            } else if (MainActivity.this.prefs.getBoolean("s_a_capital_en_upper", true)) {
                translateOptions.englishCase = "upper";
            } else {
                translateOptions.englishCase = "lower";
            }

            String dit = prefs.getString("dit", "·");
            String dah = prefs.getString("dah", "–");
            // One and two ideographic spaces are passed here, where the fallback decode passes one
            // and two ASCII spaces.
            outputText = MorseCodec.decode(input, dit, dah, language, translateOptions, "　", "　　");
            // Share of dots, dashes and whitespace in the result
            Matcher matcher = Pattern.compile("·|–|\\s").matcher(outputText);
            int matchCount = 0;
            // find(int) resets the matcher and searches from that index, and each step resumes at
            // the previous end. Every alternative matches exactly one character, so the loop
            // always advances; a pattern that could match empty text would never end here.
            for (int foundIndex = 0; matcher.find(foundIndex); ) {
                matchCount++;
                foundIndex = matcher.end();
            }
            // The length check prevents division by zero on empty output. Integer percent: 9
            // matches in 10 characters gives 90, which passes; 85 in 100 gives exactly 85 and does
            // not. When most of the result is still dots, dashes or blanks, a second decode with
            // ASCII spaces is kept in errorMessage.
            if (outputText.length() > 0 && matchCount * 100 / outputText.length() > 85) {
                errorMessage = MorseCodec.decode(input, dit, dah, language, translateOptions, " ", "  ");
            } else {
                errorMessage = null;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ((TextView) findView(R.id.output)).setTextColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_white_100));
            ((CardView) findView(R.id.output_card)).setCardBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_main2));
            ((TextView) findView(R.id.output)).setText(outputText);
            // False marks the shown output as an analysis result. SensorListener sets it to true
            // after a successful encode.
            alternateModeFlag = false;
            findView(R.id.output_play_repeat).setVisibility(View.INVISIBLE);
            findView(R.id.button_copy).setVisibility(View.VISIBLE);
            appState.otherOutputAnimator.toggle(true);
        }
    }

    private class SensorListener extends AsyncTask<Void, Void, Void> {
        String input;

        SensorListener() {
            // The input is captured at construction, for the same reason as in AnalyzeTask.
            this.input = ((EditText) findView(R.id.input)).getText().toString();
        }

        @Override
        protected void onPreExecute() {
            ((TextView) findView(R.id.output)).setText(String.format("%s...", outputText));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String dit = prefs.getString("dit", "·");
            String dah = prefs.getString("dah", "–");
            // Input that is mostly Morse symbols is rejected for this direction
            Matcher matcher = Pattern.compile(String.format("·|\\.|%s|–|\\-|%s|\\s", AngleMath.escapeSymbol(dit), AngleMath.escapeSymbol(dah))).matcher(input);
            int matchCount = 0;
            // The count is incremented in the update clause, after each successful find, so it
            // equals the number of matches.
            for (int foundIndex = 0; matcher.find(foundIndex); matchCount++) {
                foundIndex = matcher.end();
            }
            // Input of five characters or fewer is never rejected. Input made only of whitespace
            // is also never rejected, because the second test needs at least one dot or dash
            // symbol.
            if (input.length() > 5 && matchCount * 100 / input.length() > 85 && input.matches(String.format(".*[\\.·%s–\\-%s].*", AngleMath.escapeSymbol(dit), AngleMath.escapeSymbol(dah)))) {
                // A null outputText tells onPostExecute that the input looks like Morse already,
                // and starts the countdown towards analyze mode.
                outputText = null;
            } else {
                outputText = MorseCodec.encode(input, dit, dah);
            }

            AngleMath.TranslateOptions translateOptions = new AngleMath.TranslateOptions();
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
            // errorMessage.
            if (input.length() > 0 && AngleMath.similarityPercent(input, AngleMath.SCRIPT_LATIN) > 85 && input.matches(".*[A-z].*")) {
                errorMessage = MorseCodec.decode(input, dit, dah, "en", translateOptions, " ", "  ");
            } else if (input.length() > 0 && AngleMath.similarityPercent(input, AngleMath.SCRIPT_ASIAN) > 85 && input.matches(".*[가-힣].*")) {
                errorMessage = MorseCodec.decode(input, dit, dah, "kr", translateOptions, " ", "  ");
            } else if (input.length() > 0 && AngleMath.similarityPercent(input, AngleMath.SCRIPT_ASIAN) > 85 && input.matches(".*([\u3040-\u309F]|[\u30A0-\u30FF]|[\u31F0-\u31FF]).*")) {
                errorMessage = MorseCodec.decode(input, dit, dah, "jp", translateOptions, " ", "  ");
            } else {
                errorMessage = null;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (outputText == null) {
                // onPostExecute runs on the UI thread, so this Handler posts the countdown back to
                // that thread.
                final Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    // The countdown runs from 0 to 100 in steps of 25 ms, which is 101 ticks or
                    // about 2.5 s before the switch to analyze mode happens on its own.
                    int position = 0;

                    @Override
                    public void run() {
                        Log.d("morse_output_progress", String.valueOf(position));

                        ((ProgressBar) findView(R.id.output_progress)).setProgress(position);
                        // Progress is set before this check, so the bar shows full at the moment
                        // the mode switches.
                        if (position == 100) {
                            findView(R.id.output_progress_wrap).setVisibility(View.GONE);

                            switchToAnalyzeMode();
                            startAnalysis();
                        } else {
                            position = (position + 1);
                            handler.postDelayed(this, 25);
                        }
                    }
                };
                ((TextView) findView(R.id.output)).setTextColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_red_700));
                ((CardView) findView(R.id.output_card)).setCardBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_amber_500));
                outputText = getString(R.string.output_error__translate_to_morse);
                // The runnable is posted only if the panel is not already showing. A repeated
                // rejection therefore lets the running countdown continue and does not start a
                // second, faster one.
                if (findView(R.id.output_progress_wrap).getVisibility() != View.VISIBLE) {
                    handler.post(runnable);
                }
                findView(R.id.output_progress_wrap).setVisibility(View.VISIBLE);
                findView(R.id.button_copy).setVisibility(View.GONE);
                MainActivity.this.hideKeyboard();

                // The cancel button animates scaleY to 0. Without this reset the panel would
                // reappear collapsed the next time it is shown.
                findView(R.id.output_progress_wrap).setTranslationY(0);
                findView(R.id.output_progress_wrap).setScaleY(1);
                findView(R.id.output_progress_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing the callback stops the countdown, so it cannot switch modes
                        // after the user has dismissed the panel.
                        handler.removeCallbacks(runnable);
                        findView(R.id.output_progress_wrap).animate().scaleY(0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                findView(R.id.output_progress_wrap).setVisibility(View.GONE);
                            }
                        });
                    }
                });
                findView(R.id.output_progress_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops the pending countdown before switching, so analysis starts only
                        // once.
                        handler.removeCallbacks(runnable);
                        findView(R.id.output_progress_wrap).setVisibility(View.GONE);

                        switchToAnalyzeMode();
                        startAnalysis();
                    }
                });
            } else {
                ((TextView) findView(R.id.output)).setTextColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_white_100));
                ((CardView) findView(R.id.output_card)).setCardBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.color_main));
                findView(R.id.button_copy).setVisibility(View.VISIBLE);
                findView(R.id.output_progress_wrap).setVisibility(View.GONE);
                alternateModeFlag = true;
            }
            ((TextView) findView(R.id.output)).setText(outputText);
            findView(R.id.output_play_repeat).setVisibility(View.VISIBLE);
            appState.otherOutputAnimator.toggle(true);
        }
    }
}
