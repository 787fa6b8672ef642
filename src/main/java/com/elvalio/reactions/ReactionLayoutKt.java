/*
 * Helpers for reaction layout sizes; each public method delegates to a private one. They read a
 * width, set a square size, or pick an int between the two ends of a pair by fraction.
 */
package com.elvalio.reactions;

import android.view.ViewGroup;

public final class ReactionLayoutKt {
    public static final int getWidth(ViewGroup.LayoutParams params) {
        return readWidth(params);
    }

    private static final int readWidth(ViewGroup.LayoutParams params) {
        return params.width;
    }

    public static final void setSize(ViewGroup.LayoutParams params, int px) {
        applySize(params, px);
    }

    private static final void applySize(ViewGroup.LayoutParams params, int px) {
        // Width and height get the same value, so the view is always made square.
        params.width = px;
        params.height = px;
    }

    public static final int interpolateRange(kotlin.Pair range, float fraction) {
        return interpolatePair(range, fraction);
    }

    private static final int interpolatePair(kotlin.Pair<Integer, Integer> range, float fraction) {
        // Both pair elements are unboxed, so a null element throws a NullPointerException.
        return lerp((Integer) range.getFirst(), (Integer) range.getSecond(), fraction);
    }

    private static final int lerp(int a, int b, float fraction) {
        // The cast truncates toward zero: from 10 to 30 at 0.5 gives 10 + 10 = 20, and from 10 to
        // 0 at 0.95 gives 10 + (int) -9.5 = 1. Fractions outside 0 to 1 extrapolate past the ends.
        return a + ((int) ((b - a) * fraction));
    }
}
