// Stand-in for com.snapchat.kit.sdk.SnapLogin (Snap Kit Login Kit, a sign-in service that can't be had here).
package com.snapchat.kit.sdk;

import android.content.Context;

import com.snapchat.kit.sdk.core.controller.login.AuthTokenManager;

public class SnapLogin {

    public static AuthTokenManager getAuthTokenManager(Context context) {
        return new AuthTokenManager(context);
    }
}
