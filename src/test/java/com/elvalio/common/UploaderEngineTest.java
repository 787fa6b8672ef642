/*
 * Runs UploaderEngine against the test backend with a freshly signed-in user and a blank 500 x 700
 * bitmap, recording every reported step and status in order as "STEP STATUS" strings. The onState
 * hook runs before each record, so a test can change the stored token mid-upload and make a chosen
 * step fail. Tests idle the main looper until a wanted string appears, then check the sequence and
 * what reached preferences.
 */
package com.elvalio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvalio.GlobalApp;
import com.elvalio.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The upload's three steps (signed URLs, HTTPS PUT to storage, profile patch) and their errors. */
@RunWith(RobolectricTestRunner.class)
public class UploaderEngineTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> states = new ArrayList<>();
    /** Runs before each state is recorded, to change the world between steps. */
    private UploaderEngine.IUpload onState = (step, status) -> { };

    @BeforeClass
    public static void backend() throws Exception {
        // TestBackend.start starts the backend only once per run; later calls return the one
        // already running.
        TestBackend.start();
    }

    private void upload() throws Exception {
        // "e" plus 8 UUID characters gives a 9-character name unlikely to be taken already.
        TestBackend.signIn("e" + UUID.randomUUID().toString().substring(0, 8));
        Bitmap cropped = Bitmap.createBitmap(500, 700, Bitmap.Config.ARGB_8888);
        new UploaderEngine(RuntimeEnvironment.getApplication(), GlobalApp.getProfileId(),
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"), cropped,
                (step, status) -> {
                    // The hook runs before the record, so a test waiting on a state sees the
                    // hook's change already in place.
                    onState.onUploadState(step, status);
                    states.add(step + " " + status);
                }).run();
    }

    private void waitForState(String state) {
        TestBackend.waitFor(() -> states.contains(state));
    }

    @Test
    public void stepsRunInTurnAndThumbnailFitsItsBox() throws Exception {
        upload();
        waitForState("PATCH_PHOTO OK");
        // The exact list pins the reporting order, including the repeated CREATE_SPACE PENDING and
        // UPLOAD_TO_S3 PENDING arriving before CREATE_SPACE OK.
        assertEquals(Arrays.asList("CREATE_SPACE PENDING", "CREATE_SPACE PENDING", "UPLOAD_TO_S3 PENDING", "CREATE_SPACE OK",
                "UPLOAD_TO_S3 OK", "PATCH_PHOTO PENDING", "PATCH_PHOTO OK"), states);
        String thumbnail = GlobalApp.getPreferences().getString("thumbnail_photo_shared", "");
        assertEquals(thumbnail, GlobalApp.lastPhotoUrl);
        try (InputStream in = new URL(thumbnail).openStream()) {
            Bitmap thumb = BitmapFactory.decodeStream(in);
            // 500 x 700 fitted inside 300 x 100, keeping its ratio
            assertEquals(71, thumb.getWidth());
            assertEquals(100, thumb.getHeight());
        }
    }

    @Test
    public void signedUrlRefusedStopsAtFirstStep() throws Exception {
        // The token is swapped at the very first state, so the request for signed URLs goes out
        // with a token the backend does not know.
        onState = (step, status) -> GlobalApp.savePreference("elvalio_token", "unknown");
        upload();
        // The refused first step gives four records, two PENDING and two ERROR, all for
        // CREATE_SPACE.
        TestBackend.waitFor(() -> states.size() == 4);
        assertEquals(Arrays.asList("CREATE_SPACE PENDING", "CREATE_SPACE PENDING", "CREATE_SPACE ERROR", "CREATE_SPACE ERROR"), states);
    }

    @Test
    public void storageUnreachableReportsUploadError() throws Exception {
        // The default factory is static and shared by the whole run; it is saved here and put back
        // in finally so later tests reach the backend again.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // the JDK's own trust store knows nothing of the storage's certificate
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        try {
            upload();
            waitForState("UPLOAD_TO_S3 ERROR");
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
        // The failed storage step must stop the chain, so no patch starts and no photo URL is
        // stored.
        assertFalse(states.contains("PATCH_PHOTO PENDING"));
        assertEquals("", GlobalApp.getPreferences().getString("photo_shared", ""));
    }

    @Test
    public void patchRefusedAfterUploadReportsPatchError() throws Exception {
        onState = (step, status) -> {
            // Only the OK of the storage step swaps the token, so the first two steps succeed and
            // just the profile patch is refused.
            if (step == UploaderEngine.UploadStep.UPLOAD_TO_S3 && status == UploaderEngine.UploadStatus.OK) {
                GlobalApp.savePreference("elvalio_token", "signed-out");
            }
        };
        upload();
        waitForState("PATCH_PHOTO ERROR");
        assertEquals("", GlobalApp.getPreferences().getString("photo_shared", ""));
    }
}
