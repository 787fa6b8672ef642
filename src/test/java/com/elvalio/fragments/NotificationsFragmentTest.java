/*
 * Tests the notifications tab and provides static helpers that other test classes import. openTab
 * starts MainActivity and waits until the tab has loaded, and closeMain destroys that activity. id
 * and token read fields of a login response, and row lays out a list and returns one row's view.
 * The static controller is state shared between openTab and closeMain, so each test that opens the
 * tab must close it afterwards, as the After methods here and in ShareDialogTest do. The tests
 * cover new-item counts, taps and long presses on rows, the empty state with its copyable link,
 * and offline loading.
 */
package com.elvalio.fragments;

import static com.elvalio.FeedKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.dialogs2.MenuDialog;
import com.elvalio.main.activities.MainActivity;
import com.elvalio.main.activities.ProfileActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The notifications tab. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {

    /**
     * Holds only the most recent activity. openTab overwrites it without closing an earlier one.
     */
    private static ActivityController<MainActivity> controller;

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @After
    public void close() {
        closeMain();
    }

    /** Starts MainActivity and waits until its notifications tab has loaded the three lists. */
    public static NotificationsFragment openTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationsFragment tab = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            // The last NotificationsFragment found wins. If none is attached, tab stays null and
            // the next line throws.
            if (f instanceof NotificationsFragment) tab = (NotificationsFragment) f;
        }
        View view = tab.getView();
        // Loading counts as finished when the progress bar turns INVISIBLE, which also happens
        // offline, so openTab returns in both cases.
        TestBackend.waitFor(() -> view.findViewById(R.id.progressBarNotif).getVisibility() == View.INVISIBLE);
        return tab;
    }

    /** Destroys the started MainActivity, so its fragments leave the EventBus. */
    public static void closeMain() {
        // Does nothing when no activity is open, so it can run after any test. The pause, stop and
        // destroy steps follow the lifecycle order.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    public static String id(JsonObject login) {
        return login.getAsJsonObject("user").get("_id").getAsString();
    }

    public static String token(JsonObject login) {
        return login.get("token").getAsString();
    }

    /** The row view at a position of one of the tab's lists. */
    public static View row(View tab, int list, int position) {
        RecyclerView recycler = tab.findViewById(list);
        // A RecyclerView creates no view holders until it is measured and laid out. The fixed 1000
        // by 1000 bounds decide which positions get one, and a position outside them makes
        // findViewHolderForAdapterPosition return null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void listsWithNewCountsOpenProfileAndMenu() throws Exception {
        JsonObject me = TestBackend.signIn("j10notif");
        JsonObject fan = TestBackend.newUser("j10fan");
        JsonObject asker = TestBackend.newUser("j10asker");
        // One follow, one question and one reaction on the user's post fill the followers,
        // messages and today lists, giving the "(1)" counts asserted below.
        TestBackend.call("POST", "follows/" + id(me), token(fan), null);
        TestBackend.call("POST", "messages", token(asker), "{\"uid\":\"" + id(me) + "\",\"text\":\"Why?\"}");
        String post = TestBackend.call("POST", "posts", token(me), "{\"text\":\"hello\"}")
                .getAsJsonObject("body").get("_id").getAsString();
        TestBackend.call("POST", "posts/" + post + "/reactions", token(fan), "{\"kind\":\"LOVE\"}");

        View tab = openTab().getView();
        assertEquals("New followers (1)", text(tab, R.id.text_new_followers));
        assertEquals("New messages (1)", text(tab, R.id.text_new_msgs));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.text_today).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.rel_no_notifs).getVisibility());

        // Tapping the first new follower opens ProfileActivity with that follower's id.
        row(tab, R.id.recycler_new_followers, 0).findViewById(R.id.container_notif_followers).performClick();
        Intent profile = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(fan), profile.getStringExtra("id"));

        // A long click on a today row opens MenuDialog instead of the post.
        row(tab, R.id.recycler_today, 0).findViewById(R.id.container_notif_other).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MenuDialog);

        // a long press by touch is not also a tap: the post does not open on release
        View other = row(tab, R.id.recycler_today, 0).findViewById(R.id.container_notif_other);
        // Holds the touch down past the tap timeout plus the long-press timeout so the long press
        // fires, then releases. No activity may start on release.
        other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout());
        other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(100);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void emptyStateLinkThenNewCountsDropOnceSeenAndBadgeHides() throws Exception {
        JsonObject me = TestBackend.signIn("j10alone");
        NotificationsFragment fragment = openTab();
        View tab = fragment.getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.rel_no_notifs).getVisibility());
        assertEquals("https://profiles.example/j10alone", text(tab, R.id.txt_link_share));
        tab.findViewById(R.id.txt_link_share).performClick();
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://profiles.example/j10alone", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        // one list with an item hides the empty state; the follower counts as new until listed once
        TestBackend.call("POST", "follows/" + id(me), token(TestBackend.newUser("j10late")), null);
        fragment.onRefresh();
        TestBackend.waitFor(() -> text(tab, R.id.text_new_followers).equals("New followers (1)"));
        assertEquals(View.GONE, tab.findViewById(R.id.rel_no_notifs).getVisibility());
        // A second refresh lists the same follower again and drops the count from the header. The
        // activity's badge also turns GONE.
        fragment.onRefresh();
        TextView badge = controller.get().findViewById(R.id.notif_count_txt);
        TestBackend.waitFor(() -> text(tab, R.id.text_new_followers).equals("New followers")
                && badge.getVisibility() == View.GONE);
    }

    @Test
    public void withoutNetworkOpeningAndPullingStopTheSpinners() throws Exception {
        TestBackend.signIn("j10offline");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the network off before the tab opens, both the first load and a later refresh must
        // leave the progress bar INVISIBLE and the swipe spinner stopped.
        shadowOf(cm).setActiveNetworkInfo(null);
        NotificationsFragment fragment = openTab();
        fragment.onRefresh();
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.progressBarNotif).getVisibility());
        assertFalse(((SwipeRefreshLayout) fragment.getView().findViewById(R.id.swipeRefreshLayoutNotifications)).isRefreshing());
    }
}
