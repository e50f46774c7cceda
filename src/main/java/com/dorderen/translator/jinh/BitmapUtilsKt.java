/*
 * Three independent static helpers with no shared state: a dice-roll total, a dp-to-pixel
 * conversion, and a routine that pads a drawable with a coloured border and saves it as a PNG in
 * the public Download directory.
 */
package com.dorderen.translator.jinh;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class BitmapUtilsKt {
	/**
	 * Each roll is Math.ceil(random * dices), which gives 1..dices because Math.random() is in [0,
	 * 1). It gives 0 only if random returns exactly 0. Example: times 2, dices 6, result 3 gives
	 * two rolls of 1..6, so the total is 5..15. With times zero or negative the loop adds nothing
	 * and only result is returned.
	 */
	public static final int rollDice(int times, int dices, int result) {
		double total = 0;
		for (int i = 0; i < times; i++) {
			total += Math.ceil((Math.random() * dices));
		}
		return (int) total + result;
	}

	public static final int dpToPx(int dp, Context context) {
		Resources resources = context.getResources();
		// Scales by the screen's physical horizontal dpi over the 160 baseline, not by the density
		// bucket. Example: dp 10 with xdpi 320 gives 20.0, which rounds to 20.
		return kotlin.math.MathKt.roundToInt(dp * (resources.getDisplayMetrics().xdpi / 160));
	}

	public static final void saveBitmapToDownloads(Context context, int drawableResId, String title, int inset, int backgroundColor, String messageIfDone) {
		Objects.requireNonNull(title, "title");
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId);
		// The canvas grows by inset on every side. Example: a 48x48 drawable with inset 8 becomes
		// 64x64, and the source is drawn at (8, 8) over the filled background.
		Bitmap bitmap_final = Bitmap.createBitmap(bitmap.getWidth() + inset * 2, bitmap.getHeight() + inset * 2, bitmap.getConfig());
		Canvas canvas = new Canvas(bitmap_final);
		canvas.drawColor(backgroundColor);
		canvas.drawBitmap(bitmap, inset, inset, null);
		String iconsStoragePath = Environment.getExternalStorageDirectory().toString() + "/Download/";
		File sdIconStorageDir = new File(iconsStoragePath);

		try {
			// The title becomes the file name, so an existing file with that name is overwritten.
			String filePath = sdIconStorageDir.toString() + "/" + title + ".png";
			FileOutputStream fileOutputStream = new FileOutputStream(filePath);

			bitmap_final.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

			fileOutputStream.flush();
			fileOutputStream.close();
			if (messageIfDone != null)
				Toast.makeText(context, messageIfDone, Toast.LENGTH_LONG).show();
			// The scan broadcast lets media apps index the new file. On IOException the stack
			// trace is printed and neither the toast nor the broadcast happens.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
