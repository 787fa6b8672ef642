// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper, not served by any registry):
// shows the image loaded from a Uri, keeps the crop rectangle and options, rotates/flips, and crops to a
// Bitmap of the requested size delivered through CropResult.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends FrameLayout {

    private final ImageView imageView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Bitmap bitmap;
    private int degreesRotated;
    private boolean flipHorizontally;
    private boolean flipVertically;
    private Rect cropRect;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixAspectRatio;
    /**
     * The shape, guidelines, multi-touch, overlay, progress-bar and zoom settings are only stored:
     * unlike the library, this view draws no crop window the user can drag, so the area cropped
     * comes only from setCropRect, or is the whole image when none is set.
     */
    private CropShape cropShape = CropShape.RECTANGLE;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private boolean multiTouchEnabled;
    private boolean showCropOverlay = true;
    private boolean showProgressBar = true;
    private boolean autoZoomEnabled = true;
    private int maxZoom;

    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public enum ScaleType {
        FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    public enum RequestSizeOptions {
        NONE, RESIZE_INSIDE, RESIZE_FIT, RESIZE_EXACT
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /**
     * Decodes the image off the main thread; the result (or the error) is reported on the main thread.
     */
    public void setImageUriAsync(final Uri uri) {
        new Thread(() -> {
            Bitmap loaded = null;
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                loaded = in != null ? BitmapFactory.decodeStream(in) : null;
                if (loaded == null) {
                    error = new IOException("Cannot decode image " + uri);
                }
            } catch (Exception e) {
                error = e;
            }
            final Bitmap result = loaded;
            final Exception failure = error;
            mainHandler.post(() -> {
                if (result != null) {
                    bitmap = result;
                    degreesRotated = 0;
                    showBitmap();
                }
                if (onSetImageUriCompleteListener != null) {
                    onSetImageUriCompleteListener.onSetImageUriComplete(this, uri, failure);
                }
            });
        }).start();
    }

    public void clearImage() {
        bitmap = null;
        degreesRotated = 0;
        imageView.setImageBitmap(null);
    }

    public void setScaleType(ScaleType scaleType) {
        imageView.setScaleType(ImageView.ScaleType.valueOf(scaleType.name()));
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
    }

    public void setMultiTouchEnabled(boolean multiTouchEnabled) {
        this.multiTouchEnabled = multiTouchEnabled;
    }

    public void setShowCropOverlay(boolean showCropOverlay) {
        this.showCropOverlay = showCropOverlay;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setFlippedHorizontally(boolean flipHorizontally) {
        this.flipHorizontally = flipHorizontally;
        showBitmap();
    }

    public void setFlippedVertically(boolean flipVertically) {
        this.flipVertically = flipVertically;
        showBitmap();
    }

    /**
     * The rectangle is in pixels of the shown (rotated and flipped) image.
     */
    public void setCropRect(Rect rect) {
        cropRect = rect != null ? new Rect(rect) : null;
    }

    public void rotateImage(int degrees) {
        degreesRotated = ((degreesRotated + degrees) % 360 + 360) % 360;
        showBitmap();
    }

    /**
     * Crops off the main thread and delivers the result to the OnCropImageCompleteListener on the main
     * thread; the result holds no bitmap when no image is loaded.
     */
    public void getCroppedImageAsync(final int reqWidth, final int reqHeight, final RequestSizeOptions options) {
        final Bitmap shown = bitmap != null ? transform(bitmap) : null;
        final Rect rect = shown != null ? cropArea(shown.getWidth(), shown.getHeight()) : null;
        new Thread(() -> {
            Bitmap cropped = null;
            if (shown != null) {
                cropped = resize(Bitmap.createBitmap(shown, rect.left, rect.top, rect.width(), rect.height()),
                        reqWidth, reqHeight, options);
            }
            final CropResult result = new CropResult(cropped);
            mainHandler.post(() -> {
                if (onCropImageCompleteListener != null) {
                    onCropImageCompleteListener.onCropImageComplete(this, result);
                }
            });
        }).start();
    }

    private void showBitmap() {
        imageView.setImageBitmap(bitmap != null ? transform(bitmap) : null);
    }

    private Bitmap transform(Bitmap source) {
        if (degreesRotated == 0 && !flipHorizontally && !flipVertically) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degreesRotated);
        matrix.postScale(flipHorizontally ? -1 : 1, flipVertically ? -1 : 1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The kept crop rectangle limited to the image (the whole image when there is none or it lies
     * outside), narrowed around its centre to the aspect ratio when that is fixed.
     */
    private Rect cropArea(int width, int height) {
        Rect rect = new Rect(0, 0, width, height);
        if (cropRect != null && !rect.intersect(cropRect)) {
            rect.set(0, 0, width, height);
        }
        if (fixAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
            int w = rect.width();
            int h = rect.height();
            if ((long) w * aspectRatioY > (long) h * aspectRatioX) {
                w = Math.max(1, h * aspectRatioX / aspectRatioY);
            } else {
                h = Math.max(1, w * aspectRatioY / aspectRatioX);
            }
            int left = rect.left + (rect.width() - w) / 2;
            int top = rect.top + (rect.height() - h) / 2;
            rect.set(left, top, left + w, top + h);
        }
        return rect;
    }

    private static Bitmap resize(Bitmap bitmap, int reqWidth, int reqHeight, RequestSizeOptions options) {
        if (reqWidth <= 0 || reqHeight <= 0 || options == RequestSizeOptions.NONE) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (options == RequestSizeOptions.RESIZE_EXACT) {
            return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        }
        float scale = Math.min(reqWidth / (float) width, reqHeight / (float) height);
        if (options == RequestSizeOptions.RESIZE_INSIDE && scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }
}
