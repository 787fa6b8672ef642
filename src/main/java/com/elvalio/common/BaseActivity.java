/*
 * Keeps the Google Play subscription state of the app in shared preferences and offers a blocking
 * progress dialog to subclasses. onStart creates and initializes the BillingProcessor. Once it is
 * ready, restoreSubscriptionState checks the stored product ID and loadPrices replaces the default
 * price texts. A new successful purchase, or a subscription that is still valid, goes through
 * verifyPurchase, which stores the token and product ID and posts the receipt to the server. The
 * server's reply comes back in onCompleted, which hides the progress and closes the gold dialog.
 */
package com.elvalio.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.dialogs.PheedGoldDialogFragment;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler, FutureCallback<Response<JsonObject>> {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Default price texts, public and static so other screens can read them; loadPrices overwrites
     * each one with the store's text when its SKU has listing details.
     */
    public static String priceCheap = "5.99";
    public static String priceMonthly = "9.99";
    public static String priceThreeMonths = "6.99";

    private ProgressDialog progressDialog;
    private BillingProcessor billingProcessor;


    /**
     * Does nothing until billing is initialized; a SKU whose listing details are null keeps its
     * previous price text.
     */
    private void loadPrices() {
        if (null != billingProcessor) {
            if (billingProcessor.isInitialized()) {
                SkuDetails si = null;
                si = billingProcessor.getSubscriptionListingDetails("pheed_gold_cheap_93");
                if (null != si) {
                    priceCheap = si.priceText;
                }
                si = billingProcessor.getSubscriptionListingDetails("pheed_gold_monthly_93");
                if (null != si) {
                    priceMonthly = si.priceText;
                }
                si = billingProcessor.getSubscriptionListingDetails("pheed_gold_three_months_93");
                if (null != si) {
                    priceThreeMonths = si.priceText;
                }
            }
        }
    }

    /**
     * The dialog is built once and then reused; only setting the message and showing it are posted
     * to the UI thread, so the first call builds the dialog on the caller's thread.
     */
    public void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgress(0);
        }
        runOnUiThread(() -> {
            progressDialog.setMessage(message);
            progressDialog.show();
        });
    }

    /**
     * Opens the subscription flow for productId unless billing is missing or not ready, or the
     * user already has that subscription; in those cases it returns silently.
     */
    public void purchaseProduct(String productId) {
        if (billingProcessor != null) {
            if (billingProcessor.isInitialized()) {
                if (billingProcessor.isSubscribed(productId)) return;
                billingProcessor.subscribe(this, productId);
            } else return;
        } else return;
    }


    /**
     * Makes the stored flags agree with the billing library. is_gold_shared becomes true only when
     * the stored purchase_id_shared is subscribed and its transaction is PurchasedSuccessfully.
     * Every other branch clears the stored ID and sets the flag false. It is skipped entirely
     * until billing is initialized.
     */
    public void restoreSubscriptionState() {
        if (billingProcessor != null) {
            if (billingProcessor.isInitialized()) {
                String purchaseId = GlobalApp.getPreferences().getString("purchase_id_shared", "");
                if (!purchaseId.isEmpty()) {
                    if (billingProcessor.isSubscribed(purchaseId)) {
                        GlobalApp.logDebug(TAG, "user subscribed to " + purchaseId);
                        TransactionDetails details = billingProcessor.getSubscriptionTransactionDetails(purchaseId);
                        if (details != null) {
                            // verifyPurchase runs before the state check, so the receipt goes to
                            // the server even when the transaction turns out not to be
                            // PurchasedSuccessfully.
                            verifyPurchase(details);
                            if (details.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
                                GlobalApp.getPreferences().edit().putBoolean("is_gold_shared", true).apply();
                            } else {
                                GlobalApp.savePreference("purchase_id_shared", "");
                                GlobalApp.getPreferences().edit().putBoolean("is_gold_shared", false).apply();
                            }
                        } else {
                            GlobalApp.savePreference("purchase_id_shared", "");
                            GlobalApp.getPreferences().edit().putBoolean("is_gold_shared", false).apply();
                        }
                    } else {
                        GlobalApp.savePreference("purchase_id_shared", "");
                        GlobalApp.getPreferences().edit().putBoolean("is_gold_shared", false).apply();
                    }
                } else {
                    GlobalApp.savePreference("purchase_id_shared", "");
                    GlobalApp.getPreferences().edit().putBoolean("is_gold_shared", false).apply();
                }
                // Reloads the library's owned purchases from Google after the check, for later
                // calls to read.
                billingProcessor.loadOwnedPurchasesFromGoogle();
            }
        }
    }

    public void hideProgress() {
        runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase flow results are passed to the billing processor only when it is initialized,
        // so that it can deliver the purchase callbacks.
        if (!(billingProcessor != null && billingProcessor.isInitialized() && billingProcessor.handleActivityResult(requestCode, resultCode, data))) {
            return;
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        GlobalApp.logError(TAG, "Billing error " + errorCode + "Cause :" + error);
    }

    @Override
    public void onBillingInitialized() {
        GlobalApp.logDebug(TAG, "Billing initialized");
        // State is restored before the prices load; both need an initialized processor, which is
        // why they run from this callback.
        restoreSubscriptionState();
        loadPrices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The processor is released only if it was initialized.
        if (billingProcessor != null && billingProcessor.isInitialized()) {
            billingProcessor.release();
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        GlobalApp.logDebug(TAG, productId + " details " + details.toString());
        // On success the receipt is verified, last_boost_date_shared is reset to 0, the gold flag
        // is set and an "IAP" event is logged; any other state shows an error toast and clears the
        // flag.
        if (details.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
            verifyPurchase(details);
            GlobalApp.getPreferences().edit().putLong("last_boost_date_shared", 0).apply();
            GlobalApp.getPreferences().edit().putBoolean("is_gold_shared", true).apply();
            Answers.getInstance().logCustom(new CustomEvent("IAP")
                    .putCustomAttribute("SKU", productId)
                    .putCustomAttribute("Details", details.toString()));
        } else {
            GlobalApp.showToast(this, getString(R.string.unknown_error));
            GlobalApp.getPreferences().edit().putBoolean("is_gold_shared", false).apply();
            Answers.getInstance().logCustom(new CustomEvent("IAP").putCustomAttribute("Error", details.toString()));
        }
    }


    @Override
    public void onPurchaseHistoryRestored() {
        GlobalApp.logDebug(TAG, "onPurchaseHistoryRestored");
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreSubscriptionState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The processor is created once per activity instance and reused on later starts, but
        // initialize is called on every start.
        if (billingProcessor == null) billingProcessor = BillingProcessor.newBillingProcessor(this, GlobalApp.PUBLIC_KEY, this);
        billingProcessor.initialize();
    }


    @Override
    public void onCompleted(Exception e, Response<JsonObject> result) {
        // Called for the receipt request of verifyPurchase, on success or failure alike: it hides
        // the progress and dismisses the gold dialog found by its tag. Only a successful response
        // is logged.
        hideProgress();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("fragment_dialog_pheed_gold");
        if (prev != null) {
            PheedGoldDialogFragment fragment = (PheedGoldDialogFragment) prev;
            fragment.dismiss();
        }
        if (e == null && result != null) {
            GlobalApp.logDebug(TAG, result.toString());
        }
    }

    /**
     * Runs only with a network connection. The progress dialog appears only when the product
     * differs from the stored purchase ID, so a repeat check of a known subscription runs without
     * it. The token and product ID are saved before the request. The body {"receipt":
     * {packageName, productId, subscription: true, purchaseToken}} is sent to the method and URL
     * held in RECEIPT_ENDPOINT, with a 6000 ms timeout.
     */
    private void verifyPurchase(TransactionDetails details) {
        if (GlobalApp.isNetworkConnected(this)) {
            if (!GlobalApp.getPreferences().getString("purchase_id_shared", "").equals(details.purchaseInfo.purchaseData.productId))
                showProgress(getString(R.string.subscription_in_progress));
            try {
                GlobalApp.savePreference("purchase_token", details.purchaseInfo.purchaseData.purchaseToken);
                GlobalApp.savePreference("purchase_id_shared", details.purchaseInfo.purchaseData.productId);

                JsonObject packageInfo = new JsonObject();
                packageInfo.addProperty("packageName", getApplicationContext().getPackageName());
                packageInfo.addProperty("productId", details.purchaseInfo.purchaseData.productId);
                packageInfo.addProperty("subscription", true);
                packageInfo.addProperty("purchaseToken", details.purchaseInfo.purchaseData.purchaseToken);

                JsonObject body = new JsonObject();
                body.add("receipt", packageInfo);
                Ion.with(this).load(GlobalApp.RECEIPT_ENDPOINT[0], GlobalApp.RECEIPT_ENDPOINT[1]).setHeader("token", GlobalApp.getToken())
                        .setTimeout(6000).setJsonObjectBody(body).asJsonObject().withResponse().setCallback(BaseActivity.this);
                billingProcessor.loadOwnedPurchasesFromGoogle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
