/*
 * Runs a phone-number login through Account Kit and trades the authorization code it gets for the
 * app's own token. setLogListener opens the Account Kit screen with request code 1993. The host
 * must pass its results to handleActivityResult, which checks the login result, stores the code
 * and posts it to the phone-login endpoint. onCompleted saves the token and profile on a 201
 * reply. The listener is told through notifyLogListener, with a null token on failure. The context
 * must be a ConnectionActivity, since it is cast to one to start the screen and to drive the
 * progress dialog.
 */
package com.elvalio.connection.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.SkinManager;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.objects.Token;
import com.elvalio.utils.JsonConverter;

import java.util.Locale;

public class AccountLoginHelper implements FutureCallback<Response<JsonObject>> {

    private static final String TAG = AccountLoginHelper.class.getSimpleName();
    private Context context;
    private ILog logListener;
    /**
     * Set in handleLoginResult and read by exchangeCodeForToken for the request body.
     */
    private String authorizationCode;

    public AccountLoginHelper(Context context) {
        this.context = context;
    }

    private void startAccountKitLogin() {
        Intent intent = new Intent(context, AccountKitActivity.class);
        // ResponseType.CODE makes Account Kit return an authorization code rather than an access
        // token.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.CODE);
        configurationBuilder.setUIManager(new SkinManager(SkinManager.Skin.CONTEMPORARY, context.getResources().getColor(R.color.colorPrimary)));
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        // 1993 is the request code checked in handleActivityResult
        ((ConnectionActivity) context).startActivityForResult(intent, 1993);
    }

    /**
     * A non-null listener is what starts the login, so the listener is in place before any result
     * can come back; passing null only clears it.
     */
    public void setLogListener(ILog logListener) {
        this.logListener = logListener;
        if (logListener != null) {
            startAccountKitLogin();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1993:
                if (resultCode == Activity.RESULT_OK) {
                    // With RESULT_OK but no result extra, failure is reported; other result codes
                    // and request codes return without calling the listener.
                    AccountKitLoginResult result = data.getParcelableExtra("account_kit_log_in_result");
                    if (result != null) {
                        handleLoginResult(result);
                    } else {
                        notifyLogListener("facebook", null);
                    }
                    break;
                }
        }
    }

    /**
     * Three outcomes: an error reports failure, a cancel is only logged, and a success must carry
     * a non-empty code, which is saved under "tokenfb" before the exchange.
     */
    private void handleLoginResult(AccountKitLoginResult loginResult) {
        if (loginResult == null || loginResult.getError() != null) {
            if (loginResult != null) {
                GlobalApp.logDebug(TAG, loginResult.getError().toString());
            } else {
                GlobalApp.logDebug(TAG, "What happened to loginResult ?");
            }
            notifyLogListener("facebook", null);
            return;
        } else if (loginResult.wasCancelled()) {
            GlobalApp.logDebug(TAG, "Cancelled by user");
        } else {
            authorizationCode = loginResult.getAuthorizationCode();
            if (authorizationCode == null || authorizationCode.isEmpty()) {
                notifyLogListener("facebook", null);
            } else {
                GlobalApp.getPreferences().edit().putString("tokenfb", authorizationCode).apply();
                exchangeCodeForToken();
            }
        }
    }

    // Sends the authorization code to the server, which answers with the app token
    private void exchangeCodeForToken() {
        if (GlobalApp.isNetworkConnected(context)) {
            JsonObject object = new JsonObject();
            // Region and language come from the device locale, for example "FR" and "fr" on a
            // French setup.
            object.addProperty("region", Locale.getDefault().getCountry());
            object.addProperty("lang", Locale.getDefault().getLanguage());
            object.addProperty("code", authorizationCode);
            // The request runs asynchronously, so the progress dialog shown next stays on screen
            // while waiting; onCompleted hides it whatever the outcome.
            Ion.with(context).load(GlobalApp.PHONE_LOGIN_ENDPOINT[0], GlobalApp.PHONE_LOGIN_ENDPOINT[1]).setJsonObjectBody(object).asJsonObject().withResponse().setCallback(this);
            ((ConnectionActivity) context).showProgress(context, context.getString(R.string.subscribe_loading));
        } else {
            notifyLogListener("facebook", null);
        }
    }

    @Override
    public void onCompleted(Exception e, Response<JsonObject> response) {
        ((ConnectionActivity) context).hideProgress();
        // A transport error hides the progress and reports failure with a null token.
        if (e != null) {
            notifyLogListener("facebook", null);
            return;
        }
        // Only 201 counts as success: the body becomes a Token, its value is saved under
        // "elvalio_token", its profile is stored, and the listener is told before the "New User"
        // analytics event is logged with the profile's region.
        if (response.getHeaders().code() == 201) {
            Token token = JsonConverter.toToken(response.getResult());
            GlobalApp.savePreference("elvalio_token", token.getToken());
            GlobalApp.saveProfile(token.getProfile());
            notifyLogListener("facebook", token);
            Answers answers = Answers.getInstance();
            CustomEvent customEvent = new CustomEvent("New User");
            customEvent.putCustomAttribute("Region", token.getProfile().getRegion());
            answers.logCustom(customEvent);
        } else {
            GlobalApp.logError(TAG, "An error occurs");
            notifyLogListener("facebook", null);
        }
    }

    /**
     * Results from this class always name "facebook" as provider; the null check lets a result
     * arrive after the listener was cleared.
     */
    private void notifyLogListener(String authProvider, Token token) {
        if (logListener != null) {
            logListener.onLogDone(authProvider, token);
        }
    }
}
