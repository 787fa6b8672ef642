package com.elvalio.reactions;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Collects the reactions and the look of the popup, then builds its {@link ReactionPopupConfig}.
 */
public final class ReactionPopupBuilder {
    private final Context context;
    private int[] reactions;
    /**
     * Used when setReactionTextProvider is never called.
     */
    private Function1<Integer, CharSequence> reactionTextProvider = ReactionLabelsKt.getLabelFormatter();
    /**
     * Defaults to 0 when unset, which as ARGB is fully transparent.
     */
    private int popupColor;
    /*** In dp */
    private float popupMargin;

    public ReactionPopupBuilder(Context context) {
        this.context = context;
    }

    /**
     * @param reactions The drawable ids of the reactions, in the order of their indexes
     */
    public void setReactions(int[] reactions) {
        this.reactions = reactions;
    }

    /**
     * @param reactionTextProvider Gives the label of a reaction from its index
     */
    public void setReactionTextProvider(Function1<Integer, CharSequence> reactionTextProvider) {
        this.reactionTextProvider = reactionTextProvider;
    }

    public void setPopupColor(int popupColor) {
        this.popupColor = popupColor;
    }

    /**
     * @param popupMargin Space in dp between the popup, the screen borders and the view it opens from
     */
    public void setPopupMargin(float popupMargin) {
        this.popupMargin = popupMargin;
    }

    public ReactionPopupConfig build() {
        List<Reaction> reactionList = new ArrayList<>();
        // setReactions must be called before build(), or the loop throws NullPointerException. An
        // empty array gives a popup with no icons.
        for (int drawableId : reactions) {
            // An unknown id throws Resources.NotFoundException. Each build() makes new Drawable
            // instances.
            reactionList.add(new Reaction(context.getDrawable(drawableId)));
        }
        // dp to px, rounded. Example: 8 dp at density 2.75 is 22 px.
        int margin = Math.round(popupMargin * context.getResources().getDisplayMetrics().density);
        return new ReactionPopupConfig(reactionList, reactionTextProvider, popupColor, margin);
    }
}
