// Stand-in for com.snapchat.kit.sdk.SnapCreative (Snap Kit Creative Kit, a sharing service that can't be had here).
package com.snapchat.kit.sdk;

import android.content.Context;

import com.snapchat.kit.sdk.creative.api.SnapCreativeKitApi;

public class SnapCreative {

    public static SnapCreativeKitApi getApi(Context context) {
        return new SnapCreativeKitApi(context);
    }
}
