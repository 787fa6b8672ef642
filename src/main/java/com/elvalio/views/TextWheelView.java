/*
 * Draws a wheel of strings for AbsWheelView, which asks this class for the item count and a row
 * height and then calls drawItem for each row with its centre y. A single Paint is shared by every
 * row, and drawItem switches its colour on each call: black for the selected row, gray for the
 * others. setTextList replaces the list and asks for a redraw.
 */
package com.elvalio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.Collections;
import java.util.List;

import io.itimetraveler.widget.view.AbsWheelView;

/**
 * Wheel of text items; the selected one is drawn in the middle row, darker than its neighbours.
 */
public class TextWheelView extends AbsWheelView {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> textList = Collections.emptyList();

    public TextWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The 18 sp size is turned into pixels with the display metrics, so rows scale with the
        // user's font setting.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public void setTextList(List<String> textList) {
        this.textList = textList;
        invalidate();
    }

    @Override
    protected int getItemCount() {
        return textList.size();
    }

    @Override
    protected int getItemHeight() {
        // A row is twice the text size, so 36 px text gives 72 px rows.
        return Math.round(textPaint.getTextSize() * 2);
    }

    @Override
    protected void drawItem(Canvas canvas, int index, float centerY, boolean selected) {
        textPaint.setColor(selected ? Color.BLACK : Color.GRAY);
        // ascent is negative and descent is positive, so subtracting half their sum centres the
        // glyphs on centerY. With ascent -30 and descent 8, the baseline lands at centerY + 11.
        canvas.drawText(textList.get(index), getWidth() / 2f, centerY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
