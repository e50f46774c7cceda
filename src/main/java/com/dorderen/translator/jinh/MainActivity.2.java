package com.dorderen.translator.jinh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The main translator screen. It wires the input field, Morse keyboards, language spinner, output
 * actions, sounds and ads, and receives ad callbacks as the IUnityAdsListener.
 */
public class MainActivity extends AppCompatActivity implements IUnityAdsListener {

    /** IDs for test devices. */
    static final String[] testDeviceIds = {
            "A814A9A70970526A8E839C92062D5477",
            "DUMMY #1",
            "DUMMY #2",
            "DUMMY #3",
    };

    //--------------------------------------------------------------------------------
    //Elements that are loaded in onCreate function.
    //--------------------------------------------------------------------------------
    Context appContext;                     //context of application
    SharedPreferences prefs;
    MainNavigator appState;
    Controllers controllers;
    FavoritesController morseController;

    //--------------------------------------------------------------------------------
    //Variables for handling the behavior of MainActivity.
    //--------------------------------------------------------------------------------
    static boolean typeMode;                    //T: type.               , F: analyze.
    static boolean outputRepeat = true;         //T: repeat output.
    static boolean alternateModeFlag;
    static String language;                     //current output text option.

    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    //--------------------------------------------------------------------------------
    //Temporary variables for handling the behavior of MainActivity.
    //--------------------------------------------------------------------------------
    String inputText = "";                      //User's input text.
    String outputText = "";                     //Translation output.
    String errorMessage = null;
    int animationTime;                          //animation time
    SoundPool soundPool;
    int[][] beepSoundIds;
    DrawerSetup outputHolder = new DrawerSetup();
    AnalyzeState adsHelper = new AnalyzeState();
    Runnable analyzeRunnable;
    Runnable clearRunnable;
    FeedbackHelper feedbackHelper = new FeedbackHelper();

    Handler handler = new Handler(); //Handler for delayed tasks.

