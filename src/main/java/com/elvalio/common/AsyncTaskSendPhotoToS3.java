/*
 * Uploads bitmaps as JPEG files by HTTPS PUT to pre-signed URLs on a background thread, then hands
 * the targets back to a listener on the UI thread. Each UploadTarget carries a kind, its signed
 * URL and a bitmap. doInBackground sets a target's result URL when its PUT returns 200.
 * onPostExecute reports success only when exactly two targets both have one.
 */
package com.elvalio.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class AsyncTaskSendPhotoToS3 extends AsyncTask<AsyncTaskSendPhotoToS3.UploadTarget, Void, AsyncTaskSendPhotoToS3.UploadTarget[]> {

    private IUploadImages listener;

    AsyncTaskSendPhotoToS3(IUploadImages listener) {

        this.listener = listener;
    }

    @Override
    protected UploadTarget[] doInBackground(UploadTarget... targets) {
        if (targets == null || targets.length == 0) {
            return null;
        }
        for (UploadTarget t : targets) {
            try {
                URL sendURL = new URL(t.url);

                HttpsURLConnection connection = (HttpsURLConnection) sendURL.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type", "image/jpeg");
                OutputStream output = connection.getOutputStream();
                // A target without a bitmap still opens a connection, but nothing is written to it
                // and no result URL is set.
                if(t.bitmap != null) {
                    t.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                    output.flush();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        t.setResultUrl(t.url.substring(0, t.url.indexOf("?")));
                    }
                }
            } catch (Exception e) {
                // A failure is only logged and the loop goes on to the next target, which leaves
                // the failed target's result URL null.
                e.printStackTrace();
            }
        }
        return targets;
    }

    @Override
    protected void onPostExecute(UploadTarget[] result) {
        super.onPostExecute(result);
        if (listener != null) {
            // Success needs exactly two targets, each with a result URL; a null array, any other
            // count or a missing URL sends null to the listener instead.
            if (result != null && result.length == 2 && result[0].getResultUrl() != null && result[1].getResultUrl() != null) {
                listener.onUploadFinished(Arrays.asList(result));
            } else listener.onUploadFinished(null);
        }
    }


    /**
     * One upload: a kind tag that UploaderEngine sets to "thumb" or "image", the signed URL, the
     * bitmap to send, and the result URL filled in after a successful PUT.
     */
    static class UploadTarget {
        private String kind;
        private String url;
        private Bitmap bitmap;
        private String resultUrl;

        UploadTarget (String kind, String url, Bitmap bitmap) {
            this.kind = kind;
            this.url = url;
            this.bitmap = bitmap;
        }

        void setResultUrl(String url) {
            this.resultUrl = url;
        }

        String getResultUrl() {
            return this.resultUrl;
        }

        String getKind() {
            return kind;
        }
    }

    public interface IUploadImages {
        void onUploadFinished(List<UploadTarget> result);
    }
}
