/*
 * Exercises PheedGoldDialogFragment and the Gold gates under Robolectric, with a fake in-app
 * billing binder and a freshly signed-in backend user per test. setUp seeds BaseActivity's static
 * prices with defaults. When serveBilling runs before an activity is built, the binder's SKU
 * details replace those defaults, which tests detect by waiting for the monthly price to read
 * 2.99. Tests open the dialog from settings, from MainActivity or from Gold-gated buttons, then
 * check the offer pager, the selected offer and the prices. Through buyRequests, GlobalApp.isGold
 * and the backend's me record, they confirm that no Gold state results.
 */
package com.elvalio.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.IInAppBillingService;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.common.BaseActivity;
import com.elvalio.dialogs2.AnswerQuestionDialog;
import com.elvalio.gold.GoldRevealAnonymousFragment;
import com.elvalio.gold.GoldTurboPostFragment;
import com.elvalio.main.activities.MainActivity;
import com.elvalio.objects.Post;
import com.elvalio.settings.activities.SettingsActivity;
import com.elvalio.views.CustomViewPager;
import com.google.gson.JsonObject;
import com.romainpiel.shimmer.ShimmerTextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Gold dialog, with a Play billing service that knows no purchase of this user. */
@RunWith(RobolectricTestRunner.class)
public class PheedGoldDialogFragmentTest {

    /** Play's billing service for an unpaid user: prices, no purchases; every buy is cancelled. */
    static class UnpaidBilling extends IInAppBillingService.Stub {
        /**
         * Records each SKU the app asked to buy, in call order, including those routed through the
         * replace-SKUs and extra-params variants; tests compare it with exact expected lists.
         */
        final List<String> buyRequests = new ArrayList<>();

