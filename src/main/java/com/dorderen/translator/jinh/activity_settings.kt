/*
 * Runs the settings screen. The activity reads the app's version name into a companion field,
 * stores show_ad as false and adds SettingsFragment, which builds every preference at runtime from
 * SharedPreferences. The fragment sets up a beep picker that previews sounds through a SoundPool,
 * a language picker that reconfigures resources and restarts this screen, two output-style fields,
 * info dialogs that show bundled HTML pages in a WebView, and a full reset. Most change listeners
 * write SharedPreferences themselves and return false, so the framework does not also store the
 * raw new value.
 */
package com.dorderen.translator.jinh

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import java.util.ArrayList
import java.util.Locale

class activity_settings : AppCompatActivity() {

  /**
   * The fragment creates soundPool in onCreatePreferences and releases it in onDestroy, so
   * onDestroy relies on onCreatePreferences having run first.
   */
  public class SettingsFragment : PreferenceFragmentCompat() {

    lateinit var preferences: SharedPreferences
    private lateinit var soundPool: SoundPool
    /**
     * The delayed stop reads this field when it fires, so it stops whichever preview stream was
     * started most recently.
     */
    private var playingStreamId: Int = 0

    /**
     * Empties the field when the preference is clicked, and returning true reports the click to
     * the framework as handled.
     */
    class DitClearListener : Preference.OnPreferenceClickListener {
      override fun onPreferenceClick(preference: Preference): Boolean {
        (preference as EditTextPreference).text = ""
        return true
      }
    }

    /**
     * Same behaviour as DitClearListener, used for the dah field.
     */
    class DahClearListener : Preference.OnPreferenceClickListener {
      override fun onPreferenceClick(preference: Preference): Boolean {
        (preference as EditTextPreference).text = ""
        return true
      }
    }

