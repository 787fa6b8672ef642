/*
 * Exposes one shared formatter that turns a reaction index into its label text.
 */
package com.elvalio.reactions;

import kotlin.jvm.functions.Function1;

public final class ReactionLabelsKt {
    private static final Function1<Integer, CharSequence> labelFormatter = ReactionLabelFormatter.INSTANCE;

    public static final Function1 getLabelFormatter() {
        return labelFormatter;
    }
}
