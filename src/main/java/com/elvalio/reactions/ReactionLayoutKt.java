package com.elvalio.reactions;

import android.view.ViewGroup;

public final class ReactionLayoutKt {
    public static final int getWidth(ViewGroup.LayoutParams getWidth) {
        return readWidth(getWidth);
    }

    private static final int readWidth(ViewGroup.LayoutParams $this$width) {
        return $this$width.width;
    }

    public static final void setSize(ViewGroup.LayoutParams setSize, int px) {
        applySize(setSize, px);
    }

    private static final void applySize(ViewGroup.LayoutParams $this$size, int px) {
        $this$size.width = px;
        $this$size.height = px;
    }

    /**
     * Linear interpolation between the pair's ints, truncated toward zero: (10, 30) at 0.5 gives
     * 20, and (0, 5) at 0.5 gives 2.
     */
    public static final int interpolateRange(kotlin.Pair interpolateRange, float fraction) {
        return interpolatePair(interpolateRange, fraction);
    }

    private static final int interpolatePair(kotlin.Pair<Integer, Integer> $this$interpolate, float fraction) {
        return lerp((Integer) $this$interpolate.getFirst(), (Integer) $this$interpolate.getSecond(), fraction);
    }

    private static final int lerp(int a, int b, float fraction) {
        return a + ((int) ((b - a) * fraction));
    }
}
