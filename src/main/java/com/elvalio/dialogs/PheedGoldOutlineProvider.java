/*
 * Rounded-rectangle outline with a fixed corner radius that follows the view's current size.
 */
package com.elvalio.dialogs;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.elvalio.GlobalApp;

/**
 * Rounded-corner outline of the Gold dialog's pager, sized to the view.
 */
class PheedGoldOutlineProvider extends ViewOutlineProvider {

    private final float radius;

    PheedGoldOutlineProvider(PheedGoldDialogFragment fragment) {
        // Converted to pixels once, when the provider is created. For example, 16 dp at density 3
        // gives a radius of 48 px.
        radius = GlobalApp.dpToPx(fragment.requireContext(), 16);
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // Rebuilt from the view's current width and height each time the outline is asked for, so
        // it follows size changes.
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
