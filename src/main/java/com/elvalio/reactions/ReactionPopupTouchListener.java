/*
 * Turns the touch events of one view into reaction choices. ACTION_DOWN arms a delayed runnable on
 * the main thread, and if the finger is still down when it fires, the popup opens over the view.
 * While open, moves go to ReactionViewGroup to update the selection, and the release asks it which
 * icon is under the finger. The popup window is full-screen and transparent, and the group places
 * its box itself. The window closes only when the group calls its dismiss listener.
 */
package com.elvalio.reactions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import kotlin.Unit;

/**
 * Set on a view: a long press opens the reactions popup, the finger selects a reaction and
 * releasing it on an icon chooses that reaction's index. A plain tap chooses -2.
 */
public final class ReactionPopupTouchListener implements View.OnTouchListener {
    private final Context context;
    private final ReactionSelectedListener reactionSelectedListener;
    private final ReactionViewGroup reactionView;
    private final PopupWindow popupWindow;
    /**
     * Posting on the main looper makes showPopup run on the UI thread, the same thread as onTouch.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in one field so ACTION_DOWN, ACTION_UP and ACTION_CANCEL can remove the exact runnable
     * that was posted.
     */
    private final Runnable longPress = this::showPopup;
    private View anchor;
    /*** Whether the popup was opened by the current touch */
    private boolean longPressed;

    public ReactionPopupTouchListener(Context context, ReactionPopupConfig config,
                                      ReactionSelectedListener reactionSelectedListener) {
        this.context = context;
        this.reactionSelectedListener = reactionSelectedListener;
        reactionView = new ReactionViewGroup(context, config);
        // Full-screen, so the group can place its box anywhere using screen coordinates.
        popupWindow = new PopupWindow(reactionView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The group calls this at the end of its disappear animation, so the window closes only
        // after the fade-out instead of cutting it short.
        reactionView.setDismissListener(() -> {
            popupWindow.dismiss();
            return Unit.INSTANCE;
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                anchor = v;
                longPressed = false;
                // Removes any runnable left from a previous gesture before arming a new one.
                handler.removeCallbacks(longPress);
                // Uses the system long-press delay. A release or cancel before it fires removes
                // the runnable, so the popup never opens.
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves before the popup opens are ignored, so the finger can drift during the
                // wait.
                if (longPressed) {
                    reactionView.onMove(event.getRawX(), event.getRawY());
                }
                break;

            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (!longPressed) {
                    reactionSelectedListener.onReactChosen(context, -2);
                } else {
                    // Uses raw screen coordinates, which match the box position the group stored
                    // in screen terms.
                    int index = reactionView.getReactionIndexAt(event.getRawX(), event.getRawY());
                    // A release over no icon (-1) chooses nothing, but the popup is still
                    // dismissed.
                    if (index >= 0) {
                        reactionSelectedListener.onReactChosen(context, index);
                    }
                    dismiss();
                }
                longPressed = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                longPressed = false;
                dismiss();
                break;
        }
        // Consumes every event, so the view itself never receives these touches.
        return true;
    }

    private void showPopup() {
        // Set first, so the ACTION_MOVE and ACTION_UP events that follow treat the gesture as a
        // reaction pick and not as a tap.
        longPressed = true;
        // The list holding the view must not take the finger while a reaction is picked.
        anchor.getParent().requestDisallowInterceptTouchEvent(true);
        reactionView.show(anchor);
        // Shown at 0,0 with no gravity, so the full-screen window covers the screen and the box
        // appears where show placed it.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
    }

    public boolean isShowing() {
        // Stays true during the fade-out, because the window closes only when that animation ends.
        return popupWindow.isShowing();
    }

    public void dismiss() {
        // Goes through the group's disappear animation. The window itself is closed by the
        // listener set in the constructor.
        reactionView.dismiss();
    }
}