    View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    controllers.keyPress.onKeyDown2();
                    break;
                case MotionEvent.ACTION_UP:
                    controllers.keyPress.onKeyUp2();
                    break;
            }
            return false;
        }
    };

    /**
     * Sets up the screen. The theme and locale must come before the layout is inflated, and the
     * saved keyboard mode is restored before the listeners are attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that every view inflated afterwards uses it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        //--------------------------------------------------------------------------------
        //Set Up Elements. (Initialize)
        //--------------------------------------------------------------------------------
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        appContext = getApplicationContext();
        controllers = new Controllers();
        appState = new MainNavigator();
        morseController = new FavoritesController();

        //Apply the saved locale.
        String currentLanguageString = prefs.getString("s_locale_g", Locale.getDefault().getLanguage());
        Locale currentLocale;
        // A saved value of the form "xx_YY" becomes language plus country, so "en_US" gives
        // Locale("en", "US"). Any other value, such as "en" or a string with two or more
        // underscores, is used whole as the language.
        if (currentLanguageString.split("_").length == 2) {
            currentLocale = new Locale(prefs.getString("s_locale_g", Locale.getDefault().getLanguage()).split("_")[0],
                    prefs.getString("s_locale_g", Locale.getDefault().getLanguage()).split("_")[1]);
        } else {
            currentLocale = new Locale(prefs.getString("s_locale_g", Locale.getDefault().getLanguage()));
        }
        Configuration configuration = new Configuration();
        configuration.locale = currentLocale;
        // This runs before setContentView so the layout and its strings are loaded for the saved
        // locale rather than the device default.
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

        //Set content
        setContentView(R.layout.activity_main);

        //Initialize variables.
        findViewById2(R.id.output_card).setVisibility(View.INVISIBLE);
        findViewById2(R.id.output_progress_wrap).setVisibility(View.GONE);
        findViewById2(R.id.output_other_wrap).setVisibility(View.GONE);
        animationTime = getResources().getInteger(R.integer.animation_time);
        // typeMode is static, so the saved mode is shared with all code reading it. It defaults to
        // type mode.
        typeMode = prefs.getBoolean("type", true);

        findViewById2(R.id.analyze_options).setVisibility(View.GONE);
        findViewById2(R.id.keyboard).setVisibility(View.GONE);
        findViewById2(R.id.keyboard_2).setVisibility(View.GONE);

        //Ads.
        updateAdVisibility();
        bannerAd = (AdView) findViewById2(R.id.adView);

        // Only the first two entries of testDeviceIds are registered; the rest are unused here.
        adRequest = new AdRequest.Builder()
                .addTestDevice(testDeviceIds[0])
                .addTestDevice(testDeviceIds[1])
                .build();

        bannerAd.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("DeletedByAllInOne");
        interstitialAd.loadAd(adRequest);

        UnityAds.init(MainActivity.this, "YOUR_UNITY_GAME_ID", MainActivity.this);

        findViewById2(R.id.adClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is saved before the dialog is dismissed.
                prefs.edit().putBoolean("q_poke_isMainActivity", true).apply();
                adsHelper.playbackTask.dismiss();
            }
        });

        setSupportActionBar((Toolbar) findViewById2(R.id.actionbar)); //set ActionBar

        outputHolder.setUpDrawer();//initialize animation related to slide menu.
        morseController.loadFavorites();//load favorites.

        //initializing keyboard to the saved mode.
        if (typeMode) switchToTypeMode();
        else switchToAnalyzeMode();

        ((TextView) findViewById2(R.id.input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false lets the input method still run its default handling for the
                // action after the analysis starts.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    startAnalysis();
                }
                return false;
            }
        });

        //Location 1) How EditText will be handled.
        ((EditText) findViewById2(R.id.input)).addTextChangedListener(new TextWatcher() {
            // The cancel icon is shown on every edit. afterTextChanged puts back the mode icon
            // once the field is empty again.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                ((ImageView) findViewById2(R.id.input_bt))
                        .setImageResource(R.drawable.ic_cancel_grey600_48dp);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field only resets the icon. inputText is not updated and no analysis
                // starts.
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
                    // Speech is stopped first so an earlier output is not read aloud while the new
                    // translation is shown.
                    appState.speaker.stopSpeaking();//stop speaking when input is changed.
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
                // shakes key_one as a hint and cancels pending analyze and clear tasks.
                if (!typeMode) {
                    hideKeyboard();
                    findViewById2(R.id.key_one).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
                    removeCallbacksAll(handler, analyzeRunnable, clearRunnable);
                }
            }
        });

        //Hide keyboard on long click in analyze mode.
        findViewById2(R.id.input).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!typeMode) hideKeyboard();
                return false;
            }
        });

        //Location 0) Clear input text or switch mode: input_bt.
        findViewById2(R.id.input_bt).setOnClickListener(new View.OnClickListener() {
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
        findViewById2(R.id.input_bt).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase("")) {
                    feedbackHelper.showToastAt(findViewById2(R.id.input_bt), R.string.bt_del);
                } else {
                    if (typeMode) feedbackHelper.showToastAt(findViewById2(R.id.input_bt), R.string.bt_t);
                    else feedbackHelper.showToastAt(findViewById2(R.id.input_bt), R.string.bt_a);
                }
                // Returning true consumes the long press, so the click action does not also run on
                // release.
                return true;
            }
        });

        //Location 1-case1) STT: input_voice.
        findViewById2(R.id.keyboard_voice).setVisibility(View.GONE);
        findViewById2(R.id.input_voice_bg).setAlpha(0f);
        findViewById2(R.id.input_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In type mode the button starts or stops speech recognition, or shows a toast
                // when no recognizer is available. In analyze mode it toggles audio recording
                // instead.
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
                feedbackHelper.showToastAt(findViewById2(R.id.input_voice), R.string.bt_voice);
                return true;
            }
        });
        //Location 1-case2) Stop Sound Recognition: key_voice
        findViewById2(R.id.key_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controllers.speechInput.stopRecognition();
            }
        });


        //For Sharing.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())
                && getIntent().getType().equals("text/plain")) {
            switchToTypeMode();
            hideKeyboard();
            ((EditText) findViewById2(R.id.input)).setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }

        //**************************************************
        //Spinner parts to change language and process input.
        //**************************************************
        language = prefs.getString("lang", "en");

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
        // the app locale. Spinner positions index this list, so languages_2 must be built after
        // sorting and in the same order.
        Collections.sort(languages, new Comparator<String[]>() {
            @Override
            public int compare(String[] s, String[] t1) {
                return s[1].compareTo(t1[1]) < 0 ? -1 : 1;
            }
        });
        // "nm" is added after sorting so it always stays the last entry, whatever the locale.
        languages.add(new String[]{"nm", getString(R.string.a_no)});
        final ArrayList<String> languages_2 = new ArrayList<>();
        for (int i = 0; i < languages.size(); i++) {
            languages_2.add(i, languages.get(i)[1]);
        }

        Spinner lang_box = (Spinner) findViewById2(R.id.lang_option);
        lang_box.setAdapter(new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, languages_2));

        // If the saved code is in none of the entries, no selection is set and the spinner keeps
        // its default position.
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
                prefs.edit().putString("lang", language).apply();
                // Changing the language re-translates only when there is input. An empty field is
                // left as it is.
                if (!((EditText) findViewById2(R.id.input)).getText().toString().equalsIgnoreCase(""))
                    startAnalysis();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //Location 3-case1) Hide the other output and show the stored text.
        findViewById2(R.id.output_other_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending analyze and clear tasks are cancelled first. Otherwise a delayed task
                // could overwrite the restored text.
                removeCallbacksAll(handler, analyzeRunnable, clearRunnable);
                appState.otherOutputAnimator.setOtherOutputVisible(false);
                // errorMessage starts as null, so the output can be set to null if nothing was
                // stored before.
                outputText = errorMessage;
                ((TextView) findViewById2(R.id.output)).setText(outputText);
                ((TextView) findViewById2(R.id.output)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_white_100));
                ((CardView) findViewById2(R.id.output_card)).setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.color_main2));
            }
        });

        //Location 2-case1) Output: speak (tap).
        findViewById2(R.id.button_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // alternateModeFlag selects Morse playback instead of speaking the output text.
                if (alternateModeFlag) {
                    appState.speaker.playMorse(0);
                } else {
                    appState.speaker.speakOutput();
                }
                controllers.sosFlash.showSurvivalHint();
            }
        });
        //Location 2-case2) Output: long clicked speak settings.
        findViewById2(R.id.button_speak).setOnLongClickListener(speakLongClickListener);
        //Location 2-case3) Output: repeat toggle.
        outputRepeat = prefs.getBoolean("output_play_repeat", false);
        if (outputRepeat) {
            ((ImageView) findViewById2(R.id.output_play_repeat)).setImageResource(R.drawable.ic_output_repeat_on);
        } else {
            ((ImageView) findViewById2(R.id.output_play_repeat)).setImageResource(R.drawable.ic_output_repeat_off);
        }
        // Each tap flips the flag, the icon and the stored preference together so the three stay
        // in step.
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
                feedbackHelper.showToastAt(findViewById2(R.id.output_play_repeat),
                        R.string.output_play_repeat);
                return false;
            }
        });
        //Location 2-case4) Output: Copy output text.
        findViewById2(R.id.button_copy).setOnClickListener(copyClickListener);
        findViewById2(R.id.button_copy).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                feedbackHelper.showToastAt(findViewById2(R.id.button_copy),
                        R.string.bt_copy);
                return true;
            }
        });
        //Location 2-case5) Output: Share output text.
        findViewById2(R.id.button_more).setOnClickListener(moreClickListener);



        // SoundPool.Builder needs API 21 (Lollipop). Older devices use the constructor with the
        // same limit of 5 streams on the music stream.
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
        // Each row pairs a label string resource with the sound ID returned by load. Loading is
        // asynchronous, so a sound may not play until it has finished loading.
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
        // A tap on the delete key inserts a word gap, and a long press clears all input. key_del_2
        // on the second keyboard behaves the same way.
        findViewById2(R.id.key_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controllers.keyPress.insertWordGap();
            }
        });
        findViewById2(R.id.key_del).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                controllers.keyPress.clearInput();
                return true;
            }
        });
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
                controllers.keyPress.insertWordGap();
            }
        });
        findViewById2(R.id.key_del_2).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                controllers.keyPress.clearInput();
                return true;
            }
        });

        // The button is hidden. If shown, a tap wipes every stored preference before starting the
        // other activity.
        findViewById2(R.id.bt_for_dev).setVisibility(View.GONE);
        findViewById2(R.id.bt_for_dev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().clear().apply();
                startActivity(new Intent(MainActivity.this, activity_pokemon.class));
            }
        });

        // getDefaultSensor returns null when the device lacks that sensor, so accelSensor and
        // magSensor may be null.
        adsHelper.sensorListener.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        adsHelper.sensorListener.accelSensor = adsHelper.sensorListener.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        adsHelper.sensorListener.magSensor = adsHelper.sensorListener.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

}
