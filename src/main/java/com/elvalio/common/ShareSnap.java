package com.elvalio.common;

import com.snapchat.kit.sdk.creative.api.SnapCreativeKitCompletionCallback;

public class ShareSnap implements Shareable, SnapCreativeKitCompletionCallback {

    public interface ISendStateSnap {
        void onSendSuccess();
        void onSendError();
    }

    public void share(String text, String imageUrl) {
        throw null;
    }

    public void cancel() {
        throw null;
    }

    public void notifySendSuccess() {
        throw null;
    }

    public void notifySendError() {
        throw null;
    }

}
