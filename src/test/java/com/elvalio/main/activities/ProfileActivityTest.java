/*
 * Tests ProfileActivity for another user against TestBackend. Questions and follows are seeded
 * with ProfileKit helpers, and the screen is built with the user's id as the "id" extra. The
 * checks read both the views and the backend's view of the relationship through profile(). The
 * list holds the profile header at position 0 and one row per message after it. The open and list
 * helpers are reused by the follower and thread tests to reach their screens from a profile.
 */
package com.elvalio.main.activities;

import static com.elvalio.main.activities.ProfileKit.id;
import static com.elvalio.main.activities.ProfileKit.profile;
import static com.elvalio.main.activities.ProfileKit.question;
import static com.elvalio.main.activities.ProfileKit.row;
import static com.elvalio.main.activities.ProfileKit.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.dialogs2.MenuDialog;
import com.elvalio.objects.Message;
import com.google.gson.JsonObject;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Another user's profile, its answers, follow / unfollow, Snapchat and the block menu. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /** ProfileActivity for the user, once its header and count - 1 messages are shown. */
    static ActivityController<ProfileActivity> open(JsonObject user, int count) {
        Intent intent = new Intent().putExtra("id", id(user));
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        FastItemAdapter<?> adapter = (FastItemAdapter<?>) list(controller.get()).getAdapter();
        // count includes the header, so open(other, 2) waits for the header and one message.
        TestBackend.waitFor(() -> adapter.getItemCount() == count);
        return controller;
    }

    /**
     * The questions list, which the other tests that start from a profile also use.
     */
    static RecyclerView list(ProfileActivity activity) {
        return activity.findViewById(R.id.recycler_profile_questions);
    }

    @Test
    public void showsProfileAndAnswersThenFollowsAddsOnSnapchatAndBlocks() throws Exception {
        JsonObject me = TestBackend.signIn("pa_viewer");
        JsonObject other = TestBackend.newUser("pa_shown");
        // An answered public question from me, so the list holds one message whose answer is
        // "fine".
        question(me, other, "how are you?", false, "fine");
        ActivityController<ProfileActivity> controller = open(other, 2);
        ProfileActivity activity = controller.get();
        FastItemAdapter<?> adapter = (FastItemAdapter<?>) list(activity).getAdapter();
        View header = row(list(activity), 0);
        assertEquals("pa_shown", ((TextView) header.findViewById(R.id.txt_username)).getText().toString());
        assertEquals("fine", ((Message) adapter.getAdapterItem(1)).getAnswer());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ask_question).getVisibility());

        // The follow goes to the backend. The wait checks isFollowed there, and then the header
        // count must read 1.
        header.findViewById(R.id.btn_follow).performClick();
        TestBackend.waitFor(() -> profile(me, other).get("isFollowed").getAsBoolean());
        assertEquals("1", ((TextView) header.findViewById(R.id.nbr_follower)).getText().toString());
        // the header bound again (after a scroll or an event) still shows the follow
        adapter.notifyAdapterItemChanged(0);
        // The header is looked up again instead of reusing the old view, so the assertions read
        // whichever view now holds position 0 after the rebind.
        header = row(list(activity), 0);
        assertEquals(activity.getString(R.string.followed), ((Button) header.findViewById(R.id.btn_follow)).getText().toString());
        assertEquals("1", ((TextView) header.findViewById(R.id.nbr_follower)).getText().toString());

        header.findViewById(R.id.linear_img_snap).performClick();
        Intent snap = shadowOf(activity).getNextStartedActivity();
        assertEquals("snapchat://add/pa_shown", snap.getDataString());

        // Report opens a MenuDialog. Its block row blocks the user on the backend, after which the
        // ask-question control is GONE.
        activity.findViewById(R.id.report_btn).performClick();
        ((MenuDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tableRowBlock).performClick();
        TestBackend.waitFor(() -> profile(me, other).get("isBlocked").getAsBoolean());
        assertEquals(View.GONE, activity.findViewById(R.id.ask_question).getVisibility());
        controller.pause();
    }

    @Test
    public void followButtonOfAFollowedProfileUnfollows() throws Exception {
        JsonObject me = TestBackend.signIn("pa_follower");
        JsonObject other = TestBackend.newUser("pa_followed");
        TestBackend.call("POST", "follows/" + id(other), token(me), null);
        ActivityController<ProfileActivity> controller = open(other, 1);
        Button follow = row(list(controller.get()), 0).findViewById(R.id.btn_follow);
        assertEquals(controller.get().getString(R.string.followed), follow.getText().toString());

        // The click unfollows on the backend. The same button view then reads follow, and the
        // follower count falls to 0.
        follow.performClick();
        TestBackend.waitFor(() -> !profile(me, other).get("isFollowed").getAsBoolean());
        assertEquals(controller.get().getString(R.string.follow), follow.getText().toString());
        assertEquals("0", ((TextView) row(list(controller.get()), 0).findViewById(R.id.nbr_follower)).getText().toString());
        controller.pause();
    }

    @Test
    public void onlyQuestionsAskedByMeOpenTheirThread() throws Exception {
        JsonObject me = TestBackend.signIn("pa_asker");
        JsonObject other = TestBackend.newUser("pa_answerer");
        JsonObject third = TestBackend.newUser("pa_third");
        // Four answered questions, two from me and two from third, each sender with one public and
        // one anonymous question, so the list has 5 items.
        question(me, other, "mine public", false, "a1");
        question(third, other, "theirs public", false, "a2");
        question(me, other, "mine anonymous", true, "a3");
        question(third, other, "theirs anonymous", true, "a4");
        ActivityController<ProfileActivity> controller = open(other, 5);
        ProfileActivity activity = controller.get();
        FastItemAdapter<?> adapter = (FastItemAdapter<?>) list(activity).getAdapter();
        // Each row is judged by its own text, so the list order does not matter. Rows whose text
        // starts with "mine" must start a thread carrying that message; the other rows must start
        // nothing, and the text serves as the failure message.
        for (int i = 1; i < 5; i++) {
            Message message = (Message) adapter.getAdapterItem(i);
            row(list(activity), i).performClick();
            Intent thread = shadowOf(activity).getNextStartedActivity();
            if (message.getText().startsWith("mine")) {
                assertEquals(message.getId(), ((Message) thread.getParcelableExtra("message")).getId());
            } else {
                assertNull(message.getText(), thread);
            }
        }
        controller.pause();
    }

    @Test
    public void pullWithoutNetworkStopsTheSpinner() throws Exception {
        TestBackend.signIn("pa_offline");
        ActivityController<ProfileActivity> controller = open(TestBackend.newUser("pa_offline_shown"), 1);
        // With no active network, onRefresh must leave the swipe spinner stopped.
        shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.get().onRefresh();
        assertFalse(((SwipeRefreshLayout) controller.get().findViewById(R.id.swipeRefreshLayoutProfile)).isRefreshing());
        controller.pause();
    }
}
