/*
 * Builds its children once, when it is constructed: a rounded background, one ImageView per
 * reaction and a hidden label. show computes the box's top-left corner in screen coordinates from
 * the anchor, and onLayout converts that corner to local coordinates. currentState moves between
 * the appear and disappear transitions, Selected and WaitingSelection, and each change first ends
 * the running animation through endAnimation. Fades come from startAnimation for transition states
 * only, while a selection scales its icon. The static accessors give the animation listener
 * classes of this package access to the private state.
 */
package com.elvalio.reactions;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Full-screen content of the reactions popup: a rounded box with one icon per reaction, in a row,
 * and the label of the selected reaction above it. The box is placed in screen coordinates, so
 * icons are found from the finger's raw position even before the view is laid out.
 */
@SuppressLint("ViewConstructor")
public final class ReactionViewGroup extends ViewGroup {
    /**
     * Milliseconds, used for the appear, disappear and selection animations.
     */
    private static final long ANIMATION_DURATION = 100L;
    /**
     * The selected icon grows to 130% of its size.
     */
    private static final float SELECTED_SCALE = 1.3F;

    private final ReactionPopupConfig config;
    private final List<Reaction> reactions;
    private final List<ImageView> icons = new ArrayList<>();
    private final View background;
    private final TextView reactionText;
    private final int iconSize;
    private final int iconSpacing;
    private final int padding;
    private final int dialogWidth;
    private final int dialogHeight;
    /*** Top left corner of the box, on screen */
    private int dialogX;
    private int dialogY;
    private ReactionViewState currentState;
    private ValueAnimator currentAnimation;
    private Function0<Unit> dismissListener;

    public ReactionViewGroup(Context context, ReactionPopupConfig config) {
        super(context);
        this.config = config;
        this.reactions = config.getReactions();
        float density = getResources().getDisplayMetrics().density;
        // Sizes in pixels from fixed dp values. At density 2 the icons are 80 px and the spacing
        // and padding are 16 px each.
        iconSize = Math.round(40 * density);
        iconSpacing = Math.round(8 * density);
        padding = Math.round(8 * density);
        // Padding on both sides, the icons, and one gap between each pair of neighbors. With 3
        // reactions at density 2: 32 + 240 + 32 = 304 px wide, and the height below is 32 + 80 =
        // 112 px.
        dialogWidth = 2 * padding + reactions.size() * iconSize + (reactions.size() - 1) * iconSpacing;
        dialogHeight = 2 * padding + iconSize;

        GradientDrawable box = new GradientDrawable();
        box.setColor(config.getPopupColor());
        // Half the height, so the ends of the box are fully round.
        box.setCornerRadius(dialogHeight / 2F);
        background = new View(context);
        background.setBackground(box);
        // Added first, so it is drawn beneath the icons and the label.
        addView(background);

        for (Reaction reaction : reactions) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(reaction.getImage());
            icons.add(icon);
            addView(icon);
        }

