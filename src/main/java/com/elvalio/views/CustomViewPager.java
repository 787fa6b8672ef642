/*
 * ViewPager that can ignore swipes and can advance itself every four seconds, looping back to the
 * first page.
 */
package com.elvalio.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    private int currentPage = 0;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        final long delay = 4000;
        // Each run reposts itself, so one call starts an endless chain; a second call starts
        // another.
        postDelayed(() -> {
            // Wraps to 0 once past the last page: with 3 pages the order is 0, 1, 2, 0. It throws
            // NullPointerException if no adapter is set.
            if (currentPage >= Objects.requireNonNull(getAdapter()).getCount()) currentPage = 0;
            setCurrentItem(currentPage);
            currentPage++;
            startAutoScroll();
        }, delay);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off both touch methods return false, so swipes do nothing while
        // setCurrentItem still works.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);

    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
