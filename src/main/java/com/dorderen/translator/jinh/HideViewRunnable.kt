/*
 * Sets the held image view to GONE when run, so a posted delay can hide a punch mark.
 */
package com.dorderen.translator.jinh

import android.view.View
import android.widget.ImageView

internal class HideViewRunnable(private val view: ImageView) : Runnable {
    override fun run() {
        view.visibility = View.GONE
    }
}
