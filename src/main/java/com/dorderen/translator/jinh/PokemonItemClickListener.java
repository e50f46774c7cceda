/*
 * Opens an info dialog for one list row. It reads the entry's appeared and defeated counts from
 * the activity's preferences and shows the name or "???", the image or a placeholder, the dex text
 * and both counts. It then attaches the tap and long-press save listeners to the image, passing
 * itself so they reach the activity and the entry.
 */
package com.dorderen.translator.jinh;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

class PokemonItemClickListener implements View.OnClickListener {
    final activity_pokemon activity;
    final activity_pokemon.PokemonAdapter.PokemonViewHolder holder;
    final activity_pokemon.PokemonEntry entry;
    PokemonItemClickListener(
        activity_pokemon activity,
        activity_pokemon.PokemonAdapter.PokemonViewHolder holder,
        activity_pokemon.PokemonEntry entry
    ) {
        this.activity = activity;
        this.holder = holder;
        this.entry = entry;
    }
    @Override
    @SuppressLint({ "DefaultLocale", "SetTextI18n" })
    public void onClick(View v) {
        // The position is read at click time; the adapter's list is backed by pokemonEntries, so
        // this index names the same entry as entry.
        int index = holder.getAdapterPosition();
        int appeared = activity.prefs.getInt("q_poke_appeared_" + activity_pokemon.pokemonEntries[index].number, 0);
        boolean isFound = (appeared != 0);
        // dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_pokemon_info,
            new LinearLayout(activity), false);
        builder.setTitle(entry.name != null ? entry.name : "???");
        builder.setView(dialogView);
        builder.show();
        View img = dialogView.findViewById(R.id.img);
        // Entries that have not appeared show the q_poke_999 drawable instead of their own image.
        activity.animationHelper.setIconResource(img, isFound ? entry.imageRes : R.drawable.q_poke_999);
        // elements
        TextView dexText = dialogView.findViewById(R.id.dex);
        TextView defeatedText = dialogView.findViewById(R.id.defeated);
        dexText.setText(entry.dexText);
        // %S uppercases each label and %,d groups digits by the default locale, so a count of 1234
        // shows as 1,234.
        defeatedText.setText(String.format("%S: %,d / %S: %,d",
            activity.getString(R.string.q_poke_defeated),
            activity.prefs.getInt("q_poke_defeated_" + entry.number, 0),
            activity.getString(R.string.q_poke_appeared),
            activity.prefs.getInt("q_poke_appeared_" + entry.number, 0)
        ));
        // save image: click
        img.setOnClickListener(new PhotoSaveClickListener(this, isFound));
        // save image: long click
        img.setOnLongClickListener(new PhotoLongClickListener(this));

    }
}
