/*
 * Shows a full-width dialog with one monster entry: either the first entry, where a tap opens
 * activity_pokemon, or an entry picked at random by cost, which can be fought by tapping.
 * onCreateView reads preferences, picks the entry and wires four choice buttons. It then calls
 * setupMuteButton to create and maybe start the battle music, and initWildMon to reset battle
 * state and attach the tap handler. Taps move through stages kept in inBattle, defeated and the
 * listener's own HP: start the battle, punch until HP is gone, record the defeat, then dismiss on
 * a further tap. Counts, mute state and the track flag live in default SharedPreferences.
 */
package com.dorderen.translator.jinh

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import java.util.Locale

open class PokemonDialog : DialogFragment() {

    lateinit var rootView: View
    lateinit var wildMonView: View
    lateinit var messageView: TextView
    lateinit var titleView: TextView
    lateinit var settings: SharedPreferences
    lateinit var wildMon: activity_pokemon.PokemonEntry
    /**
     * Picks the track variant (plain or _free) and is saved as q_poke_virgin in onDismiss, so a
     * change made during one showing takes effect on the next.
     */
    var virgin = true
    /**
     * Read from q_poke_isMainActivity; true means intro mode with the first entry, false means a
     * random encounter that can be fought.
     */
    var mainActivity = true
    private var pokemonList = activity_pokemon.pokemonEntries
    /**
     * Replaced in setupMuteButton and again on victory; whichever instance is current is released
     * in onDismiss.
     */
    var player = MediaPlayer()
    var inBattle = false
    var defeated = false
    val animationHelper = MorseUtils.AnimationHelper()

    /**
     * Must run after wildMon, settings and rootView are set, since it reads all three at once and
     * the listener below reads them when it is created.
     */
    private fun initWildMon() {
        inBattle = false
        defeated = false
        // The appearance count goes up by one for every view created with this entry and is stored
        // per entry number.
        wildMon.timesAppeared = settings.getInt("q_poke_appeared_" + wildMon.number, 0) + 1
        settings.edit().putInt("q_poke_appeared_" + wildMon.number, wildMon.timesAppeared).apply()
        wildMon.timesDefeated = settings.getInt("q_poke_defeated_" + wildMon.number, 0)
        val soundPool = SoundPool.Builder().setMaxStreams(5).build()
        val punchSound = soundPool.load(context, R.raw.pokemon_b_punch, 1)
        wildMonView.setOnClickListener(object : View.OnClickListener {
            // These fields are set once when the listener is built, so HP is tracked for the life
            // of this view and starts at the entry's points.
            private val hpBar: ProgressBar = rootView.findViewById(R.id.q_pokemon_wild_hp)
            private var currentHp: Int = wildMon.points
            // HP shown as a percentage is currentHp / hpPerPercent; with 500 points this is 5, so
            // a hit of 30 leaves 470, shown as 94.
            private val hpPerPercent = currentHp / 100
            private val hpWrap: View = rootView.findViewById(R.id.q_pokemon_wild_hp_wrap)

            override fun onClick(v: View) {
                // In intro mode a tap never fights; it closes the dialog and opens the full
                // activity instead.
                if (mainActivity) {
                    dialog!!.dismiss()
                    startActivity(Intent(context, activity_pokemon::class.java))
                } else {
                    if (inBattle) {
                        // Once HP is at or below zero, the first tap records the win and any later
                        // tap dismisses, because defeated stays true and HP never rises again.
                        if (currentHp <= 0) {
                            if (defeated.not()) {
                                defeated = true
                                wildMon.timesDefeated++
                                settings.edit().putInt(
                                    "q_poke_defeated_" + wildMon.number,
                                    wildMon.timesDefeated
                                ).apply()
                                messageView.text =
                                        String.format(getString(R.string.q_poke_endBattle), wildMon.timesDefeated)
                                animationHelper.setIconResource(wildMonView, R.drawable.ic_clear_grey600_48dp)
                                // Battle music is stopped even when muted, because a paused player
                                // may still be in a playing state.
                                if (player.isPlaying) {
                                    player.stop()
                                }
                                // Only when not muted is the battle player released and swapped
                                // for a victory track; when muted, no victory sound is played.
                                if (settings.getBoolean("q_pokemon_mute", false).not()) {
                                    player.release()
                                    // Uses the stored preference rather than the virgin field,
                                    // which setupMuteButton has already set to false; the
                                    // preference still holds the value from when the dialog
                                    // opened.
                                    player = if (settings.getBoolean("q_poke_virgin", true)) {
                                        MediaPlayer.create(context, R.raw.pokemon_victory)
                                    } else {
                                        MediaPlayer.create(context, R.raw.pokemon_victory_free)
                                    }
                                    player.setVolume(0.75f, 0.75f)
                                    player.start()
                                }
                            } else {
                                dialog!!.dismiss()
                            }
                        } else {
                            defeated = false
                            val punch = ImageView(context)
                            punch.layoutParams = LayoutParams(BitmapUtilsKt.dpToPx(56, context!!), BitmapUtilsKt.dpToPx(56, context!!))
                            punch.setBackgroundResource(R.drawable.q_poke_punch)
                            // Adds a random dp offset to the monster's position so each punch mark
                            // lands at a different spot near it.
                            punch.x = wildMonView.x + BitmapUtilsKt.dpToPx(BitmapUtilsKt.rollDice(1, 98, -28), context!!)
                            punch.y = wildMonView.y + BitmapUtilsKt.dpToPx(BitmapUtilsKt.rollDice(1, 98, -28), context!!)
                            wildMonView.startAnimation(
                                AnimationUtils.loadAnimation(
                                    context,
                                    R.anim.q_pokemon_punched
                                )
                            )
                            rootView.findViewById<RelativeLayout>(R.id.q_pokemon_field)?.addView(
                                punch
                            )
                            Handler().postDelayed(HideViewRunnable(punch), 100)
                            soundPool.play(punchSound, 1f, 1f, 0, 0, 1f)
                            // Damage per hit comes from rollDice(5, 7, 0); the bar is then set
                            // from the new HP, which may go below zero before the next tap ends
                            // the fight.
                            currentHp -= BitmapUtilsKt.rollDice(5, 7, 0)
                            hpBar.setProgress(currentHp / hpPerPercent)
                            Log.d("morse_pokemon_health", (currentHp / hpPerPercent).toString())
                        }

                    } else {
                        // The first tap in encounter mode only starts the battle: it fills the
                        // bar, shows it and slides the monster, without doing any damage.
                        inBattle = true
                        hpBar.progress = 100
                        animationHelper.fadeIn(hpWrap)
                        // The target is half the window width minus half the view width minus 128
                        // px; with a 1080 px window and a 200 px view, this is 540 - 100 - 128 =
                        // 312.
                        wildMonView.animate().translationX(
                            (dialog!!.window!!.decorView.width / 2 - wildMonView.width / 2 - 128).toFloat()
                        )
                        messageView.text =
                                String.format(getString(R.string.q_poke_wantsBattle), wildMon.name, settings.getInt("q_poke_defeated_" + wildMon.number, 0))
                    }
                }
            }
        })
        // Returns false, so long presses are not consumed.
        wildMonView.setOnLongClickListener { false }
    }

