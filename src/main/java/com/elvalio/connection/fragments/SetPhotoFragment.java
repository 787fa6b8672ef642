/*
 * Lets the user pick a gallery photo, crop it and start uploading it as the profile picture during
 * the connection flow. Tapping the avatar asks the host ConnectionActivity for storage write
 * permission; once granted, the EasyImage gallery opens and its result comes back through
 * onActivityResult. The first picked file is kept and passed to a cropper dialog, and the cropped
 * bitmap replaces the avatar. The continue button hands the file and bitmap to an UploaderEngine
 * and moves to the next page, or prompts again when no photo was picked. Upload status callbacks
 * are moved onto the UI thread to show progress, error toasts or the next page, and context is
 * cast to ConnectionActivity throughout.
 */
package com.elvalio.connection.fragments;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.common.BaseFragment;
import com.elvalio.common.UploaderEngine;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.views.DialogFragmentCropper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

import pl.aprilapps.easyphotopicker.EasyImage;

public class SetPhotoFragment extends BaseFragment implements View.OnClickListener,
        EasyImage.Callbacks, DialogFragmentCropper.IGetCropImage, UploaderEngine.IUpload, ConnectionActivity.IGetPermission {
    /**
     * Used only as the debug log tag in onUploadState.
     */
    private static final String TAG = SetPhotoFragment.class.getSimpleName();
    private CircleImageView avatarView;
    private TextView usernameView;
    /**
     * Set in onImagesPicked and null until then; this field, not croppedBitmap, decides whether
     * continue uploads or prompts again.
     */
    private File photoFile;
    /**
     * Changes only when the cropper returns a non-null bitmap, so it can be null or hold an
     * earlier crop when the upload starts.
     */
    private Bitmap croppedBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection_set_photo, container, false);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // usernameView is null until onViewCreated, so a visibility change before then is skipped.
        // Otherwise the name is read again from the "name" preference, which the username step
        // saves.
        if (visible && usernameView != null) {
            GlobalApp.hideKeyboard((ConnectionActivity) context, getView());
            usernameView.setText(GlobalApp.getPreferences().getString("name", ""));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The avatar view itself is the pick target. The permission answer comes back through
            // onPermissionGranted or onPermissionRefused.
            case R.id.upload_img:
                ((ConnectionActivity) context).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
                break;
            case R.id.btn_continue:
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale));
                if (photoFile != null) {
                    UploaderEngine uploaderEngine = new UploaderEngine(context, GlobalApp.getProfileId(), photoFile, croppedBitmap, null);
                    // The page advances right after run() returns and the toast shows, without
                    // waiting for any onUploadState callback.
                    uploaderEngine.run();
                    GlobalApp.showToast(context, getString(R.string.sending_the_image));
                    ((ConnectionActivity) context).goToNextPage();
                } else {
                    // With no photo yet, the toast is followed by the same permission request as
                    // tapping the avatar, so a grant reopens the gallery.
                    GlobalApp.showToast(context, getString(R.string.did_not_set_picture));
                    ((ConnectionActivity) context).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
                }
                break;
        }
    }

    @Override
    public void onCropImageDone(Bitmap croppedBitmap) {
        // A null crop result is ignored, so the previous avatar and bitmap stay.
        if (croppedBitmap != null) {
            this.croppedBitmap = croppedBitmap;
            avatarView.setImageBitmap(croppedBitmap);
        }
    }

    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {

    }

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {

    }

    @Override
    public void onImagesPicked(List<File> files, EasyImage.ImageSource source, int type) {
        // An empty list is ignored, and only the first file is used. photoFile is set before the
        // crop dialog opens, so continue will upload even if no crop is made.
        if (!files.isEmpty()) {
            photoFile = files.get(0);
            showCropDialog(files.get(0));
        }
    }

    private void openImagePicker() {
        // Request code 0. The picked result reaches this fragment through onActivityResult and
        // EasyImage.handleActivityResult.
        EasyImage.openGallery(this, 0);
    }

    @Override
    public void onPermissionGranted() {
        openImagePicker();
    }

    @Override
    public void onPermissionRefused() {

    }

    @Override
    public void onUploadState(UploaderEngine.UploadStep step, UploaderEngine.UploadStatus uploadStatus) {
        // Logging happens before the hop to the UI thread. The switch below touches views and
        // toasts, so it runs inside runOnUiThread.
        GlobalApp.logDebug(TAG, step.name() + " " + uploadStatus.name());
        ((ConnectionActivity) context).runOnUiThread(() -> {
            // Pairs of step and status that are not listed, such as CREATE_SPACE with OK or
            // PATCH_PHOTO with PENDING, do nothing.
            switch (step) {
                case CREATE_SPACE:
                    switch (uploadStatus) {
                        case PENDING:
                            ((ConnectionActivity) context).showProgress(context, getString(R.string.getting_space_photo));
                            break;
                        case ERROR:
                            GlobalApp.showToast(context, getString(R.string.error_upload_photo));
                            break;
                    }
                    break;
                case UPLOAD_TO_S3:
                    switch (uploadStatus) {
                        case PENDING:
                            ((ConnectionActivity) context).showProgress(context, getString(R.string.uploading));
                            break;
                        case ERROR:
                            GlobalApp.showToast(context, getString(R.string.error_upload_photo));
                            break;
                    }
                    break;
                case PATCH_PHOTO:
                    switch (uploadStatus) {
                        case ERROR:
                            GlobalApp.showToast(context, getString(R.string.error_upload_photo));
                            break;
                        case OK:
                            ((ConnectionActivity) context).goToNextPage();
                            break;
                    }
                    break;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_continue).setOnClickListener(this);
        avatarView = view.findViewById(R.id.upload_img);
        avatarView.setOnClickListener(this);
        usernameView = view.findViewById(R.id.txt_username);
        usernameView.setText(GlobalApp.getPreferences().getString("name", ""));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage turns the activity result into onImagesPicked, onCanceled or
        // onImagePickerError calls on this fragment.
        EasyImage.handleActivityResult(requestCode, resultCode, data, (ConnectionActivity) context, this);
    }

    private void showCropDialog(File file) {
        // Looking up the tag first stops a second cropper from being shown while one is already
        // attached.
        Fragment prevFragment = getChildFragmentManager().findFragmentByTag("fragment_dialog_cropper");
        if (prevFragment == null && file != null) {
            DialogFragmentCropper dialogFragment = new DialogFragmentCropper();
            dialogFragment.setSourceUri(Uri.fromFile(file));
            dialogFragment.setCallback(this);
            dialogFragment.show(getChildFragmentManager(), "fragment_dialog_cropper");
        }
    }
}
