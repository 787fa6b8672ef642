/*
 * Robolectric tests that open MenuDialog for a post, message, profile or notification, then check
 * which action rows it shows and what clicking them does to toasts, the feed list and the test
 * backend's state. The backend starts once per class. menu() builds and shows a dialog for one
 * target, and rows() turns the visibility of eight rows into a bit string. reports() reads the
 * backend's filed reports through reflection on its private fields. Each test signs in and creates
 * posts through the backend before it starts the feed, because the feed loads what exists at that
 * moment.
 */
package com.elvalio.dialogs2;

import static com.elvalio.FeedKit.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.main.activities.MainActivity;
import com.elvalio.objects.Message;
import com.elvalio.objects.Notification;
import com.elvalio.objects.Post;
import com.elvalio.objects.Profile;
import com.elvalio.utils.JsonConverter;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** The item menu of posts, messages, profiles and notifications. */
@RunWith(RobolectricTestRunner.class)
public class MenuDialogTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Callers pass one non-null target and nulls for the rest. setTarget always runs before show,
     * the order every test here relies on.
     */
    private static MenuDialog menu(Context context, Post post, Message message, Profile profile, Notification notification) {
        MenuDialog dialog = new MenuDialog(context);
        dialog.setTarget(post, message, profile, notification);
        dialog.show();
        return dialog;
    }

    /** Which of these rows the dialog shows, as a string of 1 (visible) and 0. */
    private static String rows(MenuDialog dialog) {
        // The order of these ids fixes the bit positions: "01100000" means only the second row
        // (signal) and the third (notifications on) are visible.
        int[] ids = {R.id.tableRowDelete, R.id.tableRowSignal, R.id.tableRowNotificationsOn, R.id.tableRowNotificationsOff,
                R.id.tableRowBlock, R.id.tableRowUnBlock, R.id.tableRowFreeze, R.id.tableRowUnFreeze};
        StringBuilder shown = new StringBuilder();
        // Appends 1 for VISIBLE and 0 for GONE and INVISIBLE alike, so the string cannot tell
        // those two apart.
        for (int id : ids) shown.append(dialog.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        return shown.toString();
    }

    private static Post firstPost(JsonObject author, JsonObject viewer) {
        // Takes entry 0 of the author's posts as fetched with the viewer's token, so
        // viewer-dependent fields reflect that viewer.
        return JsonConverter.toPost(posts(author, viewer).get(0).getAsJsonObject());
    }

    private static Profile profile(JsonObject user, JsonObject viewer) {
        // Fetches the user with the viewer's token, so the profile is the one that viewer would
        // see.
        return JsonConverter.toProfile(get("users/" + id(user), token(viewer)).getAsJsonObject());
    }

    @Test
    public void ownPostMenuDeletesAndFeedDropsIt() throws Exception {
        JsonObject me = TestBackend.signIn("deleter");
        post(token(me), "keep");
        post(token(me), "delete me");
        // Item 0 of the feed list is a header, so position 1 is the newest post, "delete me".
        RecyclerView list = startFeed("delete me", "keep").findViewById(R.id.recycler_feed);

        rowView(list, 1, R.id.menu_feed).performClick();
        MenuDialog dialog = (MenuDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tableRowDelete).performClick();
        // Waits for the success toast, then idles so the list can apply the removal before its
        // texts are read.
        until(() -> "Post deleted".equals(ShadowToast.getTextOfLatestToast()));
        idle(600);
        assertEquals(List.of("keep"), texts(list));
        // Checks the backend side too: only "keep" remains for this user.
        assertEquals(1, posts(me, me).size());
    }

    @Test
    public void failedDeleteAndBlockSayItAndKeepThePost() throws Exception {
        JsonObject me = TestBackend.signIn("undeleter");
        post(token(me), "stays");
        MainActivity activity = startFeed("stays");
        RecyclerView list = activity.findViewById(R.id.recycler_feed);
        // A message id the backend does not know makes the delete request fail, which shows the
        // generic error toast.
        Message question = new Message();
        question.setId("unknown");
        menu(activity, null, question, null, null).findViewById(R.id.tableRowDelete).performClick();
        until(() -> "An unknown error occurred".equals(ShadowToast.getTextOfLatestToast()));

        // Clears toasts so the next wait cannot match the toast from the previous step.
        ShadowToast.reset();
        // Logging out invalidates the token, so deleting a post the user owns now fails and the
        // post stays in the list.
        TestBackend.call("POST", "auth/logout", token(me), null);
        rowView(list, 1, R.id.menu_feed).performClick();
        ((MenuDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tableRowDelete).performClick();
        until(() -> "An unknown error occurred".equals(ShadowToast.getTextOfLatestToast()));
        idle(600);
        assertEquals(List.of("stays"), texts(list));

        ShadowToast.reset();
        // A blank Profile carries no id, so blocking it fails with the same toast.
        menu(activity, null, null, new Profile(), null).findViewById(R.id.tableRowBlock).performClick();
        until(() -> "An unknown error occurred".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rowsFollowTargetAndRole() throws Exception {
        JsonObject me = TestBackend.signIn("menuviewer");
        JsonObject other = TestBackend.newUser("menuother");
        post(token(me), "mine");
        post(token(other), "theirs");
        MainActivity activity = startFeed("mine");
        Profile otherProfile = profile(other, me);
        Message question = new Message();
        question.setCreatedFor(otherProfile);
        // A blank notification still gets a menu; only its delete row shows.
        Notification notification = new Notification();

        // delete, signal, notifications on, off, block, unblock, freeze, unfreeze
        assertEquals("01100000", rows(menu(activity, firstPost(other, me), null, null, null)));
        // Another user's post shows signal and notifications on. The user's own post shows delete,
        // signal and notifications off, because notifications start enabled on a new post.
        assertEquals("11010000", rows(menu(activity, firstPost(me, me), null, null, null)));
        // The other user's profile offers signal and block, a question offers only signal, and a
        // notification offers only delete.
        assertEquals("01001000", rows(menu(activity, null, null, otherProfile, null)));
        assertEquals("01000000", rows(menu(activity, null, question, null, null)));
        assertEquals("10000000", rows(menu(activity, null, null, null, notification)));

        // With the admin preference set, delete appears on other users' posts and freeze appears
        // on their profiles.
        GlobalApp.getPreferences().edit().putBoolean("is_admin_shared", true).apply();
        assertEquals("11100000", rows(menu(activity, firstPost(other, me), null, null, null)));
        assertEquals("01001010", rows(menu(activity, null, null, otherProfile, null)));
        // Blocked and frozen flags swap block for unblock and freeze for unfreeze on the same
        // profile.
        otherProfile.setBlocked(true);
        otherProfile.setFrozen(true);
        assertEquals("01000101", rows(menu(activity, null, null, otherProfile, null)));
    }

    /** The reports the backend holds: {reporter, type, id, kind}. */
    @SuppressWarnings("unchecked")
    private static List<String[]> reports() {
        try {
            // The same start call hands back the backend object, whose private "social" field
            // holds the reports list.
            Object backend = TestBackend.start();
            Field social = backend.getClass().getDeclaredField("social");
            social.setAccessible(true);
            Field reports = social.getType().getDeclaredField("reports");
            reports.setAccessible(true);
            return (List<String[]>) reports.get(social.get(backend));
        } catch (Exception e) {
            // Wraps the checked reflection exceptions so the lambdas in the tests can call this
            // helper.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void menuActionsReachTheBackend() throws Exception {
        JsonObject me = TestBackend.signIn("menuactor");
        JsonObject other = TestBackend.newUser("menutarget");
        post(token(me), "mine");
        post(token(other), "theirs");
        MainActivity activity = startFeed("mine");

        // Switching notifications off is checked by refetching the post until the backend reports
        // it disabled.
        menu(activity, firstPost(me, me), null, null, null).findViewById(R.id.tableRowNotificationsOff).performClick();
        until(() -> !firstPost(me, me).isNotifEnabled());

        Post theirs = firstPost(other, me);
        MenuDialog report = menu(activity, theirs, null, null, null);
        // Signal does not send a report yet; it only reveals the row of report kinds.
        report.findViewById(R.id.tableRowSignal).performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.tableRowKindReports).getVisibility());
        report.findViewById(R.id.report_nudity).performClick();
        // Reports from other tests share the list, so this waits for and matches only the entry
        // whose id is this post's.
        until(() -> reports().stream().anyMatch(r -> r[2].equals(theirs.getId())));
        assertArrayEquals(new String[]{id(me), "post", theirs.getId(), "PORNO"},
                reports().stream().filter(r -> r[2].equals(theirs.getId())).findFirst().get());
        // The dialog closes itself once a kind is chosen.
        assertFalse(report.isShowing());

        // Each menu gets a freshly fetched profile, so unblock is tried on the state left by
        // block.
        menu(activity, null, null, profile(other, me), null).findViewById(R.id.tableRowBlock).performClick();
        until(() -> get("me/blocks", token(me)).getAsJsonArray().size() == 1);
        menu(activity, null, null, profile(other, me), null).findViewById(R.id.tableRowUnBlock).performClick();
        until(() -> get("me/blocks", token(me)).getAsJsonArray().size() == 0);

        // Freeze needs the admin role on the backend. The signed-in profile is then fetched and
        // saved again, so the app holds the updated copy.
        TestBackend.start().setAdmin(id(me), true);
        GlobalApp.saveProfile(profile(me, me));
        menu(activity, null, null, profile(other, me), null).findViewById(R.id.tableRowFreeze).performClick();
        until(() -> profile(other, me).isFrozen());
    }
}
