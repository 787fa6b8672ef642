// Stand-in for io.itimetraveler.widget.view.AbsWheelView (wheel-picker library, not served by any registry):
// a vertical wheel showing the selected item in the middle row with its neighbours above and below. A drag
// moves the selection by the rows dragged over, a tap above or below the middle row moves it by one.
package io.itimetraveler.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class AbsWheelView extends View {

    private static final int VISIBLE_ITEMS = 3;

    private final Paint dividerPaint = new Paint();
    private final int touchSlop;
    private OnItemSelectedListener onItemSelectedListener;
    private int selectItem;
    private float downY;
    private float dragOffset;

    public interface OnItemSelectedListener {
        void onItemSelected(AbsWheelView parent, int index);
    }

    public AbsWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dividerPaint.setColor(Color.LTGRAY);
    }

    protected abstract int getItemCount();

    protected abstract int getItemHeight();

    /**
     * Draws item index centred vertically on centerY.
     */
    protected abstract void drawItem(Canvas canvas, int index, float centerY, boolean selected);

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /**
     * Selects the item (kept within the items) and reports it to the listener.
     */
    public void setSelectItem(int index) {
        selectItem = Math.max(0, Math.min(index, getItemCount() - 1));
        invalidate();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, selectItem);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        float center = getHeight() / 2f;
        canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, dividerPaint);
        canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, dividerPaint);
        int reach = getHeight() / (2 * itemHeight) + 1;
        for (int i = selectItem - reach; i <= selectItem + reach; i++) {
            if (i >= 0 && i < getItemCount()) {
                drawItem(canvas, i, center + dragOffset + (i - selectItem) * itemHeight, i == selectItem);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset = event.getY() - downY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                dragOffset = 0;
                int steps;
                if (Math.abs(event.getY() - downY) < touchSlop) {
                    float center = getHeight() / 2f;
                    steps = event.getY() < center - getItemHeight() / 2f ? -1 : event.getY() > center + getItemHeight() / 2f ? 1 : 0;
                    performClick();
                } else {
                    steps = Math.round((downY - event.getY()) / getItemHeight());
                }
                if (steps != 0) {
                    setSelectItem(selectItem + steps);
                } else {
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
