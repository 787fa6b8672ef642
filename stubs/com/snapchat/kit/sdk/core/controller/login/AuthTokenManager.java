// Stand-in for com.snapchat.kit.sdk.core.controller.login.AuthTokenManager (Snap Kit Login Kit, a sign-in
// service that can't be had here): the Snap token kept in SharedPreferences.
package com.snapchat.kit.sdk.core.controller.login;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthTokenManager {

    private static final String PREFERENCES = "com.snapchat.kit.sdk";
    private static final String AUTH_TOKEN = "auth_token";

    private final SharedPreferences preferences;

    public AuthTokenManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Forgets the stored Snap token, if any.
     */
    public void revokeToken() {
        preferences.edit().remove(AUTH_TOKEN).apply();
    }
}
