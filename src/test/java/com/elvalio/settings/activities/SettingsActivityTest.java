/*
 * Tests the settings screen end to end: each test signs in a fresh user, opens SettingsActivity,
 * drives its rows and dialogs by clicks, and checks both the UI and what reached the server. A
 * middleware added once to Ion's default HTTP client records each outgoing request's method, path
 * and body in a static list. That list is cleared before every test, so a test can count exactly
 * what the screen sent. Server state is read back through TestBackend.call with the test's token,
 * and local state through GlobalApp's preferences.
 */
package com.elvalio.settings.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.connection.fragments.SetPhotoFragmentTest;
import com.elvalio.fragments.ProfileFragment;
import com.elvalio.main.activities.MainActivity;
import com.elvalio.views.TextWheelView;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The settings screen opened from the profile tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Every request the app sends through Ion, with its JSON body (null when none). */
    private static final List<Object[]> sent = new CopyOnWriteArrayList<>();
    /**
     * Static and set once, so later tests in the class do not insert a further recorder that would
     * log each request again.
     */
    private static boolean recording;

    /**
     * Token of the user signed in for the current test; the logout test replaces it when it signs
     * in new users.
     */
    private String token;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void signIn() throws Exception {
        if (!recording) {
            recording = true;
            // The recorder stores the body object itself, so a JSON body appears as a JsonObject
            // (the save test casts it) and a request without a body appears as null.
            Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient().insertMiddleware(new SimpleMiddleware() {
                @Override
                public void onRequest(OnRequestData data) {
                    AsyncHttpRequest r = data.request;
                    // The key is the method plus the path without its query, for example "PUT
                    // /me/settings".
                    sent.add(new Object[]{r.getMethod() + " " + r.getUri().getPath(), r.getBody() == null ? null : r.getBody().get()});
                }
            });
        }
        sent.clear();
        // A suffix taken from nanoTime modulo 1,000,000 gives each test its own username on the
        // shared backend, such as set482913.
        token = TestBackend.signIn("set" + System.nanoTime() % 1000000).get("token").getAsString();
    }

    private JsonObject me() throws Exception {
        // The backend's reply wraps its payload under body, so this returns the profile as the
        // server stores it.
        return TestBackend.call("GET", "me", token, null).getAsJsonObject("body");
    }

    /**
     * Assumes the click opens its dialog synchronously, because it returns whichever dialog
     * Robolectric saw shown last.
     */
    private static Dialog open(Activity activity, int row) {
        activity.findViewById(row).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int field, String text, int validate) {
        ((TextView) dialog.findViewById(field)).setText(text);
        dialog.findViewById(validate).performClick();
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Waits for the screen to start the next activity, and takes it. */
    private static Intent started(Activity activity) {
        // Peeking lets the wait leave the intent in place, and getNextStartedActivity then removes
        // it, so a later check sees only newer starts.
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editBioFromProfileTabSavesItAndProfileTabReloads() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.displayProfile).performClick();
        ProfileFragment tab = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) tab = (ProfileFragment) f;
        }
        View settingsButton = tab.getView().findViewById(R.id.settings_btn);
        // The click is repeated on every poll until an activity starts, so a click made before the
        // tab is ready does not fail the test.
        TestBackend.waitFor(() -> {
            settingsButton.performClick();
            return shadowOf(main.get()).peekNextStartedActivity() != null;
        });
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent, so SettingsActivity receives the extras that the profile
        // tab sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        type(open(settings, R.id.tableRowBio), R.id.edit_bio, "new bio", R.id.btnValidateBio);
        // Validating the dialog only updates the screen. The server is written when save is
        // pressed, and the activity then finishes.
        assertEquals("new bio", text(settings, R.id.set_bio));
        settings.findViewById(R.id.btn_save).performClick();
        TestBackend.waitFor(settings::isFinishing);
        assertEquals("new bio", me().get("bio").getAsString());
        assertEquals("new bio", GlobalApp.getPreferences().getString("bio_shared", ""));

        // After the save, pausing and resuming the main screen must make the profile tab fetch GET
        // /me. The flag defaults to true when absent, so the wait ends only once the flag has been
        // stored as false.
        sent.clear();
        main.pause().resume();
        TestBackend.waitFor(() -> !GlobalApp.getPreferences().getBoolean("need_refresh_profile_shared", true));
        assertTrue(sent.stream().anyMatch(r -> r[0].equals("GET /me")));
    }

    @Test
    public void saveSendsOnlyThePendingEditsInOneRequestWithAgeAsNumber() throws Exception {
        // With no pending edits, save finishes at once with no wait and sends no request.
        SettingsActivity unchanged = settings();
        unchanged.findViewById(R.id.btn_save).performClick();
        assertTrue(unchanged.isFinishing());
        assertTrue(sent.isEmpty());

        GlobalApp.savePreference("region_shared", "FR");
        SettingsActivity settings = settings();
        // The name is edited twice, and only the last value, Bea, may be sent.
        type(open(settings, R.id.tableRowProfile), R.id.edit_display_name, "Ann", R.id.btnValidateDisplayName);
        type(open(settings, R.id.tableRowProfile), R.id.edit_display_name, "Bea", R.id.btnValidateDisplayName);
        Dialog age = open(settings, R.id.tableRowBirthday);
        ((TextWheelView) age.findViewById(R.id.wheel_picker_range_age)).setSelectItem(3);
        age.findViewById(R.id.btnValidateAge).performClick();
        Dialog picker = open(settings, R.id.tableRowRegion);
        // The region picker's list is the first child of the dialog's content view, and position 0
        // is chosen.
        ListView countries = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        countries.performItemClick(null, 0, 0);
        Dialog kinds = open(settings, R.id.tableRowNotifications);
        ((Switch) kinds.findViewById(R.id.switch_notif_followers)).setChecked(true);
        kinds.findViewById(R.id.btnValidateNotifications).performClick();
        assertEquals("Bea", text(settings, R.id.txt_username_profile_settings));
        assertEquals("+25", text(settings, R.id.set_birthday));
        assertEquals("FR", text(settings, R.id.chose_region));

        settings.findViewById(R.id.btn_save).performClick();
        TestBackend.waitFor(settings::isFinishing);
        // Exactly one request with four keys: the two name edits collapse into one value, and bio,
        // never edited, is absent. The server confirms this by still returning an empty bio.
        assertEquals(1, sent.size());
        assertEquals("PUT /me/settings", sent.get(0)[0]);
        JsonObject body = (JsonObject) sent.get(0)[1];
        assertEquals(4, body.size());
        assertEquals("Bea", body.get("displayName").getAsString());
        assertTrue(body.get("age").getAsJsonPrimitive().isNumber());
        assertEquals(25, body.get("age").getAsInt());
        assertEquals("FR", body.get("region").getAsString());
        // Only the followers switch was turned on, so the enabled list holds just FOLLOW.
        assertEquals("[\"FOLLOW\"]", body.get("notificationsEnabled").toString());
        JsonObject me = me();
        assertEquals(25, me.get("age").getAsInt());
        assertEquals("", me.get("bio").getAsString());
        // The save also stores the age locally and marks the profile for a refresh.
        assertEquals(25, GlobalApp.getPreferences().getInt("age_range_shared", 0));
        assertTrue(GlobalApp.getPreferences().getBoolean("need_refresh_profile_shared", false));
    }

    @Test
    public void dialogsRefuseInvalidInput() {
        // Limits as tested: an empty name shows an error and a 25-character name keeps the dialog
        // open. A snap id of abc shows an error and a 24-character id keeps the dialog open. An
        // empty or 161-character bio keeps its dialog open.
        SettingsActivity settings = settings();
        Dialog name = open(settings, R.id.tableRowProfile);
        type(name, R.id.edit_display_name, "", R.id.btnValidateDisplayName);
        assertNotNull(((TextView) name.findViewById(R.id.edit_display_name)).getError());
        type(name, R.id.edit_display_name, "x".repeat(25), R.id.btnValidateDisplayName);
        assertTrue(name.isShowing());
        Dialog snap = open(settings, R.id.tableRowSnap);
        type(snap, R.id.edit_snap_id, "abc", R.id.btnValidateSnapId);
        assertNotNull(((TextView) snap.findViewById(R.id.edit_snap_id)).getError());
        type(snap, R.id.edit_snap_id, "x".repeat(24), R.id.btnValidateSnapId);
        assertTrue(snap.isShowing());
        Dialog bio = open(settings, R.id.tableRowBio);
        type(bio, R.id.edit_bio, "", R.id.btnValidateBio);
        type(bio, R.id.edit_bio, "x".repeat(161), R.id.btnValidateBio);
        assertTrue(bio.isShowing());

        // No input was accepted, so save finishes immediately and sends nothing.
        settings.findViewById(R.id.btn_save).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void everyNotificationSwitchedOffIsSaved() throws Exception {
        SettingsActivity settings = settings();
        Dialog kinds = open(settings, R.id.tableRowNotifications);
        // Validating without turning any switch on closes the dialog, and after the save the
        // server must hold an empty list.
        kinds.findViewById(R.id.btnValidateNotifications).performClick();
        assertFalse(kinds.isShowing());
        settings.findViewById(R.id.btn_save).performClick();
        TestBackend.waitFor(settings::isFinishing);
        assertEquals(0, me().getAsJsonArray("notificationsEnabled").size());
    }

    @Test
    public void logoutAndDeleteSignOutOnlyWhenTheServerAgrees() throws Exception {
        // Logging this token out on the server first makes the app's logout and delete requests
        // fail, so the screen must keep its token and start nothing.
        TestBackend.call("POST", "auth/logout", token, null);
        SettingsActivity refused = settings();
        refused.findViewById(R.id.btn_logout).performClick();
        // One recorded request and the latest dialog no longer showing mean that the failed logout
        // has run to its end.
        TestBackend.waitFor(() -> sent.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(token, GlobalApp.getToken());
        assertNull(shadowOf(refused).getNextStartedActivity());

        refused.findViewById(R.id.btn_delete_account).performClick();
        // A failed delete is reported with the unknown_error toast.
        TestBackend.waitFor(() -> refused.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(token, GlobalApp.getToken());
        assertNull(shadowOf(refused).getNextStartedActivity());

        token = TestBackend.signIn("out" + System.nanoTime() % 1000000).get("token").getAsString();
        SettingsActivity logout = settings();
        logout.findViewById(R.id.btn_logout).performClick();
        // For a fresh user the logout succeeds: the app clears its token, and the old token then
        // gets 401 from the server.
        started(logout);
        assertEquals("", GlobalApp.getToken());
        assertEquals(401, TestBackend.call("GET", "me", token, null).get("status").getAsInt());

        token = TestBackend.signIn("del" + System.nanoTime() % 1000000).get("token").getAsString();
        SettingsActivity delete = settings();
        delete.findViewById(R.id.btn_delete_account).performClick();
        // A successful delete returns to ConnectionActivity and, like logout, invalidates the
        // token on the server.
        assertEquals(ConnectionActivity.class.getName(), started(delete).getComponent().getClassName());
        assertEquals("", GlobalApp.getToken());
        assertEquals(401, TestBackend.call("GET", "me", token, null).get("status").getAsInt());
    }

    @Test
    public void blockedUsersListsTheBlocksAndUnblocks() throws Exception {
        // newUser's reply carries the new user's _id under user.
        String other = TestBackend.newUser("blk" + System.nanoTime() % 1000000).getAsJsonObject("user").get("_id").getAsString();
        TestBackend.call("POST", "users/" + other + "/blocks", token, null);
        SettingsActivity settings = settings();
        Dialog blocked = open(settings, R.id.tableRowBlockedUsers);
        RecyclerView list = blocked.findViewById(R.id.recycler_blocked);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The dialog's list is measured and laid out by hand at 1000 by 1000, so that its first
        // row view exists to be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).findViewById(R.id.unblock_user).performClick();
        TestBackend.waitFor(() -> {
            // Each poll advances the main looper by 500 ms to run queued work before checking that
            // the adapter is empty and the "no one blocked" text is visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return list.getAdapter().getItemCount() == 0 && blocked.findViewById(R.id.text_no_one_blocked).getVisibility() == View.VISIBLE;
        });
        assertEquals(0, TestBackend.call("GET", "me/blocks", token, null).getAsJsonArray("body").size());
    }

    @Test
    public void nightModeSwitchStoresAndAppliesTheMode() {
        SettingsActivity settings = settings();
        ((Switch) settings.findViewById(R.id.set_night_mode)).setChecked(true);
        assertTrue(GlobalApp.isNightModeEnabled(settings));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, settings.getDelegate().getLocalNightMode());
    }

    @Test
    public void linkRowsStartTheirIntentsOrSayNoAppCanOpenThem() {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tableRowAddSnap).performClick();
        Intent snap = shadowOf(settings).getNextStartedActivity();
        assertEquals("snapchat://add/exampleapp.us", snap.getDataString());
        assertEquals("com.snapchat.android", snap.getPackage());
        settings.findViewById(R.id.tableRowAddInstagram).performClick();
        assertEquals("com.instagram.android", shadowOf(settings).getNextStartedActivity().getPackage());
        settings.findViewById(R.id.tableRowContact).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.tableRowTerms).performClick();
        assertEquals("https://exampleapp.example/privacy.html", shadowOf(settings).getNextStartedActivity().getDataString());

        // With checkActivities(true), Robolectric throws when no activity can handle an intent,
        // and the terms row must then show the no_browser_to_open_link toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.findViewById(R.id.tableRowTerms).performClick();
        assertEquals(settings.getString(R.string.no_browser_to_open_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoRowPicksCropsAndUploadsTheNewPicture() throws Exception {
        // The storage permission is granted up front, so the picture row goes straight to the
        // content picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity settings = settings();
        settings.findViewById(R.id.modify_picture).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A 500 by 700 PNG in the cache directory is handed back as the picker's result.
        File photo = new File(settings.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(500, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Idling the main looper runs the result handling, which shows the cropper dialog
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment cropper = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("fragment_dialog_cropper");
        ViewGroup crop = cropper.getDialog().findViewById(R.id.cropImageView);
        // Waits until the cropper shows the picked image, using the check from
        // SetPhotoFragmentTest.
        TestBackend.waitFor(() -> SetPhotoFragmentTest.showsPicked((ImageView) crop.getChildAt(0)));
        cropper.getDialog().findViewById(R.id.ok_image).performClick();
        // The upload has ended once the progress bar is INVISIBLE. By then the server holds one
        // photo and the photo URL is stored locally.
        TestBackend.waitFor(() -> settings.findViewById(R.id.progressBarUploadPhoto).getVisibility() == View.INVISIBLE);
        assertEquals(1, me().getAsJsonArray("photos").size());
        assertFalse(GlobalApp.getPreferences().getString("photo_shared", "").isEmpty());
    }
}
