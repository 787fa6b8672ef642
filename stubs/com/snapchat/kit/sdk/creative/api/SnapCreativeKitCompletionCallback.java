// Stand-in for com.snapchat.kit.sdk.creative.api.SnapCreativeKitCompletionCallback (Snap Kit Creative Kit, a
// sharing service that can't be had here).
package com.snapchat.kit.sdk.creative.api;

import com.snapchat.kit.sdk.creative.exceptions.SnapCreativeKitSendError;

public interface SnapCreativeKitCompletionCallback {
    void onSendSuccess();

    void onSendFailed(SnapCreativeKitSendError error);
}
