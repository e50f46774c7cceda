package com.dorderen.translator.jinh;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.unity3d.ads.android.IUnityAdsListener;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements IUnityAdsListener {
    MainNavigator appState;
    Controllers controllers;
    AnalyzeState adsHelper = new AnalyzeState();
    static String language;
    SharedPreferences prefs;
    Context appContext;

    /**
     * These flags are static, so they are shared by every instance of this activity.
     */
    static boolean typeMode, survivalHintEnabled = true, isQuestActive;
    /**
     * The Morse time unit in milliseconds. Key timing uses multiples of it: 3 for a dah, 9 for a
     * letter gap and 21 more for a word gap.
     */
    static int beepDuration;

    Runnable fadeRunnable, analyzeRunnable, clearRunnable;
    boolean active;
    String outputText = "";
    Handler handler = new Handler();

    private class Controllers {
        /**
         * The key handlers below also pass 0 to 3 as literals, so these values must not be
         * renumbered.
         */
        final int ditCode = 0, dahCode = 1, letterGapCode = 2, wordGapCode = 3, backspaceCode = 4;

        SpeechInput speechInput = new SpeechInput();
        AudioLevelMonitor audioMeter = new AudioLevelMonitor();
        KeyPressHandler keyPress = new KeyPressHandler();
        SosFlashHint sosFlash = new SosFlashHint();

        /**
         * Inserts the symbol for symbolCode at the cursor, or deletes the last symbol before it
         * for backspaceCode. Any other code inserts nothing.
         */
        private void applyMorseSymbol(int symbolCode) {
            EditText editText = (EditText) findViewById2(R.id.input);
            String textBeforeCursorPosition, textAfterCursorPosition;
            int selectionStart;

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

            if(symbolCode == backspaceCode) {
                // Nothing lies before the cursor, so the text is rewritten unchanged and the
                // cursor stays at 0.
                if(selectionStart == 0) {
                    // Cursor at start of text
                    editText.setText(editText.getText().toString());
                    editText.setSelection(0);
                } else if(selectionStart == 1){
                    // Only one character before the cursor
                    editText.setText(textAfterCursorPosition);
                    editText.setSelection(0);
                } else {
                    // The letter gap is a single ideographic space (U+3000) with no trailing
                    // space, so only that one character is removed.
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
                editText.setText(String.format("%1$s%2$s%3$s", textBeforeCursorPosition, toAdd, textAfterCursorPosition));
                // toAdd.length() counts UTF-16 units, so a symbol outside the BMP moves the cursor
                // by three (two units plus the space).
                editText.setSelection(selectionStart + toAdd.length());
            } else if(String.valueOf(editText.getText().toString().charAt(selectionStart - 1)).equalsIgnoreCase("–") || String.valueOf(editText.getText().toString().charAt(selectionStart - 1)).equalsIgnoreCase("·")) {
                editText.setText(String.format("%1$s %2$s%3$s", textBeforeCursorPosition, toAdd, textAfterCursorPosition));
                editText.setSelection(selectionStart + toAdd.length() + 1);
            } else {
                editText.setText(String.format("%1$s%2$s%3$s", textBeforeCursorPosition, toAdd, textAfterCursorPosition));
                editText.setSelection(selectionStart + toAdd.length());
            }
        }

        private class KeyPressHandler {
            private boolean isPressed = false;
            int pressStartMs, pressEndMs, pressDurationMs;
            boolean holdTimedOut;

            private void onKeyDown2() {
                // Repeated key-down events during one press are ignored until the key is released.
                if (!isPressed) {
                    isPressed = true;
                    appState.speaker.stopSpeaking();
                    // Only the low 32 bits are kept, but the subtraction on release still gives
                    // the right duration for any press shorter than about 24 days.
                    pressStartMs = (int) System.currentTimeMillis();
                    holdTimedOut = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        findViewById2(R.id.key_one).animate().z(AngleMath.dpToPx(1, appContext)).setDuration(150);
                    }
                    playFeedback(-1);
                    // Holding the key long enough enters a dah without waiting for release
                    fadeRunnable = new Runnable() {
                        public void run() {
                            controllers.applyMorseSymbol(1);
                            holdTimedOut = true;
                        }
                    };
                    // With beepDuration 100 this fires after 300 ms, the same limit onKeyUp2 uses
                    // to tell a dit from a dah.
                    handler.postDelayed(fadeRunnable, beepDuration * 3);

                    // A new press cancels the pending letter gap and word gap from the previous
                    // release.
                    removeCallbacksAll(handler, analyzeRunnable, clearRunnable);
                }
            }

            private void onKeyUp2() {
                if (isPressed) {
                    isPressed = false;
                    pressEndMs = (int) System.currentTimeMillis();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        findViewById2(R.id.key_one).animate().z(AngleMath.dpToPx(6, appContext)).setDuration(250);
                    }
                    stopFeedback();
                    pressDurationMs = pressEndMs - pressStartMs;

                    if (pressDurationMs < beepDuration * 3) {
                        // A press shorter than three units is a dit
                        controllers.applyMorseSymbol(0);
                    } else {
                        // If the hold timer has already inserted the dah, inserting it again here
                        // would give two dahs for one press.
                        if(!holdTimedOut) {
                            controllers.applyMorseSymbol(1);
                        }
                    }

                    // Without this, a dit released just before the limit could still get a dah
                    // from the hold timer.
                    handler.removeCallbacks(fadeRunnable);

                    // After release, a letter gap follows 9 units of silence (900 ms at
                    // beepDuration 100), then a word gap 21 units later (3000 ms after release in
                    // all). clearRunnable is assigned only once the letter gap has run, so
                    // removeCallbacksAll before that point sees the older value.
                    analyzeRunnable = new Runnable() {
                        public void run() {
                            controllers.applyMorseSymbol(2);

                            clearRunnable = new Runnable() {
                                public void run() {
                                    controllers.applyMorseSymbol(3);
                                }
                            };
                            handler.postDelayed(clearRunnable, beepDuration * 3 * 7);
                        }
                    };
                    handler.postDelayed(analyzeRunnable, beepDuration * 3 * 3);
                }
            }

            private void insertDit() {
                appState.speaker.stopSpeaking();
                controllers.applyMorseSymbol(ditCode);
                stopFeedback();
                playFeedback(0);
            }

            private void insertDah() {
                appState.speaker.stopSpeaking();
                controllers.applyMorseSymbol(dahCode);
                stopFeedback();
                playFeedback(1);
            }

            private void insertLetterGap() {
                appState.speaker.stopSpeaking();
                controllers.applyMorseSymbol(letterGapCode);
            }

            /**
             * Pending gaps are cancelled so that a gap is not added right after a deletion.
             */
            private void backspace() {
                controllers.applyMorseSymbol(backspaceCode);
                removeCallbacksAll(handler, analyzeRunnable, clearRunnable);
            }

            /**
             * Empties the input, resets the input button icon for the current mode, cancels
             * pending gaps and hides the second output.
             */
            private void clearInput() {
                ((EditText)findViewById2(R.id.input)).setText("");
                if(typeMode) {
                    ((ImageView) findViewById2(R.id.input_bt)).setImageResource(R.drawable.type_a);
                } else {
                    ((ImageView) findViewById2(R.id.input_bt)).setImageResource(R.drawable.type_t);
                }

                removeCallbacksAll(handler, analyzeRunnable, clearRunnable);

                appState.otherOutputAnimator.setOtherOutputVisible(false);
            }
        }

        private class SpeechInput {
            boolean isActive = false;
            SpeechRecognizer recognizer;
            RecognitionListener listener;

            private void startRecognition() {
                isActive = true;

                hideKeyboard();

                // A new recognizer is made on every start, because stopRecognition destroys the
                // previous one.
                recognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());

                ((ImageView)findViewById2(R.id.input_voice)).setImageResource(R.drawable.ic_input_voice_white);

                findViewById2(R.id.keyboard_voice).setVisibility(View.VISIBLE);
                findViewById2(R.id.keyboard_voice).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.key_one_on));
                findViewById2(R.id.key_voice_bg).setScaleX(0);
                findViewById2(R.id.key_voice_bg).setScaleY(0);
                findViewById2(R.id.input_voice_bg).animate().alpha(1.0f);

                listener = new RecognitionListener() {
                    ImageView voiceIcon = ((ImageView) findViewById2(R.id.input_voice));
                    ImageView voiceBg = ((ImageView) findViewById2(R.id.input_voice_bg));
                    ImageView keyVoice = ((ImageView) findViewById2(R.id.key_voice));
                    ImageView keyVoiceBg = ((ImageView) findViewById2(R.id.key_voice_bg));
                    // Taken once when the listener is built, so each partial result replaces the
                    // previous one instead of appending to it.
                    String initialText = ((TextView) findViewById2(R.id.input)).getText().toString();
                    float lastRms;

                    @Override
                    public void onReadyForSpeech(Bundle bundle) {
                        keyVoiceBg.animate().scaleX(1).scaleY(1).setDuration(250);
                        // Both widths are ints, so the scale is truncated, e.g. wrap 300 and
                        // background 48 give 600 / 48 = 12.
                        voiceBg.animate().scaleX(findViewById2(R.id.input_wrap).getWidth() * 2 / findViewById2(R.id.input_voice_bg).getWidth()).scaleY(findViewById2(R.id.input_wrap).getWidth() * 2 / findViewById2(R.id.input_voice_bg).getWidth()).setDuration(250);
                        ((TextView)findViewById2(R.id.input)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_white_100));
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                        voiceIcon.setImageResource(R.drawable.ic_input_voice_white);
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {
                        // Changes of 0.5 dB or less are not animated. The scale is rmsdB / 4 with
                        // a floor of 1, e.g. 8 dB gives 2.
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

                    @Override
                    public void onError(int error) {
                        // Recognition is stopped and the recognizer destroyed before the error is
                        // shown.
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
                        speechInput.stopRecognition();
                        Log.d("stt", "onResults");
                    }

                    @Override
                    public void onPartialResults(Bundle bundle) {
                        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // An empty first match falls back to the unstable text extra.
                        if (matches != null && matches.get(0).equalsIgnoreCase("")) {
                            matches = bundle.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");
                        }
                        // A space is added between the earlier text and the spoken text unless the
                        // earlier text is empty or already ends with a space.
                        if (initialText.length() != 0 && !initialText.substring(initialText.length() - 1, initialText.length()).equalsIgnoreCase(" ")) {
                            ((TextView) findViewById2(R.id.input)).setText(String.format("%1$s %2$s", initialText, matches != null ? matches.get(0) : null));
                        } else {
                            ((TextView) findViewById2(R.id.input)).setText(String.format("%1$s%2$s", initialText, matches != null ? matches.get(0) : null));
                        }
                        ((EditText) findViewById2(R.id.input)).setSelection(((EditText) findViewById2(R.id.input)).getText().toString().length());
                    }

                    @Override
                    public void onEvent(int i, Bundle bundle) {
                    }
                };

                // Without RECORD_AUDIO, only the permission is requested (request code 1), and
                // listening is not started.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

                    recognizer.setRecognitionListener(listener);
                    recognizer.startListening(speechRecognizerIntent);
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                }
            }

            private void stopRecognition() {
                isActive = false;
                ((ImageView)findViewById2(R.id.input_voice)).setImageResource(R.drawable.ic_input_voice);
                ((TextView)findViewById2(R.id.input)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_black_087));
                // withEndAction needs API 16. Older versions run the shrink and the fade together.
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

                // After destroy the recognizer cannot be used again, and startRecognition has to
                // create a new one.
                recognizer.stopListening();
                recognizer.cancel();
                recognizer.destroy();
            }
        }

        private class AudioLevelMonitor {
            boolean isListening = false;
            SoundMeter audioRecorder = new SoundMeter();

            private void toggleRecording() {
                ImageView mic = ((ImageView) findViewById2(R.id.input_voice));
                final TextView oup = ((TextView) findViewById2(R.id.output));

                // Each call toggles between starting and stopping the sound meter. isListening
                // tracks which state is current.
                if(!isListening) {
                    isListening = true;
                    mic.setImageResource(R.drawable.ic_input_voice_amber);

                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    audioRecorder.start(8000, 256, new SoundMeter.LevelListener() {
                        @Override
                        public final void onLevel(final int level) {
                            // onLevel may arrive off the UI thread, so the views are updated
                            // through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById2(R.id.output_card).setVisibility(View.VISIBLE);
                                    oup.setText(String.format("%1$s%2$s", "Sorry. This feature is on test\n", String.valueOf(level + 50)));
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
        private class SosFlashHint {
            /**
             * Read once when Controllers is built, so a later change to the dit or dah preference
             * is not seen here.
             */
            String ditSymbol = prefs.getString("dit", "·");
            String dahSymbol = prefs.getString("dah", "–");

            private void showSurvivalHint() {
            // The hint appears only when the output reads SOS (as text or the emoji), type mode
            // and the quest are active, the hint is enabled and the s_p_flash preference is on.
            if((outputMatches("sos") || outputMatches("🆘") ) && typeMode && isQuestActive && survivalHintEnabled && prefs.getBoolean("s_p_flash", false)) {
                Snackbar snackbar = Snackbar.make(findViewById2(R.id.main_content), getString(R.string.quest_survival_active), Snackbar.LENGTH_INDEFINITE)
                        .setAction("[Q]", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The start is posted to this thread's looper, so it runs after
                                // the click handling returns.
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        adsHelper.sensorListener.start();
                                    }
                                });
                            }
                        });

                snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500));

                snackbar.show();
            }
            }

            /**
             * Encodes input_txt with the current symbols and compares it, ignoring case, with the
             * trimmed output text.
             */
            private boolean outputMatches(String input_txt) {
                String input_morse;

                input_morse = MorseCodec.encode(input_txt, ditSymbol, dahSymbol);

                String input_morse_translated_from_screen = ((TextView)findViewById2(R.id.output)).getText().toString().trim();

                return (input_morse_translated_from_screen.equalsIgnoreCase(input_morse));
            }
        }
    }
}
