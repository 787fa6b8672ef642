/*
 * Uploads a profile photo in three steps and reports each step to an IUpload listener as PENDING,
 * OK or ERROR. run builds a timestamped remote name, makes a thumbnail, and asks the server for
 * two signed URLs, one under user/ and one under user/thumbs/. Each URL response adds an
 * UploadTarget; once both have arrived, AsyncTaskSendPhotoToS3 PUTs the two bitmaps.
 * onUploadFinished then sends their plain URLs to the profile update endpoint, and the returned
 * profile is saved.
 */
package com.elvalio.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.objects.Profile;
import com.elvalio.utils.DateUtils;
import com.elvalio.utils.JsonConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class UploaderEngine extends Thread implements AsyncTaskSendPhotoToS3.IUploadImages {

    private static final String TAG = UploaderEngine.class.getSimpleName();

    private IUpload uploadListener;
    private Context context;
    private File imageFile;
    private Bitmap thumbnail;
    private Bitmap fullBitmap;
    private String baseName;

    /**
     * Filled as signed URL responses arrive, in arrival order; startUpload fires once it holds two
     * entries.
     */
    private List<AsyncTaskSendPhotoToS3.UploadTarget> uploadTargets = new ArrayList<>();

    public enum UploadStep {
        CREATE_SPACE,
        UPLOAD_TO_S3,
        PATCH_PHOTO
    }

    public enum UploadStatus {
        ERROR,
        PENDING,
        OK
    }

    public UploaderEngine(Context context, String baseName, File imageFile, Bitmap bitmap, IUpload listener) {
        this.imageFile = imageFile;
        this.fullBitmap = bitmap;
        this.uploadListener = listener;
        this.context = context;
        this.baseName = baseName;
    }


    private void requestUploadUrl(String path) {
        reportState(UploadStep.CREATE_SPACE, UploadStatus.PENDING);
        // SIGNED_URL_ENDPOINT holds the HTTP method and the base URL, and the remote path is
        // appended to the URL.
        Ion.with(context).load(GlobalApp.SIGNED_URL_ENDPOINT[0], GlobalApp.SIGNED_URL_ENDPOINT[1].concat(path))
                .setHeader("token", GlobalApp.getToken())
                .asJsonObject().withResponse().setCallback((e, result) -> onCreateSpaceResponse(e, result));
    }

    /**
     * Success needs no exception, HTTP 200, a body and a non-null profile from JsonConverter;
     * every other case reports PATCH_PHOTO ERROR.
     */
    private void handlePatchResponse(Exception e, Response<JsonObject> result) {
        if(e == null) {
            if(result.getHeaders().code() == 200 && result.getResult() != null){
                GlobalApp.logDebug(TAG, result.getResult().toString());
                Profile patchedProfile = JsonConverter.toProfile(result.getResult());
                if(patchedProfile != null) {
                    GlobalApp.saveProfile(patchedProfile);
                    reportState(UploadStep.PATCH_PHOTO, UploadStatus.OK);
                    // Prefers the profile's thumbnail, then its first photo, else the empty
                    // string.
                    GlobalApp.lastPhotoUrl = !patchedProfile.getThumbnail().isEmpty() ? patchedProfile.getThumbnail() : ((patchedProfile.getPhotos() != null && !patchedProfile.getPhotos().isEmpty()) ? patchedProfile.getPhotos().get(0) : "");
                } else {
                    GlobalApp.logDebug(TAG, "Error patching photos");
                    reportState(UploadStep.PATCH_PHOTO, UploadStatus.ERROR);
                }
            } else {
                GlobalApp.logDebug(TAG, "Error patching photos");
                reportState(UploadStep.PATCH_PHOTO, UploadStatus.ERROR);
            }
        } else {
            GlobalApp.logDebug(TAG, "Error patching photo : " + e.getMessage());
            reportState(UploadStep.PATCH_PHOTO, UploadStatus.ERROR);
        }
    }

    @Override
    public void onUploadFinished(List<AsyncTaskSendPhotoToS3.UploadTarget> result) {
        if(result != null) {
            reportState(UploadStep.UPLOAD_TO_S3, UploadStatus.OK);
            String thumbUrl = "";
            String imageUrl = "";
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).getKind().equals("thumb")) {
                    thumbUrl = result.get(i).getResultUrl();
                } else if (result.get(i).getKind().equals("image")) {
                    imageUrl = result.get(i).getResultUrl();
                }
            }
            patchPhotos(thumbUrl, imageUrl);
        } else reportState(UploadStep.UPLOAD_TO_S3, UploadStatus.ERROR);
    }

    @Override
    public void run() {
        super.run();
        // E.g. baseName "ab", time string "123" and file photo.png give "ab_123.png"; the same
        // name is used under both paths, so the image and its thumbnail match.
        String remoteName = baseName.concat("_").concat(DateUtils.currentTimeMillisString()).concat(".")
                .concat(FilenameUtils.getExtension(imageFile.getAbsolutePath()));
        // The thumbnail is made before the URL requests go out, so it exists when the thumbs
        // target is built.
        thumbnail = scaleBitmap(fullBitmap, 300, 100);
        requestUploadUrl("user/" + remoteName);
        requestUploadUrl("user/thumbs/" + remoteName);
    }

    /**
     * Both URL requests share this callback and can answer in either order, so the target is
     * chosen by whether the signed URL contains "thumbs". An empty URL or an empty image path adds
     * nothing and reports nothing.
     */
    private void onCreateSpaceResponse(Exception e, Response<JsonObject> result) {
        if(e == null) {
            if(result.getHeaders().code() == 200 ) {
                if (!result.getResult().get("url").getAsString().isEmpty() && !imageFile.getAbsolutePath().isEmpty()) {
                    GlobalApp.logDebug(TAG, "Url for PUT = " + result.getResult().get("url").getAsString());
                    String signedUrl = result.getResult().get("url").getAsString();
                    if (signedUrl.contains("thumbs")) {
                        uploadTargets.add(new AsyncTaskSendPhotoToS3.UploadTarget("thumb", signedUrl, thumbnail));
                    } else {
                        uploadTargets.add(new AsyncTaskSendPhotoToS3.UploadTarget("image", signedUrl, fullBitmap));
                    }
                    // The upload starts only when both targets exist, and CREATE_SPACE OK is
                    // reported only then.
                    if (uploadTargets.size() >= 2) {
                        startUpload();
                        reportState(UploadStep.CREATE_SPACE, UploadStatus.OK);
                    }
                }
            } else {
                reportState(UploadStep.CREATE_SPACE, UploadStatus.ERROR);
            }
        } else reportState(UploadStep.CREATE_SPACE, UploadStatus.ERROR);
    }

    private void startUpload() {
        reportState(UploadStep.UPLOAD_TO_S3, UploadStatus.PENDING);
        // Sends only the first two targets, in the order they were added.
        new AsyncTaskSendPhotoToS3(this).execute(uploadTargets.get(0), uploadTargets.get(1));
    }

    /**
     * Sends {"thumbnail": thumbnailUrl, "photos": [imageUrl]}; when offline it reports PATCH_PHOTO
     * ERROR without sending a request.
     */
    private void patchPhotos(String thumbnailUrl, String imageUrl) {
        if (GlobalApp.isNetworkConnected(context) ) {
            reportState(UploadStep.PATCH_PHOTO, UploadStatus.PENDING);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("thumbnail", thumbnailUrl);
            JsonArray photos = new JsonArray();
            photos.add(new JsonPrimitive(imageUrl));
            jsonObject.add("photos", photos);
            GlobalApp.logDebug(TAG, "JsonObj : " + jsonObject.toString());
            Ion.with(context).load(GlobalApp.UPDATE_ME_ENDPOINT[0], GlobalApp.UPDATE_ME_ENDPOINT[1])
                    .setHeader("token", GlobalApp.getToken())
                    .setJsonObjectBody(jsonObject)
                    .asJsonObject().withResponse().setCallback((e, result) -> handlePatchResponse(e, result));
        } else reportState(UploadStep.PATCH_PHOTO, UploadStatus.ERROR);
    }

    private void reportState(UploadStep step, UploadStatus status) {
        if(uploadListener != null) {
            uploadListener.onUploadState(step, status);
        }
    }

    // Fits the bitmap inside maxWidth x maxHeight, keeping its aspect ratio
    private Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        Bitmap scaledBitmap = bitmap;
        // Bounds that are zero or negative return the input bitmap itself. Otherwise the bitmap is
        // always rescaled, so a small one is enlarged: 60x40 becomes 150x100 in a 300x100 box.
        if (maxHeight > 0 && maxWidth > 0) {
            int photoWidth = bitmap.getWidth();
            int photoHeight = bitmap.getHeight();
            float ratioBitmap = (float) photoWidth / (float) photoHeight;
            float ratioMax = (float) maxWidth / (float) maxHeight;
            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // A box wider than the photo limits the height, otherwise the width: 1200x800 (ratio
            // 1.5 < 3.0) gives 150x100, and 1000x100 (ratio 10) gives 300x30.
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
        }
        return scaledBitmap;
    }

    public interface IUpload {
        void onUploadState(UploadStep step, UploaderEngine.UploadStatus status);
    }

}
