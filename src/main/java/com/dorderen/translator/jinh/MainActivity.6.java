package com.dorderen.translator.jinh;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.unity3d.ads.android.IUnityAdsListener;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements IUnityAdsListener {
    static boolean loopPlayback = true;
    static boolean isQuestActive;
    static int beepDuration;
    static Runnable pendingRunnable;
    SharedPreferences prefs;
    static String language;
    static Handler mainHandler = new Handler();
    MainNavigator appState;
    String outputText = "";
    FeedbackHelper feedbackHelper = new FeedbackHelper();
    boolean active;

    /*Class/Object for tts related logic and animation controller for onscreen animations*/
    private class MainNavigator {
        private class TtsSpeaker implements TextToSpeech.OnInitListener {
            boolean notificationShown = false;
            NotificationCompat.Builder notificationBuilder;
            NotificationManager notificationManager;
            TextToSpeech tts = new TextToSpeech(getApplicationContext(), this);

            private void speakOutput() {
                if (!tts.isSpeaking()) {
                    // index of the stored TTS language, -1 when it is none of the known codes
                    int languageIndex;
                    switch (language.hashCode()) {
                        case 3121:
                            languageIndex = language.equals("") ? 6 : -1;
                            break;
                        case 3241:
                            languageIndex = language.equals("") ? 0 : -1;
                            break;
                        case 3307:
                            languageIndex = language.equals("") ? 4 : -1;
                            break;
                        case 3325:
                            languageIndex = language.equals("") ? 5 : -1;
                            break;
                        case 3398:
                            languageIndex = language.equals("") ? 2 : -1;
                            break;
                        case 3431:
                            languageIndex = language.equals("") ? 1 : -1;
                            break;
                        case 3586:
                            languageIndex = language.equals("") ? 7 : -1;
                            break;
                        case 3651:
                            languageIndex = language.equals("") ? 3 : -1;
                            break;
                        default:
                            languageIndex = -1;
                            break;
                    }
                    int result;
                    switch (languageIndex) {
                        case 0:
                            result = tts.setLanguage(Locale.US);
                            break;
                        case 1:
                            result = tts.setLanguage(Locale.KOREAN);
                            break;
                        case 2:
                            result = tts.setLanguage(Locale.JAPANESE);
                            break;
                        case 3:
                            result = tts.setLanguage(new Locale(""));
                            break;
                        case 4:
                            result = tts.setLanguage(new Locale(""));
                            break;
                        case 5:
                            result = tts.setLanguage(new Locale(""));
                            break;
                        case 6:
                            result = tts.setLanguage(new Locale(""));
                            break;
                        case 7:
                            result = tts.setLanguage(new Locale(""));
                            break;
                        default:
                            result = tts.setLanguage(Locale.US);
                            break;
                    }
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Snackbar.make(findView(R.id.main_content), R.string.output_error__tts_lang, Snackbar.LENGTH_SHORT).show();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(final String utteranceId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            feedbackHelper.changeIcon(findView(R.id.button_speak), R.drawable.ic_action_sound_off);
                                            String ttsSpeaking = String.format(getString(R.string.bt_speak), getString(R.string.output_massage));
                                            Snackbar.make(findView(R.id.main_content), ttsSpeaking, Snackbar.LENGTH_SHORT).show();
                                            findView(R.id.button_speak_progress).setVisibility(View.INVISIBLE);
                                            findView(R.id.button_speak).setVisibility(View.VISIBLE);
                                        }
                                    });
                                    Log.d("", utteranceId + " -> onStart");
                                }

                                @Override
                                public void onDone(final String utteranceId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            feedbackHelper.changeIcon(findView(R.id.button_speak), R.drawable.ic_action_sound_on);
                                            String texttoast = String.format(getString(R.string.bt_speak_stop), getString(R.string.output_massage));
                                            Snackbar.make(findView(R.id.main_content), texttoast, Snackbar.LENGTH_SHORT).show();
                                        }
                                    });
                                    Log.d("", utteranceId + " -> onDone");
                                }

                                @Override
                                public void onError(final String utteranceId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            feedbackHelper.changeIcon(findView(R.id.button_speak), R.drawable.ic_action_sound_on);
                                            findView(R.id.button_speak_progress).setVisibility(View.INVISIBLE);
                                            findView(R.id.button_speak).setVisibility(View.VISIBLE);
                                        }
                                    });
                                    Log.d("", utteranceId + " -> onError");
                                }
                            });
                        else
                            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                @Override
                                public void onUtteranceCompleted(final String utteranceId) {
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            feedbackHelper.changeIcon(findView(R.id.button_speak), R.drawable.ic_action_sound_on);
                                            String texttoast = String.format(getString(R.string.bt_speak_stop), getString(R.string.output_massage));
                                            Snackbar.make(findView(R.id.main_content), texttoast, Snackbar.LENGTH_SHORT).show();
                                            findView(R.id.button_speak_progress).setVisibility(View.INVISIBLE);
                                            findView(R.id.button_speak).setVisibility(View.VISIBLE);
                                        }
                                    });
                                    Log.d("", utteranceId + " -> onUtteranceCompleted");
                                }
                            });
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Bundle bundle = new Bundle();
                            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
                            tts.speak(outputText, TextToSpeech.QUEUE_FLUSH, bundle, "");
                            findView(R.id.button_speak_progress).setVisibility(View.VISIBLE);
                            findView(R.id.button_speak).setVisibility(View.INVISIBLE);
                        } else {
                            HashMap<String, String> hash_SpeechNow = new HashMap<>();
                            hash_SpeechNow.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
                            tts.speak(outputText, TextToSpeech.QUEUE_FLUSH, hash_SpeechNow);
                        }
                        String ttsLoading = String.format(getString(R.string.bt_speak_loading), getString(R.string.output_massage));
                        Snackbar.make(findView(R.id.main_content), ttsLoading, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    tts.stop();
                    feedbackHelper.changeIcon(findView(R.id.button_speak), R.drawable.ic_action_sound_on);
                    String tts_Stop = String.format(getString(R.string.bt_speak_stop), getString(R.string.output_massage));
                    Toast.makeText(getApplicationContext(), tts_Stop, Toast.LENGTH_SHORT).show();
                }
            }

            private void playMorse(final int i) {
                if (!isQuestActive) {
                    final String output = outputText;
                    mainHandler.removeCallbacks(pendingRunnable);
                    pendingRunnable = new Runnable() {
                        int p = i;
                        String o = output;
                        final String dot = prefs.getString("", "");
                        final String dash = prefs.getString("", "");

                        @Override
                        public void run() {
                            if (p < o.length()) {
                                if (String.valueOf(o.charAt(p)).equals(dot)) {
                                    playFeedback(0);
                                    mainHandler.postDelayed(pendingRunnable, beepDuration);
                                } else if (String.valueOf(o.charAt(p)).equals(dash)) {
                                    playFeedback(1);
                                    mainHandler.postDelayed(pendingRunnable, beepDuration * 3);
                                } else if (String.valueOf(o.charAt(p)).equalsIgnoreCase("")) {
                                    mainHandler.postDelayed(pendingRunnable, beepDuration * 3);
                                } else {
                                    if (o.substring(p, p + 2).equals(dot)) {
                                        playFeedback(0);
                                        mainHandler.postDelayed(pendingRunnable, beepDuration);
                                    } else if (o.substring(p, p + 2).equals(dash)) {
                                        playFeedback(1);
                                        mainHandler.postDelayed(pendingRunnable, beepDuration * 3);
                                    } else {
                                        mainHandler.postDelayed(pendingRunnable, beepDuration);
                                    }
                                }
                                // highlight the symbol being played while the shown text is still the same
                                if (o.equalsIgnoreCase(outputText)) {
                                    SpannableStringBuilder sb = new SpannableStringBuilder(outputText);
                                    if (p == 0) {
                                        if (o.substring(p, p + 1).matches(""))
                                            sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), p, p + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        else
                                            sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), p, p + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    } else if (p < o.length() - 2) {
                                        if (o.substring(p, p + 1).matches(""))
                                            sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), p - 1, p + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        else {
                                            if (o.substring(p - 1, p).matches("") && o.substring(p + 1, p + 2).matches(""))
                                                sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), p - 2, p + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            else if (o.substring(p - 1, p).matches(""))
                                                sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), p - 2, p + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            else if (o.substring(p + 1, p + 2).matches(""))
                                                sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), p - 1, p + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            else
                                                sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_yellow_500)), p - 1, p + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                    if (p < o.length() - 1) {
                                        if (o.substring(p, p + 1).matches(""))
                                            p++;
                                        else
                                            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.color_red_700)), p, p + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    TextView w = (TextView) findView(R.id.output);
                                    w.setText(sb);
                                }
                                if (appState.speaker.notificationShown) {
                                    String percent;
                                    String whole = String.valueOf(100 * p / o.length());
                                    percent = loopPlayback ? whole + "" : whole + "%";
                                    notificationBuilder
                                            .a(getString(R.string.app_name) + " " + getString(R.string.noti_running) + " (" + percent + ")")
                                            .b(getString(R.string.noti_text))
                                            .setProgress(o.length(), p, false);
                                    notificationManager.notify(0, notificationBuilder.a());
                                }
                            } else if (!loopPlayback) {
                                String texttoast = String.format(getResources().getString(R.string.bt_speak_stop), getResources().getString(R.string.morse));
                                Toast.makeText(getApplicationContext(), texttoast, Toast.LENGTH_SHORT).show();
                                appState.speaker.stopSpeaking();
                            } else {
                                // start over after a word gap
                                p = -1;
                                mainHandler.postDelayed(pendingRunnable, beepDuration * 7);
                            }
                            p++;
                        }
                    };
                    String ttsSpeaking = String.format(getResources().getString(R.string.bt_speak), getResources().getString(R.string.morse));
                    Snackbar.make(findView(R.id.main_content), ttsSpeaking, Snackbar.LENGTH_SHORT).show();
                    feedbackHelper.changeIcon(findView(R.id.button_speak), R.drawable.ic_action_sound_off);
                    isQuestActive = true;
                    mainHandler.postDelayed(pendingRunnable, prefs.getInt("time_speak", 64) * 3);
                    hideKeyboard();
                } else {
                    String texttoast = String.format(getResources().getString(R.string.bt_speak_stop), getResources().getString(R.string.morse));
                    Snackbar.make(findView(R.id.main_content), texttoast, Snackbar.LENGTH_SHORT).show();
                    appState.speaker.stopSpeaking();
                    feedbackHelper.changeIcon(findView(R.id.button_speak), R.drawable.ic_action_sound_on);
                }
            }

            private void stopSpeaking() {
                if (isQuestActive) {
                    feedbackHelper.changeIcon(findView(R.id.button_speak), R.drawable.ic_action_sound_on);
                }
                mainHandler.removeCallbacks(pendingRunnable);
                isQuestActive = false;
                appState.speaker.updateNotification(true);
            }

            private void updateNotification(boolean update) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (update) {
                    if (isQuestActive) {
                        NotificationReceiver receiver = new NotificationReceiver();
                        registerReceiver(receiver, new IntentFilter());

                        Intent intent2 = new Intent(getApplicationContext(), NotificationReceiver.class);
                        PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, intent2, 0);
                        notificationBuilder = new NotificationCompat.Builder(MainActivity.this)
                                .a(R.mipmap.ic_notification)
                                .b(ContextCompat.getColor(getApplicationContext(), R.color.color_green_500))
                                .c(getString(R.string.app_name) + " " + getString(R.string.noti_running))
                                .a(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), 0))
                                .a(false)
                                .b(pending);
                        notificationShown = true;
                        notificationManager.notify(0, notificationBuilder.a());
                    } else {
                        notificationShown = false;
                        notificationManager.cancelAll();
                    }
                } else {
                    notificationShown = false;
                    notificationManager.cancelAll();
                    if (!isQuestActive) {
                        appState.speaker.stopSpeaking();
                    }
                }
            }

            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS)
                    Log.i("", "Initialization SUCCESS!");
                else
                    Log.i("", "Initialization FAILED!");
            }
        }

        TtsSpeaker speaker = new TtsSpeaker();
        OtherOutputAnimator otherOutputAnimator = new OtherOutputAnimator();
    }

    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mainHandler.removeCallbacks(pendingRunnable);
            isQuestActive = false;
        }
    }
}
