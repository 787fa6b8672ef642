package com.elvalio.reactions;

import android.graphics.drawable.Drawable;

/**
 * One reaction of the popup, shown as its image.
 */
public final class Reaction {
    private final Drawable image;

    /**
     * equals is not overridden, so the popup tells reactions apart by instance.
     */
    public Reaction(Drawable image) {
        this.image = image;
    }

    public Drawable getImage() {
        return image;
    }
}