        /**
         * Returning 0 reports billing as supported for any version, package and type.
         */
        @Override public int isBillingSupported(int v, String pkg, String type) { return 0; }
        @Override public Bundle getSkuDetails(int v, String pkg, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                // The price is picked from the SKU name: a SKU containing "cheap" gets 1.49, one
                // containing "monthly" 2.99, and anything else 6.49, so pheed_gold_three_months_93
                // is priced at 6.49.
                String price = sku.contains("cheap") ? "1.49" : sku.contains("monthly") ? "2.99" : "6.49";
                // Each entry is a hand-built JSON string carrying the SKU id, subs type, price
                // text and EUR currency; the price text is what the dialog's labels are later
                // checked to contain.
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"" + price
                        + "\",\"price_currency_code\":\"EUR\",\"price_amount_micros\":1000000}");
            }
            Bundle b = new Bundle();
            // RESPONSE_CODE 0 reports success for the whole details query.
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }
        @Override public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            // Recording happens before the refusal, so a cancelled buy still shows up in
            // buyRequests.
            buyRequests.add(sku);
            Bundle b = new Bundle();
            // Code 1 is the cancelled answer and no buy intent is put in the bundle, so no
            // purchase screen can follow.
            b.putInt("RESPONSE_CODE", 1);
            return b;
        }
        @Override public Bundle getPurchases(int v, String pkg, String type, String token) {
            // Success with three empty parallel lists means the user owns nothing; the restore
            // test relies on this to see a stored Gold flag cleared.
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
            return b;
        }
        @Override public int consumePurchase(int v, String pkg, String token) { return 8; }
        @Override public int stub(int v, String pkg, String type) { return 3; }
        /**
         * The replace and extra-params buy calls delegate to getBuyIntent, so they are recorded
         * and cancelled in the same way.
         */
        @Override public Bundle getBuyIntentToReplaceSkus(int v, String pkg, List<String> old, String sku, String type, String payload) { return getBuyIntent(v, pkg, sku, type, payload); }
        @Override public Bundle getBuyIntentExtraParams(int v, String pkg, String sku, String type, String payload, Bundle extra) { return getBuyIntent(v, pkg, sku, type, payload); }
        @Override public Bundle getPurchaseHistory(int v, String pkg, String type, String token, Bundle extra) { return getPurchases(v, pkg, type, token); }
        @Override public int isBillingSupportedExtraParams(int v, String pkg, String type, Bundle extra) { return 0; }
    }

    /**
     * Created anew by serveBilling in each test that binds billing; it stays null in the test that
     * never calls it.
     */
    private UnpaidBilling billing;
    /**
     * Backend token of the user signed in by setUp, used to read that user's Gold flag from the
     * server.
     */
    private String token;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        // The prices are static and outlive a single test, so each test resets them to defaults
        // that differ from the binder's prices; reading 2.99 later proves the billing query
        // replaced them.
        BaseActivity.priceCheap = "5.99";
        BaseActivity.priceMonthly = "9.99";
        BaseActivity.priceThreeMonths = "6.99";
        // The suffix keeps usernames apart between tests: a nanoTime of 123456789012 gives
        // 123456789012 % 1000000 = 789012, so the user is "gold789012".
        token = TestBackend.signIn("gold" + System.nanoTime() % 1000000).get("token").getAsString();
    }

    private void serveBilling() {
        billing = new UnpaidBilling();
        // Robolectric answers bindService for this exact action and package with the fake binder,
        // so any bind made with this intent receives UnpaidBilling.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), billing);
    }

    private static PheedGoldDialogFragment goldDialog(FragmentActivity activity) {
        // show() only queues the fragment add, so idling first runs the pending transactions;
        // without it findFragmentByTag can return null.
        shadowOf(Looper.getMainLooper()).idle();
        return (PheedGoldDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_pheed_gold");
    }

    private static ShimmerTextView price(View dialog, int offer, int text) {
        // Each offer is a container holding its own price text, so the text id is looked up inside
        // the offer view.
        return dialog.findViewById(offer).findViewById(text);
    }

    private boolean goldOnBackend() throws Exception {
        // Reads isGold from the backend's record for setUp's user, independently of GlobalApp's
        // local flag.
        return TestBackend.call("GET", "me", token, null).getAsJsonObject("body").get("isGold").getAsBoolean();
    }

    @Test
    public void settingsGoldRowShowsPagerAndOffersAndBuyingGoesToBilling() throws Exception {
        serveBilling();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Waiting until the monthly price reads 2.99 rather than setUp's 9.99 shows the binder's
        // SKU details were applied before the dialog opens.
        TestBackend.waitFor(() -> BaseActivity.priceMonthly.equals("2.99"));
        settings.findViewById(R.id.tableRowElvalioGold).performClick();
        View dialog = goldDialog(settings).getView();

        CustomViewPager pager = dialog.findViewById(R.id.viewpagerPheedGold);
        // The dialog starts on the reveal-anonymous page of three. After eight seconds of looper
        // time the pager has advanced on its own to page 1, and the turbo-post fragment is then
        // among the child fragments.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(goldDialog(settings).getChildFragmentManager().getFragments().get(0) instanceof GoldRevealAnonymousFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(goldDialog(settings).getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GoldTurboPostFragment));

        ShimmerTextView threeMonths = price(dialog, R.id.price_3_months, R.id.price_txt_3_months);
        assertTrue(threeMonths.getText().toString().contains("6.49"));
        assertTrue(price(dialog, R.id.price_1_month, R.id.price_txt_1_month).getText().toString().contains("2.99"));
        assertTrue(price(dialog, R.id.price_1_week, R.id.price_txt_1_week).getText().toString().contains("1.49"));
        // With no offer tapped yet, the three-months offer is the preselected one, drawn in
        // blue_theme.
        assertEquals(ContextCompat.getColor(settings, R.color.blue_theme), threeMonths.getCurrentTextColor());

        dialog.findViewById(R.id.btn_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the preselected three-months SKU was requested, and because the binder cancels,
        // neither the local flag nor the backend shows Gold.
        assertEquals(List.of("pheed_gold_three_months_93"), billing.buyRequests);
        assertFalse(GlobalApp.isGold());
        assertFalse(goldOnBackend());
    }

    @Test
    public void tappedOfferIsTheOneSelectedAndBought() {
        serveBilling();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> BaseActivity.priceMonthly.equals("2.99"));
        // The dialog is shown directly under the same tag that goldDialog looks up.
        new PheedGoldDialogFragment().show(main.getSupportFragmentManager(), "fragment_dialog_pheed_gold");
        View dialog = goldDialog(main).getView();
        LinearLayout descriptions = dialog.findViewById(R.id.desc_subscriptions);
        int blue = ContextCompat.getColor(main, R.color.blue_theme);

        // Tapping an offer moves the blue highlight to it and swaps the visible description: after
        // the monthly tap, child 1 shows and child 0 is hidden.
        dialog.findViewById(R.id.price_1_month).performClick();
        assertEquals(blue, price(dialog, R.id.price_1_month, R.id.price_txt_1_month).getCurrentTextColor());
        assertFalse(blue == price(dialog, R.id.price_3_months, R.id.price_txt_3_months).getCurrentTextColor());
        assertEquals(View.VISIBLE, descriptions.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, descriptions.getChildAt(0).getVisibility());
        // Buying right after a tap must request the tapped SKU, not the preselected one.
        dialog.findViewById(R.id.btn_purchase).performClick();

        dialog.findViewById(R.id.price_1_week).performClick();
        assertEquals(blue, price(dialog, R.id.price_1_week, R.id.price_txt_1_week).getCurrentTextColor());
        assertFalse(blue == price(dialog, R.id.price_1_month, R.id.price_txt_1_month).getCurrentTextColor());
        // Moving to the weekly offer hides the description at child 1 again.
        assertEquals(View.INVISIBLE, descriptions.getChildAt(1).getVisibility());
        dialog.findViewById(R.id.btn_purchase).performClick();
        // One request per purchase click, in tap order: monthly, then cheap; a leftover
        // three-months request would make the list unequal.
        assertEquals(List.of("pheed_gold_monthly_93", "pheed_gold_cheap_93"), billing.buyRequests);
    }

    @Test
    public void withoutBillingTheDefaultPricesShowAndBuyingDoesNothing() {
        // No serveBilling here, so nothing answers the billing bind and setUp's default prices
        // stay in the labels.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tableRowElvalioGold).performClick();
        View dialog = goldDialog(settings).getView();
        assertTrue(price(dialog, R.id.price_3_months, R.id.price_txt_3_months).getText().toString().contains("6.99"));
        assertTrue(price(dialog, R.id.price_1_month, R.id.price_txt_1_month).getText().toString().contains("9.99"));
        assertTrue(price(dialog, R.id.price_1_week, R.id.price_txt_1_week).getText().toString().contains("5.99"));
        dialog.findViewById(R.id.btn_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without billing the purchase button starts no activity and sets no Gold flag.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(GlobalApp.isGold());
    }

    @Test
    public void unpaidUserIsRestoredAsNotGoldAndGoldGatesStayClosed() throws Exception {
        serveBilling();
        // The preferences claim a monthly Gold purchase before MainActivity starts, so the startup
        // restore has a stored state to overturn.
        GlobalApp.getPreferences().edit().putBoolean("is_gold_shared", true).putString("purchase_id_shared", "pheed_gold_monthly_93").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The binder lists no purchases, so the restore clears the local Gold flag and blanks the
        // stored purchase id to an empty string.
        TestBackend.waitFor(() -> !GlobalApp.isGold());
        assertEquals("", GlobalApp.getPreferences().getString("purchase_id_shared", null));

        // a purchase result the licence check cannot verify is refused: no Gold, no receipt
        Intent forged = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pheed_gold_monthly_93\",\"purchaseState\":0,"
                        + "\"purchaseToken\":\"forged\",\"autoRenewing\":true}")
                .putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk");
        // Delivering the result straight to onActivityResult skips any purchase screen; idling
        // afterwards lets follow-up work run before the Gold checks.
        main.onActivityResult(32459, Activity.RESULT_OK, forged);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GlobalApp.isGold());
        assertFalse(goldOnBackend());
        // nor does the server take a well-formed receipt: it can't verify it here
        JsonObject receipt = TestBackend.call("POST", "me/receipt", token,
                "{\"receipt\":{\"productId\":\"pheed_gold_monthly_93\",\"purchaseToken\":\"forged\"}}");
        // Status 403 means the backend refused the receipt, and the next check confirms it did not
        // set Gold anyway.
        assertEquals(403, receipt.get("status").getAsInt());
        assertFalse(goldOnBackend());

        // Boosting a post from the feed is Gold-gated, so for this non-Gold user it opens the Gold
        // dialog.
        new Post.BoostClick().onClick(main.findViewById(R.id.displayFeed), 0, null, null);
        assertNotNull(goldDialog(main));
        // dismiss only queues the removal; goldDialog idles before its lookup, so the later
        // non-null result comes from the reveal tap, not from this dialog.
        goldDialog(main).dismiss();

        AnswerQuestionDialog answer = new AnswerQuestionDialog(main);
        answer.show();
        answer.findViewById(R.id.reveal_btn).performClick();
        assertNotNull(goldDialog(main));
    }
}
