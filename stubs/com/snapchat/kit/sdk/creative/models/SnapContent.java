// Stand-in for com.snapchat.kit.sdk.creative.models.SnapContent (Snap Kit Creative Kit, a sharing service that
// can't be had here): the caption and attachment URL sent to Snapchat.
package com.snapchat.kit.sdk.creative.models;

public abstract class SnapContent {

    private String captionText;
    private String attachmentUrl;

    public void setCaptionText(String captionText) {
        this.captionText = captionText;
    }

    public String getCaptionText() {
        return captionText;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }
}
