/*
 * Drives page 2 of ConnectionActivity from picking to upload. Continuing with no photo shows a
 * toast and starts a GET_CONTENT pick; the test answers it with a 500 x 700 JPEG written to the
 * cache, waits for the cropper dialog to show that bitmap, and confirms the crop. Continuing again
 * moves the pager to page 3. Once "photo_shared" is filled, the test checks that the profile's
 * first photo and its thumbnail URL both serve JPEG bytes from the backend.
 */
package com.elvalio.connection.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.views.DialogFragmentCropper;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Page 2 picks, crops and uploads a profile photo. */
@RunWith(RobolectricTestRunner.class)
public class SetPhotoFragmentTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /** What the storage stand-in serves at a photo's public URL. */
    static byte[] stored(String url) throws Exception {
        // The https request uses the default socket factory that TestBackend.start set from the
        // backend's SSL context.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static boolean isJpeg(byte[] bytes) {
        // A JPEG starts with the bytes FF D8; masking with 0xff turns the signed byte -1 into 255
        // so the comparison can match.
        return bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
    }

    /** The cropper shows the picked 500 x 700 image itself, not the empty drawable it starts with. */
    public static boolean showsPicked(ImageView view) {
        // Anything other than a BitmapDrawable counts as nothing shown.
        Bitmap shown = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return shown != null && shown.getWidth() == 500 && shown.getHeight() == 700;
    }

    @Test
    public void pickedPhotoIsCroppedUploadedAndSetOnProfile() throws Exception {
        TestBackend.signIn("p" + UUID.randomUUID().toString().substring(0, 8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class,
                new Intent().putExtra("index", 2)).setup().get();
        ViewPager pager = activity.findViewById(R.id.container_connection);
        SetPhotoFragment page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SetPhotoFragment) page = (SetPhotoFragment) f;
        }
        View view = page.getView();

        // continuing without a photo says so and opens the picker
        view.findViewById(R.id.btn_continue).performClick();
        assertEquals(activity.getString(R.string.did_not_set_picture), ShadowToast.getTextOfLatestToast());
        // The recorded intent is needed again below, because receiveResult routes the answer to
        // whoever started that intent.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File jpeg = new File(activity.getCacheDir(), "camera.jpg");
        // ImageIO, from the JDK, writes a real JPEG file that the app can open through a file URI.
        ImageIO.write(new BufferedImage(500, 700, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // Idling runs the result handling that adds the cropper dialog to the page's child
        // fragments.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragmentCropper cropper = (DialogFragmentCropper) page.getChildFragmentManager()
                .findFragmentByTag("fragment_dialog_cropper");
        CropImageView cropView = cropper.getDialog().findViewById(R.id.cropImageView);
        // The bitmap can appear later than the dialog, so the wait loops until the crop view's
        // first child shows the 500 x 700 image.
        TestBackend.waitFor(() -> showsPicked((ImageView) cropView.getChildAt(0)));
        cropper.getDialog().findViewById(R.id.ok_image).performClick();
        // The lambda needs a variable that is effectively final, and page was assigned in the
        // loop.
        SetPhotoFragment photoPage = page;
        // The dialog is gone from the child fragment manager once the crop is confirmed and
        // handled.
        TestBackend.waitFor(() -> photoPage.getChildFragmentManager().findFragmentByTag("fragment_dialog_cropper") == null);

        view.findViewById(R.id.btn_continue).performClick();
        // The toast and the move to page 3 happen on the click, before the upload ends; its end is
        // marked by "photo_shared" being filled.
        assertEquals(activity.getString(R.string.sending_the_image), ShadowToast.getTextOfLatestToast());
        assertEquals(3, pager.getCurrentItem());
        TestBackend.waitFor(() -> !GlobalApp.getPreferences().getString("photo_shared", "").isEmpty());

        JsonObject me = TestBackend.call("GET", "me", GlobalApp.getToken(), null).getAsJsonObject("body");
        String photo = me.getAsJsonArray("photos").get(0).getAsString();
        assertEquals(photo, GlobalApp.getPreferences().getString("photo_shared", ""));
        // The URL points at the backend on the loopback address, whatever port it took.
        assertTrue(photo.startsWith("https://127.0.0.1:"));
        assertTrue(isJpeg(stored(photo)));
        // The thumbnail URL is checked by its path and then by fetching its bytes.
        assertTrue(me.get("thumbnail").getAsString().contains("/user/thumbs/"));
        assertTrue(isJpeg(stored(me.get("thumbnail").getAsString())));
    }
}