    /**
     * Has to run before initWildMon, because the victory branch stops and releases the player
     * created here.
     */
    private fun setupMuteButton() {
        val muteButton = rootView.findViewById<View>(R.id.q_pokemon_mute)
        player = if (virgin) {
            MediaPlayer.create(context, R.raw.pokemon_battle)
        } else {
            MediaPlayer.create(context, R.raw.pokemon_battle_free)
        }
        player.setVolume(0.75f, 0.75f)
        // When muted, the icon shows the sound-on action and the player is created but not
        // started.
        if (settings.getBoolean("q_pokemon_mute", false)) {
            animationHelper.setIconResource(muteButton, R.drawable.ic_action_sound_on9)
        } else {
            animationHelper.setIconResource(muteButton, R.drawable.ic_action_sound_off9)
            player.start()
        }
        // Clearing the flag makes the next showing, after onDismiss saves it, use the _free
        // tracks.
        virgin = false
        muteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Toggles the stored mute flag; pause and start resume the same player instead of
                // restarting the track.
                if (settings.getBoolean("q_pokemon_mute", false)) {
                    animationHelper.startImageAnimation(muteButton, R.drawable.ic_action_sound_off)
                    settings.edit().putBoolean("q_pokemon_mute", false).apply()
                    player.start()
                } else {
                    animationHelper.startImageAnimation(muteButton, R.drawable.ic_action_sound_on)
                    settings.edit().putBoolean("q_pokemon_mute", true).apply()
                    player.pause()
                }
            }
        })
        muteButton.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                Toast.makeText(context, "Music of the Pokémon was used only for parody.", Toast.LENGTH_SHORT).show()
                // A long press sets the flag back to true before dismissing, so onDismiss saves it
                // and the plain tracks come back next time.
                virgin = true
                dismiss()
                return true
            }
        })
    }

    // Picks an entry at random, weighted by cost
    private fun pickRandomPokemon(): activity_pokemon.PokemonEntry {
        // pivot is a running total of costs up to index i; the first index whose total reaches the
        // roll is returned. With costs 3, 5 and 2 (sum 10) and a roll of 6: at i=0, 6 > 3, so
        // pivot becomes 8; at i=1, 6 <= 8, so entry 1 is returned.
        var pivot = pokemonList[0].cost
        var costSum = 0
        for (pokemonEntry in pokemonList) {
            costSum += pokemonEntry.cost
        }
        val rolledNumber = BitmapUtilsKt.rollDice(1, costSum, 0)
        for (i in pokemonList.indices) {
            if (rolledNumber <= pivot) {
                Log.v("quest_pokemon", getString(pokemonList[i].nameRes) + "(" + i + "[" + rolledNumber + "/" + costSum + "]"+ "번 째 몬스터) 출현!")
                return pokemonList[i]
            } else {
                pivot += pokemonList[i + 1].cost
            }
        }
        // Reached only if the loop finishes without a match; falls back to the first entry.
        return pokemonList[0]
    }

    fun openInAppPurchase() {
        val i = Intent(context, activity_inapp::class.java)
        startActivity(i)
        Toast.makeText(context, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show()
        dialog!!.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Sets the window to full width and wrap-content height each time the fragment resumes,
     * matching the layout set in onCreateView.
     */
    override fun onResume() {
        super.onResume()
        dialog?.let {
            it.window!!.setLayout(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.dialog_pokemon, container)
        // Preferences must be loaded before the virgin and mainActivity flags below are read from
        // them.
        settings = PreferenceManager.getDefaultSharedPreferences(context)
        dialog!!.window!!.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        virgin = settings.getBoolean("q_poke_virgin", true)
        mainActivity = settings.getBoolean("q_poke_isMainActivity", true)

        wildMonView = rootView.findViewById(R.id.quest_pokemon_img_dev)
        titleView = rootView.findViewById<View>(R.id.title) as TextView
        messageView = rootView.findViewById<View>(R.id.q_pokemon_msg) as TextView

        messageView.setText(if (mainActivity) R.string.quest_pokemon_message else R.string.quest_pokemon_message_short)
        Log.wtf("morse_poke", mainActivity.toString() + ", " + this.javaClass.simpleName)

        if (mainActivity)  {
            wildMon = activity_pokemon.pokemonEntries[0]
            // The name is stored in upper case on the entry itself, and the title, battle text,
            // share text and fled toast all read it.
            wildMon.name = getString(wildMon.nameRes).uppercase(Locale.getDefault())
            titleView.setText(R.string.quest_pokemon_title)
        } else {
            wildMon = pickRandomPokemon()
            wildMon.name = getString(wildMon.nameRes).uppercase(Locale.getDefault())
            titleView.text = String.format(getString(R.string.q_poke_000_title), wildMon.name)
        }
        animationHelper.setIconResource(wildMonView, wildMon.imageRes)
        rootView.findViewById<Button>(R.id.quest_pokemon_choice_1).setOnClickListener { openStore() }
        rootView.findViewById<Button>(R.id.quest_pokemon_choice_2).setOnClickListener { shareResult() }
        rootView.findViewById<Button>(R.id.quest_pokemon_choice_3).setOnClickListener { openInAppPurchase() }
        rootView.findViewById<Button>(R.id.quest_pokemon_choice_4).setOnClickListener { dismissWithToast() }

        // Order matters: the player must exist before initWildMon installs a handler that may stop
        // and release it.
        setupMuteButton()
        initWildMon()

        return rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Window features must be requested before the dialog's content is set, so this happens
        // while the dialog is created.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    /**
     * Called only when the dialog is cancelled (for example with back or an outside tap), not for
     * dismiss calls; in encounter mode, leaving before a win shows a toast saying the monster
     * fled.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (mainActivity.not()) {
            if (defeated.not()) {
                val fledMessage = String.format("야생 %s은(는) 도망쳤다!", wildMon.name)
                Toast.makeText(context, fledMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Saves the track flag as changed by setupMuteButton or by the long press on the mute
        // button.
        settings.edit().putBoolean("q_poke_virgin", virgin).apply()
        // Each showing creates its own player, so this one is released.
        player.release()
    }

    fun openStore() {
        dialog!!.dismiss()
        val url = "https://play.google.com/store/apps/details?id=com.dorderen.translator.jinh"
        val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) }
        Toast.makeText(context, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show()
        startActivity(intent)
    }

    fun shareResult() {
        val i = Intent(Intent.ACTION_SEND)
        i.addCategory(Intent.CATEGORY_DEFAULT)
        // Shares the entry's image through an android.resource URI built from its resource id,
        // typed as PNG, with the title text as the message.
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://com.dorderen.translator.jinh/" + wildMon.imageRes))
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_full))
        val shareText = String.format(getString(R.string.q_poke_000_title), wildMon.name)
        i.putExtra(Intent.EXTRA_TEXT, shareText + "\n\n( link.example/share )")
        i.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name_full))
        i.type = "image/png"
        startActivity(Intent.createChooser(i, getString(R.string.s_etc_share)))
        Toast.makeText(context, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show()
        dialog!!.dismiss()
    }

    /**
     * Open so subclasses can change what the fourth choice does; by default it shows the same
     * toast as the other choices and closes the dialog.
     */
    open fun dismissWithToast() {
        Toast.makeText(context, getString(R.string.quest_pokemon_message_effect), Toast.LENGTH_LONG).show()
        dialog!!.dismiss()
    }
}
