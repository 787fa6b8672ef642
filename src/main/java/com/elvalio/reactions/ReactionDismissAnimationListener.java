/*
 * Moves a ReactionViewGroup to its next state once its appear or disappear animation ends. After
 * Appear the view waits for a selection. After Disappear it is set to GONE, its state is cleared
 * and its dismiss listener runs if one is set. The transition is fixed at construction, so the
 * listener reacts to the animation it was made for rather than the view's state at the end.
 */
package com.elvalio.reactions;

import android.animation.Animator;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReactionDismissAnimationListener implements Animator.AnimatorListener {
    final ReactionViewGroup reactionView;
    final ReactionViewState.Transition state;

    ReactionDismissAnimationListener(ReactionViewGroup reactionView, ReactionViewState.Transition state) {
        this.reactionView = reactionView;
        this.state = state;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Transition kinds other than Appear and Disappear leave the state unchanged.
        ReactionViewState.Transition currentState = this.state;
        if (currentState instanceof ReactionViewState.Transition.Appear) {
            ReactionViewGroup.setCurrentState(this.reactionView, ReactionViewState.WaitingSelection.INSTANCE);
        } else if (currentState instanceof ReactionViewState.Transition.Disappear) {
            this.reactionView.setVisibility(View.GONE);
            ReactionViewGroup.setCurrentState(this.reactionView, null);
            Function0<Unit> dismissListener = this.reactionView.getDismissListener();
            if (dismissListener != null) {
                dismissListener.invoke();
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    /**
     * A cancelled Animator still calls onAnimationEnd, so the state change above also happens
     * after a cancel.
     */
    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
