/*
 * Signs up a new user by phone code, stores only its token, and opens ConnectionActivity on page
 * 1, then types names into the username field and submits with the button or the keyboard's Done.
 * Names shorter than 3 or longer than 24 characters get a field error and are not sent. A valid
 * name goes to the backend, and a success moves the pager to page 2 and saves the name under
 * "name". The controller is kept so that one test can recreate the activity and bind the views
 * again.
 */
package com.elvalio.connection.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.connection.activities.ConnectionActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Page 1 takes a username of 3 to 24 characters and sends it. */
@RunWith(RobolectricTestRunner.class)
public class SetUsernameFragmentTest {

    private ActivityController<ConnectionActivity> controller;
    private ConnectionActivity activity;
    private EditText field;
    private ViewPager pager;
    private View page;

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /** A user just signed in by phone (token stored, no username yet), on page 1 as the splash opens it. */
    private void openPage() throws Exception {
        // A random code makes the backend create a new account for each test.
        String code = UUID.randomUUID().toString();
        GlobalApp.savePreference("elvalio_token", TestBackend.call("POST", "auth/phone", null,
                "{\"code\":\"" + code + "\"}").getAsJsonObject("body").get("token").getAsString());
        // The index extra places the pager on page 1, and the assertion below checks it.
        controller = Robolectric.buildActivity(ConnectionActivity.class, new Intent().putExtra("index", 1)).setup();
        bind();
        assertEquals(1, pager.getCurrentItem());
    }

    /** The views of the activity's page 1 as the fragment manager holds it. */
    private void bind() {
        // Called again after recreate, because the old activity's views are gone.
        activity = controller.get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SetUsernameFragment) page = f.getView();
        }
        field = page.findViewById(R.id.edit_set_username);
        pager = activity.findViewById(R.id.container_connection);
    }

    private void send(String username) {
        // Clearing the error first means a null error afterwards belongs to this send only.
        field.setError(null);
        field.setText(username);
        page.findViewById(R.id.btn_continue).performClick();
        // One idle runs the posted work of the click; replies from the backend are waited for
        // separately.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String unique(int length) {
        // "u" plus 32 hex digits gives 33 characters, so any length up to 33 works; unique(3) is
        // "u" and two hex digits.
        return ("u" + UUID.randomUUID().toString().replace("-", "")).substring(0, length);
    }

    private String serverUsername() throws Exception {
        return TestBackend.call("GET", "me", GlobalApp.getToken(), null).getAsJsonObject("body").get("username").getAsString();
    }

    @Test
    public void usernameIsSentThenPhotoPageShows() throws Exception {
        openPage();
        String name = unique(10);
        send(name);
        TestBackend.waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals(name, serverUsername());
        assertEquals(name, GlobalApp.getPreferences().getString("name", ""));
    }

    @Test
    public void keyboardDoneAlsoChecksSavesAndSends() throws Exception {
        openPage();
        field.setText("ab");
        // onEditorAction with IME_ACTION_DONE goes through the field's editor-action listener, as
        // a Done key press would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.invalid_snap), String.valueOf(field.getError()));
        String name = unique(12);
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestBackend.waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals(name, serverUsername());
        assertEquals(name, GlobalApp.getPreferences().getString("name", ""));
    }

    @Test
    public void afterRecreationTheShownPhotoPageIsToldItIsVisible() throws Exception {
        openPage();
        // Recreation replaces the activity and its fragments, so field, page and pager are bound
        // again from the new one.
        controller.recreate();
        bind();
        TextView shownName = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The name view comes from the photo page restored with the recreated activity, so the
            // check shows that this page receives the username once it is shown.
            if (f instanceof SetPhotoFragment) shownName = f.getView().findViewById(R.id.txt_username);
        }
        String name = unique(10);
        send(name);
        TestBackend.waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals(name, shownName.getText().toString());
    }

    @Test
    public void lengthBoundsAndTakenName() throws Exception {
        openPage();
        String error = activity.getString(R.string.invalid_snap);
        send("ab");
        assertEquals(error, String.valueOf(field.getError()));
        // 25 characters is one over the limit.
        send(unique(25));
        assertEquals(error, String.valueOf(field.getError()));
        // Neither refused name may be saved locally.
        assertEquals("", GlobalApp.getPreferences().getString("name", ""));

        // 3 characters pass the check and reach the server, which has the name already
        String taken = unique(3);
        // Another user claims the 3-character name first.
        TestBackend.newUser(taken);
        send(taken);
        // No field error means the name passed the local check and went to the server.
        assertNull(field.getError());
        TestBackend.waitFor(() -> activity.getString(R.string.username_already_exists).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal keeps the pager on page 1.
        assertEquals(1, pager.getCurrentItem());

        // 24 characters is the longest name allowed.
        String longest = unique(24);
        send(longest);
        assertNull(field.getError());
        TestBackend.waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals(longest, serverUsername());
    }
}
