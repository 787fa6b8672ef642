// Stand-in for com.snapchat.kit.sdk.creative.exceptions.SnapCreativeKitSendError (Snap Kit Creative Kit, a
// sharing service that can't be had here).
package com.snapchat.kit.sdk.creative.exceptions;

public enum SnapCreativeKitSendError {
    SNAPCHAT_NOT_INSTALLED
}
