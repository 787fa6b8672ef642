package com.elvalio.reactions;

import kotlin.jvm.functions.Function1;

/**
 * Default label of a reaction: none, so no text is shown.
 */
final class ReactionLabelFormatter implements Function1<Integer, CharSequence> {
    /**
     * The formatter holds no state, so one shared instance serves every popup.
     */
    public static final ReactionLabelFormatter INSTANCE = new ReactionLabelFormatter();

    private ReactionLabelFormatter() {
    }

    @Override
    public CharSequence invoke(Integer index) {
        // Returns null, not an empty string, for every index.
        return null;
    }
}
