/*
 * Robolectric test of the donation screen. At start it checks the unpaid state and a dialog
 * listing four items, and choosing the first item must start no activity and leave the ad-free
 * flag unsaved. A menu key sent through the window must then show a snackbar offering to remove
 * the purchase history.
 */
package com.dorderen.translator.jinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DonationTest {

    @Before
    public void host() throws ReflectiveOperationException {
        // Clears any snackbar queue that earlier tests in this process left behind, so the
        // snackbar checked at the end actually shows.
        MainScreenTest.emptySnackbarQueue();
    }

    @Test
    public void showsUnpaidAndChoosingAnItemLeavesItUnpaid() {
        activity_inapp activity = Robolectric.buildActivity(activity_inapp.class).setup().get();
        // Runs the main-looper work posted during setup before the views and the dialog are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.donation_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.donation_thanks).getVisibility());

        AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(items.isShowing());
        ListView list = items.getListView();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.s_etc_donation_00), list.getAdapter().getItem(0).toString());

        assertNotNull(activity.billingService);
        // A click on position 0 with no view stands for choosing the first item.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ad_free", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.donation_button).getVisibility());

        // the menu key, dispatched through the window, offers to remove the purchase history
        items.dismiss();
        // Key down and key up both go to the decor view, making one full press of the menu key.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Remove the purchase history?", shown.getText().toString());
    }
}
