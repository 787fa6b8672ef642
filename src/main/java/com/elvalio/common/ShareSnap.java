package com.elvalio.common;

import android.app.Activity;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.snapchat.kit.sdk.SnapCreative;
import com.snapchat.kit.sdk.creative.api.SnapCreativeKitCompletionCallback;
import com.snapchat.kit.sdk.creative.exceptions.SnapCreativeKitSendError;
import com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent;

/**
 * Shares to Snapchat through the Creative Kit. share keeps a question and its answer; the content
 * goes out once MainActivity has the storage permission, through whichever of shareProfile,
 * sendAfterPermission or sendContent it calls then. Without a question, the user's profile link
 * is shared. The kit's answer is shown in a toast.
 */
public class ShareSnap implements Shareable, SnapCreativeKitCompletionCallback {

    public interface ISendStateSnap {
        void onSendSuccess();
        void onSendError();
    }

    private final Activity activity;
    private String text;
    private String answer;

    public ShareSnap(Activity activity) {
        this.activity = activity;
    }

    public void share(String text, String answer) {
        this.text = text;
        this.answer = answer;
    }

    // Drops a kept question, so the profile link is shared.
    public void shareProfile() {
        text = null;
        send();
    }

    public void sendAfterPermission() {
        send();
    }

    public void sendContent() {
        send();
    }

    /**
     * The caption, question and answer on two lines, is set only while a question is kept. The
     * attachment always links by the stored "name" preference, which is empty if unset.
     */
    private void send() {
        SnapLiveCameraContent content = new SnapLiveCameraContent();
        if (text != null) {
            content.setCaptionText(text + "\n" + answer);
        }
        content.setAttachmentUrl("https://share.example/".concat(GlobalApp.getPreferences().getString("name", "")));
        // The question is cleared after every send, so a later send without a new share carries
        // only the link.
        text = null;
        SnapCreative.getApi(activity).send(content, this);
    }

    @Override
    public void onSendSuccess() {
        GlobalApp.showToast(activity, activity.getString(R.string.shared_on_snapchat));
    }

    @Override
    public void onSendFailed(SnapCreativeKitSendError error) {
        GlobalApp.showToast(activity, activity.getString(R.string.unknown_error));
    }
}
