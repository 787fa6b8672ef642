/*
 * Tests MainFeedFragment inside a full MainActivity. Tapping the feed label cycles through three
 * feeds and stores the choice in a preference. A refresh picks up new posts. With no network it
 * shows a message and stops the spinner, and a token the backend rejects signs the user out.
 * feed() finds the fragment among the activity's fragments, and pull() reproduces a finger drag on
 * the SwipeRefreshLayout.
 */
package com.elvalio.fragments;

import static com.elvalio.FeedKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.main.activities.MainActivity;
import com.elvalio.objects.Post;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The feed tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainFeedFragmentTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    private static MainFeedFragment feed(MainActivity activity) {
        // get() throws if no MainFeedFragment is attached, failing the test at once.
        return (MainFeedFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainFeedFragment).findFirst().get();
    }

    @Test
    public void listsPostsAfterHeaderAndCyclesAllFollowingsMine() throws Exception {
        JsonObject me = TestBackend.signIn("feeder");
        JsonObject friend = TestBackend.newUser("feedfriend");
        JsonObject stranger = TestBackend.newUser("feedstranger");
        TestBackend.call("POST", "follows/" + id(friend), token(me), null);
        post(token(me), "mine");
        post(token(friend), "friend's");
        post(token(stranger), "stranger's");

        // the "all" feed also holds other tests' posts
        GlobalApp.savePreference("feed_preference_shared", "all");
        // The preference is written before the activity is built, so the first load already uses
        // the "all" feed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_feed);
        TextView label = activity.findViewById(R.id.txt_feed);
        TestBackend.waitFor(() -> texts(list).containsAll(Arrays.asList("mine", "friend's", "stranger's")));
        // Posts start at position 1, because item 0 of the list is always a header.
        assertEquals(Post.HeaderPost.class, item(list, 0).getClass());

        // Each tap moves to the next feed, in the order all, followings, mine and back to all.
        // Only followed users and the user's own posts appear under "Follows", newest first.
        label.performClick();
        waitTexts(list, "friend's", "mine");
        assertEquals("Follows", label.getText().toString());
        assertEquals("followings", GlobalApp.getPreferences().getString("feed_preference_shared", ""));

        label.performClick();
        waitTexts(list, "mine");
        assertEquals("Mine", label.getText().toString());

        label.performClick();
        TestBackend.waitFor(() -> texts(list).contains("stranger's"));
        assertEquals("For you", label.getText().toString());
        assertEquals("all", GlobalApp.getPreferences().getString("feed_preference_shared", ""));
    }

    @Test
    public void refreshShowsNewPostsNoNetworkShowsMessage401SignsOut() throws Exception {
        JsonObject me = TestBackend.signIn("refresher");
        post(token(me), "one");
        MainActivity activity = startFeed("one");
        RecyclerView list = activity.findViewById(R.id.recycler_feed);

        post(token(me), "two");
        // Calls onRefresh directly rather than through a gesture. The new post "two" then lands
        // above "one".
        feed(activity).onRefresh();
        waitTexts(list, "two", "one");

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the real network info so it can be restored after the offline step.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network counts as offline: the pull shows the no-network text and leaves
        // the spinner stopped.
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_network).getVisibility());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());

        // "Pull down to retry": with the network back, a pull reloads the posts
        shadowOf(cm).setActiveNetworkInfo(network);
        post(token(me), "three");
        pull(activity);
        waitTexts(list, "three", "two", "one");

        // A token the backend does not accept makes the refresh open ConnectionActivity at index 0
        // and remove the stored token.
        GlobalApp.savePreference("elvalio_token", "stale");
        feed(activity).onRefresh();
        // Peeks without consuming, so getNextStartedActivity below still returns the same intent.
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("index", -1));
        assertFalse(GlobalApp.getPreferences().contains("elvalio_token"));
    }

    /**
     * A finger drags the feed down and lets go. The layout calls its listener when its spinner
     * animation ends, and Robolectric draws no frames, so that call is made here once the layout
     * has taken the pull.
     */
    private static void pull(MainActivity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        // Every event carries the same timestamp. The drag starts near the top and only its
        // vertical position changes.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Seventeen moves in 20-pixel steps, from 20 down to 340, carry the drag far enough for
        // the layout to start refreshing.
        for (int y = 20; y <= 340; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 340, 0));
        // Confirms the layout accepted the gesture before the listener call is made by hand.
        assertTrue(swipe.isRefreshing());
        feed(activity).onRefresh();
    }
}