    /**
     * Released sample and stream ids cannot be played or stopped after this.
     */
    override fun onDestroy() {
      super.onDestroy()
      soundPool.release()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
      addPreferencesFromResource(R.xml.settings)

      preferences = PreferenceManager.getDefaultSharedPreferences(activity)
      // At most five streams play at once, with media usage.
      soundPool = SoundPool.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        .setMaxStreams(5)
        .build()
      // Each row holds a string resource id at [0] and the SoundPool sample id from load at [1].
      // The row index matches the list entry value, so the stored string "3" selects row 3.
      val beepSounds = arrayOf(
        intArrayOf(
          R.string.s_t_beep_sound_00,
          soundPool.load(context, R.raw.sound_00, 1)
        ),
        intArrayOf(
          R.string.s_t_beep_sound_01,
          soundPool.load(context, R.raw.sound_01, 1)
        ),
        intArrayOf(
          R.string.s_t_beep_sound_02,
          soundPool.load(context, R.raw.sound_02, 1)
        ),
        intArrayOf(
          R.string.s_t_beep_sound_03,
          soundPool.load(context, R.raw.sound_03, 1)
        ),
        intArrayOf(
          R.string.s_t_beep_sound_04,
          soundPool.load(context, R.raw.sound_04, 1)
        ),
        intArrayOf(
          R.string.s_t_beep_sound_05,
          soundPool.load(context, R.raw.sound_05, 1)
        ),
        intArrayOf(
          R.string.s_t_beep_sound_06,
          soundPool.load(context, R.raw.sound_06, 1)
        )
      )
      val pref_beep = findPreference<ListPreference>("beep_setting")!!
      pref_beep.entries = arrayOf<CharSequence>(
        getString(R.string.s_t_beep_sound_00),
        getString(R.string.s_t_beep_sound_01),
        getString(R.string.s_t_beep_sound_02),
        getString(R.string.s_t_beep_sound_03),
        getString(R.string.s_t_beep_sound_04),
        getString(R.string.s_t_beep_sound_05),
        getString(R.string.s_t_beep_sound_06)
      )
      // Entry values are row indexes, so parseInt on a stored value indexes beepSounds directly,
      // and a value outside "0".."6" would throw.
      pref_beep.entryValues = arrayOf<CharSequence>("0", "1", "2", "3", "4", "5", "6")
      pref_beep.setValue(preferences.getString("beep_setting", "0"))
      // For a stored "3", the summary becomes the text of s_t_beep_sound_03.
      pref_beep.setSummary(getString(beepSounds[Integer.parseInt(preferences.getString("beep_setting", "0")!!)][0]))
      pref_beep.setValueIndex(Integer.parseInt(preferences.getString("beep_setting", "0")!!))
      // Choosing "2" stores the sound_02 sample id under the int key "beep", not the index.
      // setValueIndex then persists "beep_setting" itself, which is why returning false still
      // saves the choice.
      pref_beep.onPreferenceChangeListener =
        Preference.OnPreferenceChangeListener { preference, newValue ->
          preferences.edit().putInt("beep", beepSounds[Integer.parseInt(newValue.toString())][1]).apply()
          pref_beep.setSummary(getString(beepSounds[Integer.parseInt(newValue.toString())][0]))
          pref_beep.setValueIndex(Integer.parseInt(newValue.toString()))
          // The preview is played only while MainActivity.isMuted is false.
          if (!MainActivity.isMuted) {
            // Full volume on both channels, priority 0, loop 1 (one repeat after the first play)
            // and normal rate.
            playingStreamId = soundPool.play(
              preferences.getInt("beep", beepSounds[0][1]), 1f, 1f, 0, 1, 1.0f
            )
            // The stop is scheduled three times time_speak milliseconds later; with the default 64
            // that is 192 ms.
            Handler().postDelayed({ soundPool.stop(playingStreamId) }, (preferences.getInt("time_speak", 64) * 3).toLong())
          }
          false
        }


      // Each row is a display name and the value stored in s_locale. "default" follows the system
      // locale and "help" opens a page instead of choosing a language.
      val options = arrayOf(
        arrayOf(getString(R.string.s_locale_default), "default"),
        arrayOf("English (en)", ""),
        arrayOf("German (de)", ""),
        arrayOf("French (fr)", ""),
        arrayOf("Indonesian (id)", ""),
        arrayOf("", ""),
        arrayOf("", ""),
        arrayOf("Polski (pl)", ""),
        arrayOf("Brazilian Portuguese (pt-BR)", ""),
        arrayOf("", ""),
        arrayOf("", ""),
        arrayOf("Turkish (tr)", ""),
        arrayOf("Ukrainian (uk)", ""),
        arrayOf("Vietnamese (vi)", ""),
        arrayOf("", ""),
        arrayOf("", ""),
        arrayOf("", ""),
        arrayOf("", ""),
        arrayOf("\"I can translate this app.\"", "help")
      )
      val pref_locale = findPreference<ListPreference>("s_locale")!!
      val localeNames = ArrayList<CharSequence>()
      val localeValues = ArrayList<CharSequence>()
      pref_locale.setValue(preferences.getString("s_locale", "default"))
      // Fills parallel name and value lists in row order. When several rows match the stored
      // value, the last one sets the summary; when none match, no summary is set here.
      for (i in options) {
        localeNames.add(i[0])
        localeValues.add(i[1])
        if (i[1] == preferences.getString("s_locale", "default"))
          pref_locale.setSummary(i[0] + "\n" + getString(R.string.s_locale_contributor))
      }
      pref_locale.entries = localeNames.toTypedArray()
      pref_locale.entryValues = localeValues.toTypedArray()
      pref_locale.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
        val localeChoice = run {
          if (newValue.toString().equals("help", ignoreCase = true)) { "default" }
          else { newValue.toString() }
        }
        // For help or default, the tag is the current default locale's toString, such as "en_US";
        // otherwise it is the chosen value.
        val localeTag = run {
          if (newValue.toString().equals("help", ignoreCase = true) || newValue.toString()
              .equals("default", ignoreCase = true)
          ) {
            Locale.getDefault().toString()
          }
          else { newValue.toString() }
        }
        preferences.edit().putString("s_locale", localeChoice).apply()
        preferences.edit().putString("s_locale_g", localeTag).apply()

        // apply updates the in-memory preferences at once, so this read sees the tag just written.
        val language = preferences.getString("s_locale_g", Locale.getDefault().language)!!
        // "en_US" splits into Locale("en", "US"), while "de" becomes Locale("de"). Three or more
        // parts fall to the else branch with the whole string as the language.
        val locale = language.split("_")
        if (locale.size == 2) {
          resources.configuration.setLocale(Locale(locale[0], locale[1]));
        }
        else {
          resources.configuration.setLocale(Locale(language));
        }
        resources.updateConfiguration(resources.configuration, resources.displayMetrics);

        // CLEAR_TOP without SINGLE_TOP finishes any existing settings instance and starts a new
        // one, so the screen inflates again under the new configuration.
        startActivity(
          Intent(
            activity,
            activity_settings::class.java
          )
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )

        if (newValue.toString().equals("help", ignoreCase = true)) {
          startActivity(
            Intent(Intent.ACTION_VIEW)
              .setData(Uri.parse(""))
          )
        }
        else {
          // Every non-help choice shows the not-yet toast and logs the default locale.
          Toast.makeText(context, getString(R.string.s_locale_notyet), Toast.LENGTH_SHORT).show()
          Log.i("LOCALE", Locale.getDefault().language + ", " + Locale.getDefault())
        }
        // s_locale is already written above, so the framework is told not to store newValue.
        false
      }


