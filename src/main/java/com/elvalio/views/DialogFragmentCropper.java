/*
 * Dialog that loads an image from a Uri into a CropImageView, lets the user rotate it, and crops
 * it with a fixed 5:7 frame. The result bitmap goes to the IGetCropImage callback. Call
 * setSourceUri before the dialog is shown and setCallback before the user taps OK, because
 * onCreateDialog reads the Uri and onCropImageComplete reads the callback. onAttach must also run
 * first, since its context builds the dialog and the toasts. Dismissing the dialog clears the
 * loaded image.
 */
package com.elvalio.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class DialogFragmentCropper extends DialogFragment implements View.OnClickListener,
        CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    private final static String TAG = "DialogFragmentCropper";

    /**
     * Read only in onCreateDialog, so setting it later has no effect on an open dialog.
     */
    private Uri sourceUri;
    private CropImageView cropImageView;
    /**
     * May be null; then the crop result is dropped, though the dialog still closes.
     */
    private IGetCropImage callback;
    /**
     * Set in onAttach and used for the dialog, drawable and toasts.
     */
    private Context context;

    public interface IGetCropImage {
        void onCropImageDone(Bitmap image);
    }

    /**
     * Default crop settings, applied once to each new dialog by applyOptions; maxZoom has no
     * initializer and so is 0.
     */
    final class CropOptions {
        CropImageView.ScaleType scaleType = CropImageView.ScaleType.CENTER_INSIDE;
        CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
        CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        Pair<Integer, Integer> aspectRatio = new Pair<>(5, 7);
        boolean autoZoomEnabled = true;
        boolean fixedAspectRatio = true;
        boolean multiTouchEnabled = false;
        boolean showCropOverlay = true;
        boolean showProgressBar = true;
        int maxZoom;
        boolean flippedHorizontally = false, flippedVertically = false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the context saved in onAttach, which must already have run.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_fragment_cropper);
        Drawable background = context.getDrawable(R.drawable.background_corner_white);
        if (background != null) {
            // SRC_ATOP paints white only where the drawable has pixels, keeping its shape.
            background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(background);
        }

        // findViews
        cropImageView = dialog.findViewById(R.id.cropImageView);

        // apply options
        applyOptions(new CropOptions());
        // Runs after the options and before the image is loaded.
        setDefaultCropRect();

        //载入图片
        cropImageView.setImageUriAsync(sourceUri);

        // add listeners
        dialog.findViewById(R.id.ok_image).setOnClickListener(this);
        // The rotate and OK buttons share onClick, which tells them apart by view id.
        dialog.findViewById(R.id.rotate_btn).setOnClickListener(this);
        cropImageView.setOnSetImageUriCompleteListener(this);
        cropImageView.setOnCropImageCompleteListener(this);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rotate_btn) {
            // Turns the image 90 degrees counterclockwise each tap.
            if (cropImageView != null) cropImageView.rotateImage(-90);
        } else if (id == R.id.ok_image) {
            if (cropImageView != null) {
                // Cropping runs in the background, and the bitmap is scaled to fit within 1280 by
                // 720 with its aspect ratio kept. The result arrives in onCropImageComplete.
                cropImageView.getCroppedImageAsync(1280, 720, CropImageView.RequestSizeOptions.RESIZE_FIT);
            }
        }
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // Skips the callback when the result or callback is null; a result with no bitmap is a
        // failed crop and is told to the user. The dialog is dismissed either way.
        if (result != null && callback != null) {
            callback.onCropImageDone(result.getBitmap());
        }
        if (result == null || result.getBitmap() == null) {
            GlobalApp.showToast(context, context.getString(R.string.unknown_error));
        }
        // Dismissing also triggers onDismiss, which clears the image.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the loaded image, so a reshown dialog starts empty until a Uri is loaded.
        resetCropper();
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // An image that cannot be loaded leaves nothing to crop, and the user is told.
        if (error != null) {
            GlobalApp.showToast(context, context.getString(R.string.unknown_error));
        } else {
            // Success only logs; the user can now crop.
            GlobalApp.logDebug(TAG, "ok");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The dialog window fills the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);//填充父窗口
        }
    }

    private void resetCropper() {
        // Relies on cropImageView being set, which happens only in onCreateDialog.
        cropImageView.clearImage();
    }

    public void setSourceUri(Uri uri) {
        this.sourceUri = uri;
    }

    private void setDefaultCropRect(){
        // Left 100, top 300, right 500, bottom 1200, in image pixels.
        cropImageView.setCropRect(new Rect(100, 300, 500, 1200));
    }

    /**
     * Apply crop properties options
     */
    private void applyOptions(CropOptions cropOptions) {
        cropImageView.setScaleType(cropOptions.scaleType);
        cropImageView.setCropShape(cropOptions.cropShape);
        cropImageView.setGuidelines(cropOptions.guidelines);
        // Sets a 5:7 width-to-height ratio, which fixedAspectRatio below locks so resizing keeps
        // it.
        cropImageView.setAspectRatio(cropOptions.aspectRatio.first, cropOptions.aspectRatio.second);
        cropImageView.setFixedAspectRatio(cropOptions.fixedAspectRatio);
        cropImageView.setMultiTouchEnabled(cropOptions.multiTouchEnabled);
        cropImageView.setShowCropOverlay(cropOptions.showCropOverlay);
        cropImageView.setShowProgressBar(cropOptions.showProgressBar);
        cropImageView.setAutoZoomEnabled(cropOptions.autoZoomEnabled);
        cropImageView.setMaxZoom(cropOptions.maxZoom);
        cropImageView.setFlippedHorizontally(cropOptions.flippedHorizontally);
        cropImageView.setFlippedVertically(cropOptions.flippedVertically);
    }

    public void setCallback(IGetCropImage callback) {
        this.callback = callback;
    }
}
