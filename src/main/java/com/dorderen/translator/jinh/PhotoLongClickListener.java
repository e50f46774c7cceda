package com.dorderen.translator.jinh;

import android.graphics.Color;
import android.view.View;

/**
 * A long press saves without the tap's permission check. It passes 0 where a tap passes 122 dp in
 * pixels.
 */
class PhotoLongClickListener implements View.OnLongClickListener {
    final PokemonItemClickListener itemListener;

    PhotoLongClickListener(PokemonItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public boolean onLongClick(View v) {
        // An entry that has never appeared has no name to save under, so nothing is saved.
        if (itemListener.entry.name == null)
            return true;
        BitmapUtilsKt.saveBitmapToDownloads(
            itemListener.activity.getApplicationContext(),
                itemListener.entry.imageRes,
                itemListener.entry.name,
                0,
                Color.WHITE,
                "Image saved: " + itemListener.entry.name + ".png"
        );
        // Returning true consumes the long press, so the tap listener does not also fire on
        // release.
        return true;
    }

}
