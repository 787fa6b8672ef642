// Stand-in for com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent (Snap Kit Creative Kit, a sharing
// service that can't be had here): content opening Snapchat's camera with the caption and attachment URL.
package com.snapchat.kit.sdk.creative.models;

public class SnapLiveCameraContent extends SnapContent {
}
