package com.elvalio.reactions;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * What the reactions popup shows, made by {@link ReactionPopupBuilder}.
 */
public final class ReactionPopupConfig {
    /**
     * The list is stored as given. Its indexes are the ones passed to textFormatter and reported
     * to the listener.
     */
    private final List<Reaction> reactions;
    private final Function1<Integer, CharSequence> textFormatter;
    private final int popupColor;
    /*** Space in pixels between the popup, the screen borders and the view it opens from */
    private final int popupMargin;

    /**
     * Package-private, so only the builder creates configs.
     */
    ReactionPopupConfig(List<Reaction> reactions, Function1<Integer, CharSequence> textFormatter,
                        int popupColor, int popupMargin) {
        this.reactions = reactions;
        this.textFormatter = textFormatter;
        this.popupColor = popupColor;
        this.popupMargin = popupMargin;
    }

    public List<Reaction> getReactions() {
        return reactions;
    }

    public Function1<Integer, CharSequence> getTextFormatter() {
        return textFormatter;
    }

    public int getPopupColor() {
        return popupColor;
    }

    public int getPopupMargin() {
        return popupMargin;
    }
}
