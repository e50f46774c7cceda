/*
 * Handles a tap on the info dialog's image. When the entry counted as appeared and write-storage
 * permission is held, it passes the entry's image, name, 122 dp converted to pixels and white to
 * BitmapUtilsKt.saveBitmapToDownloads. Otherwise, on API 23 and later, it asks for the permission
 * instead.
 */
package com.dorderen.translator.jinh;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

class PhotoSaveClickListener implements View.OnClickListener {
    final PokemonItemClickListener itemListener;
    final boolean appeared;
    PhotoSaveClickListener(PokemonItemClickListener itemListener, boolean appeared) {
        this.itemListener = itemListener;
        this.appeared = appeared;
    }

    @Override
    public void onClick(View v) {
        // appeared is fixed when PokemonItemClickListener builds this listener, so a tap on an
        // entry that had not appeared then does nothing.
        if (appeared) {
            if (ContextCompat.checkSelfPermission(itemListener.activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                BitmapUtilsKt.saveBitmapToDownloads(
                        itemListener.activity.getApplicationContext(),
                        itemListener.entry.imageRes,
                        itemListener.entry.name,
                        BitmapUtilsKt.dpToPx(
                                122,
                                itemListener.activity.getApplicationContext()),
                        Color.WHITE,
                        "Image saved: " + itemListener.entry.name + ".png"
                );
            } else {
                // Runtime permission requests exist only from API 23, and their result reaches the
                // activity with request code 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemListener.activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            }
        }
    }
}