      val pref_output_drops_dit = findPreference<Preference>("")!!
      // The title shows the currently stored value in parentheses.
      pref_output_drops_dit.setTitle(getString(R.string.s_output_style_dit) + " ( " + preferences.getString("", "") + " )")
      pref_output_drops_dit.onPreferenceClickListener = DitClearListener()
      pref_output_drops_dit.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
        var t = newValue.toString().trim()
        if (newValue.toString().trim() == "") { t = "" }
        // Keeps two characters when the first one matches the pattern, otherwise one
        preferences.edit().putString("", if (Regex("").matches(t.substring(0, 1))) t.substring(0, 2) else t.substring(0, 1)).apply()
        // The title is rebuilt from the value just written, not from newValue.
        pref_output_drops_dit.setTitle(getString(R.string.s_output_style_dit) + " ( " + preferences.getString("", "") + " )")
        false
      }
      // Mirrors the dit preference with the dah strings and listener.
      val pref_output_drops_dah = findPreference<Preference>("")!!
      pref_output_drops_dah.setTitle(getString(R.string.s_output_style_dah) + " ( " + preferences.getString("", "") + " )")
      pref_output_drops_dah.onPreferenceClickListener = DahClearListener()
      pref_output_drops_dah.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
        var t = newValue.toString().trim()
        if (newValue.toString().trim() == "") { t = "" }
        // Uses the same one- or two-character truncation as the dit field.
        preferences.edit().putString("", if (Regex("").matches(t.substring(0, 1))) t.substring(0, 2) else t.substring(0, 1)).apply()
        pref_output_drops_dah.setTitle(getString(R.string.s_output_style_dah) + " ( " + preferences.getString("", "") + " )")
        false
      }

      val pref_dev_version = findPreference<Preference>("")!!
      val pref_dev_license = findPreference<Preference>("s_dev_license")!!

      pref_dev_version.setTitle(getString(R.string.app_name_full) + " " + getString(R.string.s_dev_ver))
      // Reads the companion versionName, which the activity sets in onCreate before adding this
      // fragment; it is null if the package lookup failed.
      val version: String? = getVersion()
      if (version != null) { pref_dev_version.setSummary("" + version) }
      // JavaScript is enabled and a WebViewClient is set, so link navigation stays inside the
      // dialog's view.
      pref_dev_version.onPreferenceClickListener = Preference.OnPreferenceClickListener {
        val webView = WebView(context)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.loadUrl("file:///android_asset/update_log.html")
        AlertDialog.Builder(context!!)
          .setTitle(getString(R.string.s_dev_ver_history))
          .setView(webView)
          .show()
        false
      }
      // Unlike the version dialog, this WebView gets no WebViewClient and no JavaScript setting.
      pref_dev_license.onPreferenceClickListener = Preference.OnPreferenceClickListener {
        val webView = WebView(context)
        webView.loadUrl("file:///android_asset/open_license.html")
        AlertDialog.Builder(context!!)
          .setTitle(getString(R.string.s_dev_license))
          .setView(webView)
          .show()
        false
      }
      // The safe call means no listener is attached if the preference is absent.
      findPreference<Preference>("s_etc_contributor")?.onPreferenceClickListener = Preference
        .OnPreferenceClickListener {
          val webView = WebView(context)
          webView.loadUrl("file:///android_asset/contributors.html")
          AlertDialog.Builder(context!!)
            .setTitle(getString(R.string.s_etc_contributor))
            .setView(webView)
            .show()
          false
        }

      // OK clears every key in the default preferences, including show_ad and beep. Cancel only
      // dismisses the dialog.
      findPreference<Preference>("s_dev_reset")?.onPreferenceClickListener = Preference
        .OnPreferenceClickListener {
          AlertDialog.Builder(context!!)
            .setTitle("Are you sure?")
            .setMessage("It can't be undone.")
            .setIcon(R.drawable.ic_info)
            .setPositiveButton(
              getString(android.R.string.ok)
            ) { dialogInterface, i -> preferences.edit().clear().apply() }
            .setNegativeButton(
              getString(android.R.string.cancel), null
            )
            .show()
          false
        }
    }
  }

  /**
   * Same default SharedPreferences file that the fragment reads.
   */
  lateinit var settings: SharedPreferences

  /**
   * versionName lives in the companion, so it is shared across instances for the life of the
   * process.
   */
  companion object {
    private var versionName: String? = null

    fun getVersion(): String? {
      return versionName
    }
  }

  override fun onBackPressed() {
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)
    setSupportActionBar(findViewById<Toolbar>(R.id.actionbar))
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    // On NameNotFoundException the trace is printed and versionName keeps its previous value,
    // which is null the first time.
    try { versionName = packageManager.getPackageInfo(packageName, 0).versionName }
    catch (e: PackageManager.NameNotFoundException) { e.printStackTrace() }

    settings = PreferenceManager.getDefaultSharedPreferences(this)
    // show_ad is written as false each time this activity is created.
    settings.edit().putBoolean("show_ad", false).apply()

    supportFragmentManager
      .beginTransaction()
      .add(R.id.preference_area, SettingsFragment())
      .commit()
  }

  /**
   * The toolbar up button finishes the activity, the same as back.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        finish()
        return true
      }
      else -> return super.onOptionsItemSelected(item)
    }
  }

  override fun onStart() { super.onStart() }
  override fun onStop() { super.onStop() }
}
