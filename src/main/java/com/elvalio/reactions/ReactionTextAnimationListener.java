/*
 * When an animation ends, shows the label of the selected reaction under the reaction view. It
 * finds the reaction's index in the view group's current reaction list, formats it with the
 * configured text formatter, makes the label visible and requests a new layout. With no selection,
 * or a selection without a reaction, nothing changes.
 */
package com.elvalio.reactions;

import android.animation.Animator;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ReactionTextAnimationListener implements Animator.AnimatorListener {
    final ReactionViewGroup reactionView;
    final List reactions;
    final ReactionViewState.Selected selection;

    ReactionTextAnimationListener(ReactionViewGroup reactionView, List reactions, ReactionViewState.Selected selection) {
        this.reactionView = reactionView;
        this.reactions = reactions;
        this.selection = selection;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        Reaction selectedReaction;
        ReactionViewState.Selected selected = this.selection;
        if (selected == null || (selectedReaction = selected.getReaction()) == null) {
            return;
        }
        TextView tvLabel = ReactionViewGroup.getReactionText(this.reactionView);
        Function1 formatLabel = ReactionViewGroup.getConfig(this.reactionView).getTextFormatter();
        List reactionList = ReactionViewGroup.getReactions(this.reactionView);

        // indexOf returns -1 when the selected reaction is not in the current list, and the
        // formatter is then called with -1. A null result leaves the label's text and visibility
        // untouched.
        CharSequence formatted = (CharSequence) formatLabel.invoke(reactionList.indexOf(selectedReaction));
        if (formatted != null) {
            tvLabel.setText(formatted);
            ReactionViewGroup.getReactionText(this.reactionView).setVisibility(View.VISIBLE);
            // Showing the label changes the group's measured size, so a new layout is requested.
            this.reactionView.requestLayout();
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
