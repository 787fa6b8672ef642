/*
 * Checks the followers and followings lists that open from another user's profile header. Follows
 * are created directly on the backend, and then a count view in the header is tapped. The intent
 * this starts is used to build FollowerFollowingActivity. Each list must hold the single expected
 * user, and tapping a row must start an activity that carries that user's id.
 */
package com.elvalio.main.activities;

import static com.elvalio.main.activities.ProfileKit.id;
import static com.elvalio.main.activities.ProfileKit.row;
import static com.elvalio.main.activities.ProfileKit.token;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.objects.User;
import com.google.gson.JsonObject;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A profile header's counts open its followers / followings; a tap opens a profile. */
@RunWith(RobolectricTestRunner.class)
public class FollowerFollowingActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /** Taps the count in the profile header and opens the list it asks for. */
    private static FollowerFollowingActivity openFrom(JsonObject user, int count) {
        // count 1 waits for the header alone, since the user has no messages. The count parameter
        // is the id of the header view to tap: nbr_follower or txt_following.
        ActivityController<ProfileActivity> profile = ProfileActivityTest.open(user, 1);
        row(ProfileActivityTest.list(profile.get()), 0).findViewById(count).performClick();
        Intent intent = shadowOf(profile.get()).getNextStartedActivity();
        // The profile is paused before the list activity is built, following the lifecycle of a
        // screen that another screen covers.
        profile.pause();
        return Robolectric.buildActivity(FollowerFollowingActivity.class, intent).setup().get();
    }

    @Test
    public void listsFollowersAndFollowingsAndOpensAProfile() throws Exception {
        JsonObject me = TestBackend.signIn("ff_me");
        JsonObject star = TestBackend.newUser("ff_star");
        JsonObject fan = TestBackend.newUser("ff_fan");
        JsonObject idol = TestBackend.newUser("ff_idol");
        // fan follows star and star follows idol, so star has exactly one follower and one
        // following.
        TestBackend.call("POST", "follows/" + id(star), token(fan), null);
        TestBackend.call("POST", "follows/" + id(idol), token(star), null);

        FollowerFollowingActivity followers = openFrom(star, R.id.nbr_follower);
        assertEquals(followers.getString(R.string.followers), ((TextView) followers.findViewById(R.id.text_title)).getText().toString());
        RecyclerView list = followers.findViewById(R.id.recycler_details);
        FastItemAdapter<User> adapter = (FastItemAdapter<User>) list.getAdapter();
        TestBackend.waitFor(() -> adapter.getItemCount() == 1);
        assertEquals(id(fan), adapter.getAdapterItem(0).getId());
        // Tapping fan's row must start an activity whose "id" extra is fan's id; the target class
        // is not checked here.
        row(list, 0).performClick();
        assertEquals(id(fan), shadowOf(followers).getNextStartedActivity().getStringExtra("id"));

        FollowerFollowingActivity followings = openFrom(star, R.id.txt_following);
        FastItemAdapter<User> followed = (FastItemAdapter<User>) ((RecyclerView) followings.findViewById(R.id.recycler_details)).getAdapter();
        TestBackend.waitFor(() -> followed.getItemCount() == 1);
        assertEquals(id(idol), followed.getAdapterItem(0).getId());
    }
}