        GradientDrawable textBox = new GradientDrawable();
        textBox.setColor(0xCC000000);
        textBox.setCornerRadius(padding);
        reactionText = new TextView(context);
        reactionText.setTextColor(Color.WHITE);
        reactionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        reactionText.setPadding(padding, 0, padding, 0);
        reactionText.setBackground(textBox);
        // Hidden until a reaction is selected. onMove and show hide it again on each change.
        reactionText.setVisibility(GONE);
        addView(reactionText);
    }

    public Function0<Unit> getDismissListener() {
        return dismissListener;
    }

    public void setDismissListener(Function0<Unit> dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Package-private static accessors that take the view as an argument and reach its private
     * fields.
     */
    static void setCurrentState(ReactionViewGroup view, ReactionViewState state) {
        view.currentState = state;
    }

    static TextView getReactionText(ReactionViewGroup view) {
        return view.reactionText;
    }

    static ReactionPopupConfig getConfig(ReactionViewGroup view) {
        return view.config;
    }

    static List<Reaction> getReactions(ReactionViewGroup view) {
        return view.reactions;
    }

    /**
     * Places the box above the anchor (below it when there is no room) and lets it appear.
     */
    void show(View anchor) {
        // Finishes any running animation before the state is reset, so that animation's listener
        // runs before the new appear begins.
        endAnimation();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int margin = config.getPopupMargin();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Aligns the box's left edge with the anchor, clamped to the screen margins. For example,
        // with width 1080, margin 16, box 304 and anchor x 900: min(900, 760) = 760, and max(16,
        // 760) = 760.
        dialogX = Math.max(margin, Math.min(location[0], screenWidth - margin - dialogWidth));
        // For example, anchor y 300, margin 16, height 112: top = 172, which is at least 128, so
        // the box goes above. With anchor y 200, top would be 72, so the box moves below the
        // anchor.
        int top = location[1] - margin - dialogHeight;
        // The room above the box is kept for the label.
        dialogY = top >= margin + dialogHeight ? top : location[1] + anchor.getHeight() + margin;

        // Resets any enlarged icon left over from the previous opening.
        for (ImageView icon : icons) {
            icon.setScaleX(1F);
            icon.setScaleY(1F);
        }
        reactionText.setVisibility(GONE);
        setVisibility(VISIBLE);
        // Triggers onLayout so the children move to the new dialogX and dialogY.
        requestLayout();

        ReactionViewState.Transition state = new ReactionViewState.Transition.Appear();
        // Must be set before startAnimation, which only adds the fade for Transition states.
        currentState = state;
        startAnimation(ValueAnimator.ofFloat(0F, 1F), new ReactionDismissAnimationListener(this, state));
    }

    /**
     * Selects the reaction under the finger, or none when the finger is on no icon.
     */
    void onMove(float rawX, float rawY) {
        // Ignored before the first show and during the fade-out, so late moves cannot select
        // anything.
        if (currentState == null || currentState instanceof ReactionViewState.Transition.Disappear) {
            return;
        }
        int index = getReactionIndexAt(rawX, rawY);
        Reaction reaction = index >= 0 ? reactions.get(index) : null;
        Reaction selected = currentState instanceof ReactionViewState.Selected
                ? ((ReactionViewState.Selected) currentState).getReaction() : null;
        // Compares the same Reaction instances from the list, so staying on the same icon, or
        // staying off all icons, does not restart the animation.
        if (reaction == selected) {
            return;
        }
        // Ends the previous selection's animation and clears its label and scale before a new
        // state is chosen.
        endAnimation();
        reactionText.setVisibility(GONE);
        for (ImageView icon : icons) {
            icon.setScaleX(1F);
            icon.setScaleY(1F);
        }
        if (reaction == null) {
            // The finger left every icon: nothing is selected and no animation runs.
            currentState = ReactionViewState.WaitingSelection.INSTANCE;
            return;
        }

        ReactionViewState.Selected state = new ReactionViewState.Selected(reaction);
        currentState = state;
        ImageView icon = icons.get(index);
        // Scales from 1 to 1.3. Selected is not a Transition, so startAnimation adds no fade to
        // it.
        ValueAnimator animation = ValueAnimator.ofFloat(1F, SELECTED_SCALE);
        animation.addUpdateListener(animator -> {
            icon.setScaleX((float) animator.getAnimatedValue());
            icon.setScaleY((float) animator.getAnimatedValue());
        });
        startAnimation(animation, new ReactionTextAnimationListener(this, reactions, state));
    }

    /**
     * Lets the box disappear; the dismiss listener runs at the end.
     */
    void dismiss() {
        // Makes repeated calls harmless and does nothing when the box was never shown.
        if (currentState == null || currentState instanceof ReactionViewState.Transition.Disappear) {
            return;
        }
        endAnimation();
        ReactionViewState.Transition state = new ReactionViewState.Transition.Disappear();
        currentState = state;
        // Fades from 1 to 0. The listener ends in the dismiss callback that closes the window.
        startAnimation(ValueAnimator.ofFloat(1F, 0F), new ReactionDismissAnimationListener(this, state));
    }

    /**
     * @return The index of the reaction whose icon is at the given screen position, or -1
     */
    int getReactionIndexAt(float rawX, float rawY) {
        // Uses only the stored screen corner and the sizes, so it works even before layout.
        // Positions in the padding above or below the icons give -1.
        float y = rawY - dialogY - padding;
        if (y < 0 || y >= iconSize) {
            return -1;
        }
        for (int i = 0; i < reactions.size(); i++) {
            // For example, dialogX 760, padding 16, icon 80, spacing 16: rawX 870 falls in the gap
            // (94 for icon 0, -2 for icon 1) and gives -1, while rawX 900 gives 28 for icon 1 and
            // returns 1.
            float x = rawX - dialogX - getIconLeft(i);
            if (x >= 0 && x < iconSize) {
                return i;
            }
        }
        return -1;
    }

    /*** Left of the icon in the box */
    private int getIconLeft(int index) {
        // Icon i starts after the padding and i icon-plus-gap steps. At density 2, icon 2 starts
        // at 16 + 2 * 96 = 208.
        return padding + index * (iconSize + iconSpacing);
    }

    /**
     * Appear and disappear animations fade the whole view; the selection one also scales its icon.
     */
    private void startAnimation(ValueAnimator animation, Animator.AnimatorListener listener) {
        // Reads currentState, so callers must set the new state before calling this.
        if (currentState instanceof ReactionViewState.Transition) {
            animation.addUpdateListener(animator -> setAlpha((float) animator.getAnimatedValue()));
        }
        animation.setDuration(ANIMATION_DURATION);
        animation.addListener(listener);
        // Stored so the next endAnimation can end it.
        currentAnimation = animation;
        animation.start();
    }

    /*** Ends the running animation at once, so its listener moves to the next state */
    private void endAnimation() {
        // The field is cleared before end runs, and end runs the animation's end listeners
        // immediately.
        ValueAnimator animation = currentAnimation;
        currentAnimation = null;
        if (animation != null && animation.isStarted()) {
            animation.end();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the whole size it is offered, which is the full-screen popup, since the box is
        // placed inside it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        background.measure(MeasureSpec.makeMeasureSpec(dialogWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dialogHeight, MeasureSpec.EXACTLY));
        int iconSpec = MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY);
        for (ImageView icon : icons) {
            icon.measure(iconSpec, iconSpec);
        }
        // Unconstrained, so the label is as wide as its text.
        reactionText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int[] origin = new int[2];
        // Subtracting the view's own screen origin turns the stored screen corner into local
        // coordinates.
        getLocationOnScreen(origin);
        int left = dialogX - origin[0];
        int top = dialogY - origin[1];
        background.layout(left, top, left + dialogWidth, top + dialogHeight);
        for (int i = 0; i < icons.size(); i++) {
            int iconLeft = left + getIconLeft(i);
            icons.get(i).layout(iconLeft, top + padding, iconLeft + iconSize, top + padding + iconSize);
        }

        // The label is centered above the selected icon.
        int index = currentState instanceof ReactionViewState.Selected
                ? reactions.indexOf(((ReactionViewState.Selected) currentState).getReaction()) : 0;
        // Centers the label over the icon. For example, icon left 112, icon size 80 and label
        // width 60 give 112 + 10 = 122 from the box's left.
        int textLeft = left + getIconLeft(index) + (iconSize - reactionText.getMeasuredWidth()) / 2;
        // The label sits half a padding above the box. show leaves room for it by placing the box
        // below the anchor when the space above is short.
        int textBottom = top - padding / 2;
        reactionText.layout(textLeft, textBottom - reactionText.getMeasuredHeight(),
                textLeft + reactionText.getMeasuredWidth(), textBottom);
    }
}
