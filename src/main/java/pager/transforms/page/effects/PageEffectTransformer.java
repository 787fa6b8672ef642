package pager.transforms.page.effects;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Cross-fades the pages: the page on its way out fades while the next one fades in at the same
 * place.
 */
public class PageEffectTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Pages a full width or more away are hidden and their offset reset, so a reused page
        // keeps no leftover shift.
        if (position <= -1 || position >= 1) {
            page.setAlpha(0);
            page.setTranslationX(0);
        } else {
            // Half-way through a swipe (position ±0.5) both pages show at alpha 0.5.
            page.setAlpha(1 - Math.abs(position));
            // Cancels the pager's scrolling so both pages stay in place.
            page.setTranslationX(-position * page.getWidth());
        }
    }
}
