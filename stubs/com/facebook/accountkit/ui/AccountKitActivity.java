// Stand-in for com.facebook.accountkit.ui.AccountKitActivity (Account Kit sign-in service, shut down, can't be
// had): shows no screen and finishes at once with RESULT_OK and a login result whose authorization code is
// this install's id, so the same device always signs in as the same user.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.accountkit.AccountKitLoginResult;

import java.util.UUID;

public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitActivity.AccountKitConfiguration";
    private static final String RESULT_KEY = "account_kit_log_in_result";
    private static final String PREFERENCES = "com.facebook.accountkit";
    private static final String INSTALL_ID = "install_id";

    public enum ResponseType {
        CODE, TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(RESULT_KEY, new AccountKitLoginResult(getInstallId(), false, null));
        setResult(RESULT_OK, result);
        finish();
    }

    private String getInstallId() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        String installId = preferences.getString(INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString(INSTALL_ID, installId).apply();
        }
        return installId;
    }
}
