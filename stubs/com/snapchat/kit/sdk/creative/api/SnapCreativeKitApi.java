// Stand-in for com.snapchat.kit.sdk.creative.api.SnapCreativeKitApi (Snap Kit Creative Kit, a sharing service
// that can't be had here): hands the content to the Snapchat app with an ACTION_SEND intent.
package com.snapchat.kit.sdk.creative.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.snapchat.kit.sdk.creative.exceptions.SnapCreativeKitSendError;
import com.snapchat.kit.sdk.creative.models.SnapContent;

public class SnapCreativeKitApi {

    private static final String SNAPCHAT_PACKAGE = "com.snapchat.android";
    private static final String EXTRA_ATTACHMENT_URL = "attachmentUrl";

    private final Context context;

    public SnapCreativeKitApi(Context context) {
        this.context = context;
    }

    /**
     * Unlike Creative Kit's own handoff, this sends a plain ACTION_SEND intent to the Snapchat
     * package and reports success once startActivity returns.
     */
    public void send(SnapContent content, SnapCreativeKitCompletionCallback callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(SNAPCHAT_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content.getCaptionText());
        intent.putExtra(EXTRA_ATTACHMENT_URL, content.getAttachmentUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callback.onSendFailed(SnapCreativeKitSendError.SNAPCHAT_NOT_INSTALLED);
            return;
        }
        callback.onSendSuccess();
    }
}
