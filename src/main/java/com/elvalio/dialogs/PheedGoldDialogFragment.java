/*
 * Full-screen subscription dialog with an auto-scrolling pager of three feature pages, above three
 * price options and a purchase button. Each price click sets exactly one of three selection flags
 * (three months by default). updatePricingSelection then redraws the borders, text colours and
 * shimmer of the chosen price and decides which description child shows. The purchase button sends
 * the hosting BaseActivity the product id of the selected plan. Prices come from static
 * BaseActivity fields formatted into string resources, and the context kept in onAttach supplies
 * resources and the activity cast.
 */
package com.elvalio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.R;
import com.elvalio.common.BaseActivity;
import com.elvalio.gold.GoldNoAdsFragment;
import com.elvalio.gold.GoldRevealAnonymousFragment;
import com.elvalio.gold.GoldTurboPostFragment;
import com.elvalio.views.CustomViewPager;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import pager.transforms.page.effects.PageEffectTransformer;

import java.util.ArrayList;
import java.util.List;

public class PheedGoldDialogFragment extends DialogFragment implements View.OnClickListener,
                                                            ViewPager.OnPageChangeListener{
    private Context context;
    private LinearLayout descriptionLayout;
    /**
     * The three flags act as a single choice: every price case in onClick sets one true and the
     * other two false. Three months starts selected, so the first render highlights it.
     */
    private boolean threeMonthsSelected = true, monthlySelected = false, weeklySelected = false;
    /**
     * Holds the shimmers started on the highlighted price's texts. stopShimmers cancels and
     * empties them before each redraw.
     */
    private List<Shimmer> shimmerAnimators = new ArrayList<>();
	private LinearLayout pricingLayout;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Set in onStart, once the dialog window exists, so the dialog fills the screen in
            // both directions.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.price_3_months:
                threeMonthsSelected = true;
                monthlySelected = false;
                weeklySelected = false;
                updatePricingSelection();
                break;
            case R.id.price_1_month:
                threeMonthsSelected = false;
                weeklySelected = false;
                monthlySelected = true;
                updatePricingSelection();
                break;
            case R.id.price_1_week:
                weeklySelected = true;
                threeMonthsSelected = false;
                monthlySelected = false;
                updatePricingSelection();
                break;
            case R.id.btn_purchase:
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.scale));
                startPurchase();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature runs before the view becomes the dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_fragment_pheed_gold, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupPager(view);
        if (getDialog().getWindow() != null) {
            // A transparent window background lets only the inflated layout's own drawing show.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        pricingLayout = view.findViewById(R.id.pricing_pheed_gold);
        LinearLayout threeMonthsLayout = pricingLayout.findViewById(R.id.price_3_months);
        LinearLayout oneMonthLayout = pricingLayout.findViewById(R.id.price_1_month);
        LinearLayout oneWeekLayout = pricingLayout.findViewById(R.id.price_1_week);

        threeMonthsLayout.setOnClickListener(this);
        oneMonthLayout.setOnClickListener(this);
        oneWeekLayout.setOnClickListener(this);

        TextView priceWeekTxt = oneWeekLayout.findViewById(R.id.price_txt_1_week);
        TextView priceMonthTxt = oneMonthLayout.findViewById(R.id.price_txt_1_month);
        TextView price3MTxt = threeMonthsLayout.findViewById(R.id.price_txt_3_months);

        // Each string resource serves as the format pattern for a static BaseActivity price. The
        // texts are filled once, when the view is created.
        priceWeekTxt.setText(String.format(getString(R.string.one_week_pricing), BaseActivity.priceCheap));
        priceMonthTxt.setText(String.format(getString(R.string.one_month_pricing), BaseActivity.priceMonthly));
        price3MTxt.setText(String.format(getString(R.string.three_month_pricing), BaseActivity.priceThreeMonths));

        descriptionLayout = view.findViewById(R.id.desc_subscriptions);

        LinearLayout purchaseLayout = view.findViewById(R.id.linear_purchase);
        View btnPurchase = purchaseLayout.findViewById(R.id.btn_purchase);
        btnPurchase.setOnClickListener(this);

        // First render; pricingLayout and descriptionLayout are already set above, and
        // updatePricingSelection needs both.
        updatePricingSelection();
    }

    private void setupPager(View view) {
        CustomViewPager viewPager = view.findViewById(R.id.viewpagerPheedGold);
        SubscriptionPagerAdapter pagerAdapter = new SubscriptionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Passing true to setPageTransformer draws the pages in reverse order for the effect
        // transformer.
        viewPager.setPageTransformer(true, new PageEffectTransformer());
        viewPager.setPagingEnabled(true);
        viewPager.startAutoScroll();
        // The outline provider, together with setClipToOutline, clips the pager's drawing to the
        // outline shape.
        viewPager.setOutlineProvider(new PheedGoldOutlineProvider(this));
        viewPager.setClipToOutline(true);
        // The page-change callbacks here are empty, so scrolling does not affect the price
        // selection.
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Index 0 goes with three months and 1 with monthly; weekly and no selection pass -1. For
     * example, with monthly selected, child 1 becomes visible and plays the scale animation, while
     * the others turn INVISIBLE and so keep their space in the layout.
     */
    private void updateDescription(int index) {
        // -1 hides every description child; otherwise only that child is shown and animated.
        if (index == -1) {
            for (int k = 0; k < descriptionLayout.getChildCount(); k++) {
                descriptionLayout.getChildAt(k).setVisibility(View.INVISIBLE);
            }
        } else {
            for (int k = 0; k < descriptionLayout.getChildCount(); k++) {
                if (k == index) {
                    descriptionLayout.getChildAt(k).setVisibility(View.VISIBLE);
                    descriptionLayout.getChildAt(k).startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale));
                } else {
                   descriptionLayout.getChildAt(k).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Only direct ShimmerTextView children change. Highlighting plays the scale animation, turns
     * the text blue and runs one 1000 ms shimmer with repeat count 0, which is recorded so the
     * next redraw can cancel it. Unhighlighting only sets the text grey.
     */
    private void setPriceHighlighted(LinearLayout layout, boolean highlight) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ShimmerTextView) {
                if (highlight) {
                    child.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale));
                    ShimmerTextView shimmerTxt = (ShimmerTextView) child;
                    shimmerTxt.setTextColor(ContextCompat.getColor(context, R.color.blue_theme));
                    Shimmer shimmer = new Shimmer();
                    shimmer.setDuration(1000L);
                    shimmer.setRepeatCount(0);
                    shimmer.start(shimmerTxt);
                    shimmerAnimators.add(shimmer);
                } else {
                    ShimmerTextView txt = (ShimmerTextView) child;
                    txt.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                }
            }
        }
    }

    private void startPurchase() {
        // When no flag is set, no purchase is started.
        if (threeMonthsSelected || monthlySelected || weeklySelected) {
            if (threeMonthsSelected) {
                ((BaseActivity)context).purchaseProduct("pheed_gold_three_months_93");
            } else if (monthlySelected) {
                ((BaseActivity)context).purchaseProduct("pheed_gold_monthly_93");
            } else {
                ((BaseActivity)context).purchaseProduct("pheed_gold_cheap_93");
            }
        }
    }

    private void stopShimmers() {
        if (!shimmerAnimators.isEmpty()) {
            // Cancelling first and then clearing leaves the list empty, so the next redraw does
            // not cancel the same shimmers again.
            for (int i = 0; i < shimmerAnimators.size(); i++) {
                shimmerAnimators.get(i).cancel();
            }
            shimmerAnimators.clear();
        }
    }

    private void updatePricingSelection() {
        stopShimmers();
        // The three layouts are looked up again from pricingLayout on every call, so this method
        // must run after onViewCreated has set that field.
        LinearLayout threeMonthsLayout = pricingLayout.findViewById(R.id.price_3_months);
        LinearLayout oneMonthLayout = pricingLayout.findViewById(R.id.price_1_month);
        LinearLayout oneWeekLayout = pricingLayout.findViewById(R.id.price_1_week);

        if (threeMonthsSelected) {
            threeMonthsLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_blue_theme));
            oneMonthLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_grey));
            oneWeekLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_grey));
            setPriceHighlighted(threeMonthsLayout, true);
            setPriceHighlighted(oneMonthLayout, false);
            setPriceHighlighted(oneWeekLayout, false);
            updateDescription(0);
        } else if (monthlySelected) {
            threeMonthsLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_grey));
            oneMonthLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_blue_theme));
            oneWeekLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_grey));
            setPriceHighlighted(threeMonthsLayout, false);
            setPriceHighlighted(oneMonthLayout, true);
            setPriceHighlighted(oneWeekLayout, false);
            updateDescription(1);
        } else if (weeklySelected) {
            threeMonthsLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_grey));
            oneMonthLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_grey));
            oneWeekLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_blue_theme));
            setPriceHighlighted(threeMonthsLayout, false);
            setPriceHighlighted(oneMonthLayout, false);
            setPriceHighlighted(oneWeekLayout, true);
            updateDescription(-1);
        } else {
            threeMonthsLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_grey));
            oneMonthLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_grey));
            oneWeekLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_line_straight_grey));
            setPriceHighlighted(threeMonthsLayout, false);
            setPriceHighlighted(oneMonthLayout, false);
            setPriceHighlighted(oneWeekLayout, false);
            updateDescription(-1);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Three fixed pages in order. FragmentPagerAdapter creates them through the child fragment
     * manager passed in setupPager.
     */
    private class SubscriptionPagerAdapter extends FragmentPagerAdapter {

        SubscriptionPagerAdapter(FragmentManager mgr) {
            super(mgr);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    return new GoldRevealAnonymousFragment();
                case 1:
                    return new GoldTurboPostFragment();
                case 2:
                    return new GoldNoAdsFragment();
                default:
                    return null;
            }
        }
    }
}
