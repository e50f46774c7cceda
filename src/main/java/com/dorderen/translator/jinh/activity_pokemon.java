/*
 * Shows a scrollable list of the fixed entry table, taking each entry's progress from
 * SharedPreferences keys "q_poke_appeared_<number>" and "q_poke_defeated_<number>". onCreate
 * builds the adapter and the interstitial ad and stores both in static fields. The static
 * BattleDialog uses them: on dismissal it refreshes the list, recounts appeared and defeated
 * entries from its settings, and stores an achievement flag once all are defeated. Each bound row
 * reveals its name only after the entry has appeared, and hands taps to PokemonItemClickListener,
 * which opens the detail dialog.
 */
package com.dorderen.translator.jinh;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;

/**
 * The entry table and adapter are static so that the static nested BattleDialog can reach them
 * without an activity reference.
 */
public class activity_pokemon
        extends AppCompatActivity
{
    /**
     * Assigned anew in each onCreate and read by BattleDialog.dismissWithToast, which therefore
     * relies on an activity having been created first; it holds the ad of whichever activity was
     * created last.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Set in onCreate before any row binds; the adapter and PokemonItemClickListener read the
     * appeared and defeated counts from it, and the default of 0 means never seen.
     */
    SharedPreferences prefs;
    RecyclerView recyclerView;
    /**
     * Static so the static BattleDialog can call notifyDataSetChanged; it points to the adapter
     * built by the latest onCreate.
     */
    static PokemonAdapter adapter;
    /**
     * One dialog instance per activity, shown again on each battle tap.
     */
    BattleDialog battleDialog = new BattleDialog();
    /**
     * PokemonItemClickListener reaches this through its activity reference to set the dialog
     * image.
     */
    MorseUtils.AnimationHelper animationHelper = new MorseUtils.AnimationHelper();
    /**
     * Thin wrapper over findViewById, used for the toolbar and the battle button.
     */
    private View findView(int id) {
        return super.findViewById(id);
    }
    /**
     * Each entry's number equals its array index, 0 through 41 for 42 entries. BattleDialog builds
     * keys from the loop index, and PokemonItemClickListener indexes this array by adapter
     * position, so adding or reordering entries without matching numbers would mix up counts.
     * Setter order inside a chain does not matter, as each setter assigns one field.
     */
    static PokemonEntry pokemonEntries[] = new PokemonEntry [] {
            new PokemonEntry()
                    .setNumber(0)
                    .setNameRes(R.string.q_poke_000)
                    .setPoints(719)
                    .setCost(10)
                    .setImageRes(R.drawable.quest_pokemon_icon_0)
                    .setDexRes(R.string.q_poke_000_dex),
            new PokemonEntry()
                    .setNumber(1)
                    .setNameRes(R.string.q_poke_001)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_001)
                    .setDexRes(R.string.q_poke_001_dex),
            new PokemonEntry()
                    .setNumber(2)
                    .setNameRes(R.string.q_poke_002)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_002)
                    .setDexRes(R.string.q_poke_002_dex),
            new PokemonEntry()
                    .setNumber(3)
                    .setNameRes(R.string.q_poke_003)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_003)
                    .setDexRes(R.string.q_poke_003_dex),
            new PokemonEntry()
                    .setNumber(4)
                    .setNameRes(R.string.q_poke_004)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_004)
                    .setDexRes(R.string.q_poke_004_dex),
            new PokemonEntry()
                    .setNumber(5)
                    .setNameRes(R.string.q_poke_005)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_005)
                    .setDexRes(R.string.q_poke_005_dex),
            new PokemonEntry()
                    .setNumber(6)
                    .setNameRes(R.string.q_poke_006)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_006)
                    .setDexRes(R.string.q_poke_006_dex),
            new PokemonEntry()
                    .setNumber(7)
                    .setNameRes(R.string.q_poke_007)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_007)
                    .setDexRes(R.string.q_poke_007_dex),
            new PokemonEntry()
                    .setNumber(8)
                    .setNameRes(R.string.q_poke_008)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_008)
                    .setDexRes(R.string.q_poke_008_dex),
            new PokemonEntry()
                    .setNumber(9)
                    .setNameRes(R.string.q_poke_009)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_009)
                    .setDexRes(R.string.q_poke_009_dex),
            new PokemonEntry()
                    .setNumber(10)
                    .setNameRes(R.string.q_poke_010)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_010)
                    .setDexRes(R.string.q_poke_010_dex),
            new PokemonEntry()
                    .setNumber(11)
                    .setNameRes(R.string.q_poke_011)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_011)
                    .setDexRes(R.string.q_poke_011_dex),
            new PokemonEntry()
                    .setNumber(12)
                    .setNameRes(R.string.q_poke_012)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_012)
                    .setDexRes(R.string.q_poke_012_dex),
            new PokemonEntry()
                    .setNumber(13)
                    .setNameRes(R.string.q_poke_013)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_013)
                    .setDexRes(R.string.q_poke_013_dex),
            new PokemonEntry()
                    .setNumber(14)
                    .setNameRes(R.string.q_poke_014)
                    .setPoints(1000)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_014)
                    .setDexRes(R.string.q_poke_014_dex),
            new PokemonEntry()
                    .setNumber(15)
                    .setNameRes(R.string.q_poke_015)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_015)
                    .setDexRes(R.string.q_poke_015_dex),
            new PokemonEntry()
                    .setNumber(16)
                    .setNameRes(R.string.q_poke_016)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_016)
                    .setDexRes(R.string.q_poke_016_dex),
            new PokemonEntry()
                    .setNumber(17)
                    .setNameRes(R.string.q_poke_017)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_017)
                    .setDexRes(R.string.q_poke_017_dex),
            new PokemonEntry()
                    .setNumber(18)
                    .setNameRes(R.string.q_poke_018)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_018)
                    .setDexRes(R.string.q_poke_018_dex),
            new PokemonEntry()
                    .setNumber(19)
                    .setNameRes(R.string.q_poke_019)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_019)
                    .setDexRes(R.string.q_poke_019_dex),
            new PokemonEntry()
                    .setNumber(20)
                    .setNameRes(R.string.q_poke_020)
                    .setPoints(100)
                    .setCost(19)
                    .setImageRes(R.drawable.q_poke_020)
                    .setDexRes(R.string.q_poke_020_dex),
            new PokemonEntry()
                    .setNumber(21)
                    .setNameRes(R.string.q_poke_021)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_021)
                    .setDexRes(R.string.q_poke_021_dex),
            new PokemonEntry()
                    .setNumber(22)
                    .setNameRes(R.string.q_poke_022)
                    .setPoints(222)
                    .setCost(22)
                    .setImageRes(R.drawable.q_poke_022)
                    .setDexRes(R.string.q_poke_022_dex),
            new PokemonEntry()
                    .setNumber(23)
                    .setNameRes(R.string.q_poke_023)
                    .setPoints(120)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_023)
                    .setDexRes(R.string.q_poke_023_dex),
            new PokemonEntry()
                    .setNumber(24)
                    .setNameRes(R.string.q_poke_024)
                    .setPoints(220)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_024)
                    .setDexRes(R.string.q_poke_024_dex),
            new PokemonEntry()
                    .setNumber(25)
                    .setNameRes(R.string.q_poke_025)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_025)
                    .setDexRes(R.string.q_poke_025_dex),
            new PokemonEntry()
                    .setNumber(26)
                    .setNameRes(R.string.q_poke_026)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_026)
                    .setDexRes(R.string.q_poke_026_dex),
            new PokemonEntry()
                    .setNumber(27)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_027)
                    .setNameRes(R.string.q_poke_027)
                    .setDexRes(R.string.q_poke_027_dex),
            new PokemonEntry()
                    .setNumber(28)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_028)
                    .setNameRes(R.string.q_poke_028)
                    .setDexRes(R.string.q_poke_028_dex),
            new PokemonEntry()
                    .setNumber(29)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_029)
                    .setNameRes(R.string.q_poke_029)
                    .setDexRes(R.string.q_poke_029_dex),
            new PokemonEntry()
                    .setNumber(30)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_030)
                    .setNameRes(R.string.q_poke_030)
                    .setDexRes(R.string.q_poke_030_dex),
            new PokemonEntry()
                    .setNumber(31)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_031)
                    .setNameRes(R.string.q_poke_031)
                    .setDexRes(R.string.q_poke_031_dex),
            new PokemonEntry()
                    .setNumber(32)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_032)
                    .setNameRes(R.string.q_poke_032)
                    .setDexRes(R.string.q_poke_032_dex),
            new PokemonEntry()
                    .setNumber(33)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_033)
                    .setNameRes(R.string.q_poke_033)
                    .setDexRes(R.string.q_poke_033_dex),
            new PokemonEntry()
                    .setNumber(34)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_034)
                    .setNameRes(R.string.q_poke_034)
                    .setDexRes(R.string.q_poke_034_dex),
            new PokemonEntry()
                    .setNumber(35)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_035)
                    .setNameRes(R.string.q_poke_035)
                    .setDexRes(R.string.q_poke_035_dex),
            new PokemonEntry()
                    .setNumber(36)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_036)
                    .setNameRes(R.string.q_poke_036)
                    .setDexRes(R.string.q_poke_036_dex),
            new PokemonEntry()
                    .setNumber(37)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_037)
                    .setNameRes(R.string.q_poke_037)
                    .setDexRes(R.string.q_poke_037_dex),
            new PokemonEntry()
                    .setNumber(38)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_038)
                    .setNameRes(R.string.q_poke_038)
                    .setDexRes(R.string.q_poke_038_dex),
            new PokemonEntry()
                    .setNumber(39)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_039)
                    .setNameRes(R.string.q_poke_039)
                    .setDexRes(R.string.q_poke_039_dex),
            new PokemonEntry()
                    .setNumber(40)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_040)
                    .setNameRes(R.string.q_poke_040)
                    .setDexRes(R.string.q_poke_040_dex),
            new PokemonEntry()
                    .setNumber(41)
                    .setPoints(100)
                    .setCost(50)
                    .setImageRes(R.drawable.q_poke_041)
                    .setNameRes(R.string.q_poke_041)
                    .setDexRes(R.string.q_poke_041_dex),

    };


    /**
     * Holds static data set through chained setters, plus name and dexText, which stay null until
     * onBindViewHolder fills them for an entry that has appeared; as entries live in a static
     * array, filled values persist for the process.
     */
    public static class PokemonEntry {
        int number;
        /**
         * Null means not yet revealed: the dialog title falls back to "???" and
         * PhotoLongClickListener skips saving while it is null.
         */
        String name;
        int points;
        int cost;
        int timesAppeared;
        int timesDefeated;
        int imageRes;
        int nameRes;
        int dexRes;
        /**
         * Filled together with name from dexRes and shown in the info dialog.
         */
        String dexText;


        /**
         * Every setter returns this so the table can chain calls on one new entry.
         */
        public PokemonEntry setNumber(int number) {
            this.number = number;
            return this;
        }

        public PokemonEntry setNameRes(int nameRes) {
            this.nameRes = nameRes;
            return this;
        }

        public PokemonEntry setPoints(int points) {
            this.points = points;
            return this;
        }

        PokemonEntry setCost(int cost) {
            this.cost = cost;
            return this;
        }

        public PokemonEntry setImageRes(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        PokemonEntry setDexRes(int dexRes) {
            this.dexRes = dexRes;
            return this;
        }
    }

    /**
     * An inner class, so binding can read the activity's prefs and call getString for localized
     * text.
     */
    public class PokemonAdapter extends RecyclerView.Adapter<PokemonAdapter.PokemonViewHolder> {
        private List<PokemonEntry> entries;

        /**
         * Private, so only this activity builds it; onCreate passes Arrays.asList over the static
         * table, a fixed-size list backed by the array, so list positions match array indexes.
         */
        private PokemonAdapter(List<PokemonEntry> entries) {
            this.entries = entries;
        }

        @Override
        public int getItemCount() {
            // Fixed at the table size, 42, because the backing list cannot grow or shrink.
            return entries.size();
        }

        @Override
        @SuppressLint({ "PrivateResource", "DefaultLocale" })
        public void onBindViewHolder(PokemonViewHolder holder, int position) {
            PokemonEntry entry = entries.get(position);
            // Pads to three digits: 7 has length 1 and becomes "007", 23 becomes "023". Any other
            // length leaves the text empty, which the table's numbers 0 to 41 never reach.
            String number = "";
            if (String.valueOf(entry.number).length() == 1) {
                number = String.format("00%d", entry.number);
            } else if (String.valueOf(entry.number).length() == 2) {
                number = String.format("0%d", entry.number);
            }
            holder.numberText.setText(number);
            // Read on every bind, so progress saved elsewhere shows after the next rebind, such as
            // the notifyDataSetChanged in BattleDialog.onDismiss.
            int appeared = prefs.getInt("q_poke_appeared_" + entry.number, 0);
            if (appeared == 0) {
                // Unrevealed entries show a dash line and leave name and dexText as they were, so
                // a never-seen entry stays null for the dialog and long-press checks.
                holder.nameText.setText("\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013");
            } else {
                // %S uppercases the localized name; it is cached on the shared entry for the
                // dialog title and the saved image's file name.
                entry.name = String.format("%S", getString(entry.nameRes));
                holder.nameText.setText(entry.name);
                // %s with one argument copies the string unchanged.
                entry.dexText = String.format("%s", getString(entry.dexRes));
            }
            // marker image for undefeated / defeated entries
            if (prefs.getInt("q_poke_defeated_" + entry.number, 0) == 0) {
                // A zero defeated count picks the new marker; any other value picks the defeated
                // one.
                holder.thumbImage.setImageResource(R.drawable.q_poke_marker_new);
            } else {
                holder.thumbImage.setImageResource(R.drawable.q_poke_marker_defeated);
            }
            // A fresh listener per bind replaces the one from an earlier bind of this recycled
            // holder; it keeps the holder so the position is read at click time.
            holder.wrapView.setOnClickListener(
                    new PokemonItemClickListener(activity_pokemon.this, holder, entry)
            );
        }

        @Override
        public PokemonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView adds the view itself; passing parent
            // still lets the layout's params be resolved.
            View view = inflater.inflate(R.layout.list_pokemon, parent, false);
            return new PokemonViewHolder(view);
        }

        /**
         * Looks up its child views once when created, so each bind only sets values.
         */
        class PokemonViewHolder extends RecyclerView.ViewHolder {
            View wrapView;
            TextView nameText;
            TextView numberText;
            ImageView thumbImage;

            private PokemonViewHolder(View itemView) {
                super(itemView);
                wrapView = itemView.findViewById(R.id.wrap);
                nameText = itemView.findViewById(R.id.name);
                numberText = itemView.findViewById(R.id.no);
                thumbImage = itemView.findViewById(R.id.discovered);
            }
        }
    }

    /**
     * Static, so it reaches the activity's state only through the static adapter and
     * interstitialAd fields; settings and getContext are inherited.
     */
    public static class BattleDialog extends PokemonDialog {
        /**
         * Captured when the dialog is constructed: 42 for the current table.
         */
        int totalCount = pokemonEntries.length;
        int appearedCount;
        int defeatedCount;

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Refreshes the list first, so rows reflect counts written during the battle.
            super.onDismiss(dialog);
            adapter.notifyDataSetChanged();
            int appeared;
            // Both counts reset on each dismissal, so repeated battles recount instead of
            // accumulating.
            appearedCount = 0;
            defeatedCount = 0;
            int defeated;
            // Keys use the loop index i, which matches entry numbers only because the table keeps
            // number equal to position. Any nonzero count counts once, so 5 appearances and 1
            // appearance weigh the same.
            for (int i = 0; i < totalCount; i++) {
                appeared = settings.getInt("q_poke_appeared_" + i, 0);
                if (appeared != 0) {
                    appearedCount++;
                }
                defeated = settings.getInt("q_poke_defeated_" + i, 0);
                if (defeated != 0) {
                    defeatedCount++;
                }
            }
            // Logs the tallies on every dismissal, for example appeared: 10, defeated: 3, all: 42.
            Log.i("quest_pokemon", "appeared: " + appearedCount + ", defeated: " + defeatedCount + ", all: " + totalCount);
            // With all 42 defeated counts nonzero, defeatedCount is 42 and equals totalCount. The
            // toast shows only the first time because achieve_p is then stored true, while the log
            // line repeats on every such dismissal.
            if (defeatedCount == totalCount) {
                if (!settings.getBoolean("achieve_p", false)) {
                    Toast.makeText(getContext(), "YOU ARE THE SSAMZIE-MON MASTER!",
                            Toast.LENGTH_LONG).show();
                    // apply writes asynchronously, but the in-memory value updates at once, so a
                    // quick second dismissal already sees true.
                    settings.edit().putBoolean("achieve_p", true).apply();
                }
                Log.i("quest_pokemon", "YOU ARE THE POKEMON MASTER!");
            }
        }

        @Override
        public void dismissWithToast() {
            // The superclass dismissal runs before the ad. If the ad has not finished loading,
            // none is shown and nothing reloads it here.
            super.dismissWithToast();
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that inflated views
        // use it.
        setTheme(R.style.AppTheme_pokemon);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pokemon);
        // The toolbar becomes the action bar; its up arrow arrives in onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar((Toolbar) findView(R.id.actionbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must be set before the adapter binds rows, which read it; binding happens during layout,
        // later than this line.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        recyclerView = findViewById(R.id.q_poke_list);
        // Replaces the static adapter, so BattleDialog refreshes this activity's list.
        adapter = new PokemonAdapter(Arrays.asList(pokemonEntries));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        findView(R.id.q_poke_battle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes false under q_poke_isMainActivity before showing the dialog, so anything
                // reading that key during the battle sees it.
                prefs.edit().putBoolean("q_poke_isMainActivity", false).apply();
                battleDialog.show(getSupportFragmentManager(), "battleDialog");
            }
        });
        findView(R.id.q_poke_battle).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Stores true under q_poke_virgin. Returning false leaves the long press
                // unconsumed, so releasing the finger can still fire the tap listener above and
                // open the battle dialog.
                prefs.edit().putBoolean("q_poke_virgin", true).apply();
                return false;
            }
        });

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Registers the first two ids of MainActivity.testDeviceIds, so that array needs at least
        // two elements.
        adRequestBuilder.addTestDevice(MainActivity.testDeviceIds[0]);
        adRequestBuilder.addTestDevice(MainActivity.testDeviceIds[1]);
        AdRequest adRequest = adRequestBuilder.build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Loading is asynchronous; BattleDialog.dismissWithToast checks isLoaded before showing
        // the ad.
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen the same way back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * These lifecycle overrides add nothing beyond the superclass calls.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
