/*
 * A CoordinatorLayout behavior that lifts its child above a showing Snackbar and puts it back when
 * the Snackbar is removed.
 */
package com.dorderen.translator.jinh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public final class behavior_snack extends CoordinatorLayout.Behavior<View> {

    public behavior_snack( Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn( CoordinatorLayout parent,  View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged( CoordinatorLayout parent,  View child, View dependency) {
        super.onDependentViewChanged(parent, child, dependency);
        // With a Snackbar 150 px tall and no translation, the child moves up 150; as the Snackbar
        // slides down by 150 the offset reaches 0, and min keeps the child from moving below its
        // place.
        child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
        return true;
    }

    @Override
    public void onDependentViewRemoved( CoordinatorLayout parent,  View child, View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        // This is zero when the child's bottom sits at the parent's bottom, restoring its resting
        // place.
        child.setTranslationY(Math.min(0, parent.getBottom() - child.getBottom()));
    }
}
