package com.elvalio.reactions;

/**
 * States of the reaction view: appearing, waiting for a selection, showing a selected reaction,
 * or disappearing. A null state means the view is hidden.
 */
public abstract class ReactionViewState {

    /**
     * The private constructor means only the classes nested here can extend it, so the set of
     * states is closed.
     */
    private ReactionViewState() {
    }

    public static abstract class Transition extends ReactionViewState {

        private Transition() {
        }

        public static final class Appear extends Transition {
        }

        public static final class Disappear extends Transition {
        }
    }

    public static final class WaitingSelection extends ReactionViewState {
        /**
         * One shared instance is enough because this state carries no data.
         */
        public static final WaitingSelection INSTANCE = new WaitingSelection();

        private WaitingSelection() {
        }
    }

    public static final class Selected extends ReactionViewState {
        private final Reaction reaction;

        public Selected(Reaction reaction) {
            this.reaction = reaction;
        }

        public Reaction getReaction() {
            return reaction;
        }
    }
}
