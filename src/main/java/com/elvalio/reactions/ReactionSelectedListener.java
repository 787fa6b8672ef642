/*
 * Callback receiving the context and the index of the reaction the user chose.
 */
package com.elvalio.reactions;

import android.content.Context;

public interface ReactionSelectedListener {
    void onReactChosen(Context context, int index);
}
