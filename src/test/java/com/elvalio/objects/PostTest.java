/*
 * Tests a feed row's react and boost buttons against the test backend, reading each result back
 * from the server. A reaction is chosen through raw touch events: a down, a wait past the
 * long-press timeout so the popup opens, a move onto an icon's centre, then an up. A plain tap is
 * a down and an up at the same point. Each action is confirmed by polling the author's posts until
 * the reaction or boost flags match, and only then are the button's label or enabled state
 * checked.
 */
package com.elvalio.objects;

import static com.elvalio.FeedKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.main.activities.MainActivity;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A post row's react button (with the reactions popup) and boost button. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * MotionEvent.obtain gives the event the same raw and local coordinates, and dispatching it
     * straight to the button applies no offset, so the screen positions that choose passes reach
     * the button unchanged.
     */
    private static void touch(View button, int action, float x, float y) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Long press, move onto the popup's icon i, release. */
    private static void choose(View button, int i) {
        // The press lands at (1,1), inside the button, and the looper is idled for the platform's
        // long-press timeout so the long press can fire and show the popup.
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        idle(ViewConfiguration.getLongPressTimeout());
        // The popup is the latest PopupWindow Robolectric recorded for the application. The idle
        // that follows runs queued work before any icon positions are read.
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        idle(200);
        // Icons start at child 1. The tests show that i=1 gives AHAH, labelled Haha, and i=2 gives
        // NO.
        View icon = popup.getChildAt(1 + i);
        int[] at = new int[2];
        icon.getLocationOnScreen(at);
        // Aims at the icon's centre in screen coordinates: an icon at (300,40) that is 60 by 60
        // gives (330,70).
        float x = at[0] + icon.getWidth() / 2F, y = at[1] + icon.getHeight() / 2F;
        touch(button, MotionEvent.ACTION_MOVE, x, y);
        touch(button, MotionEvent.ACTION_UP, x, y);
    }

    private static void tap(View button) {
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    /** The user's reaction to their first post on the backend: LOVE, AHAH, NO or "". */
    private static String reaction(JsonObject me) {
        // Reads the author's first post from the server, so the answer reflects what the app sent
        // rather than what the row displays. The flags are checked in the order LOVE, AHAH, NO,
        // and an empty string means no reaction.
        JsonObject post = posts(me, me).get(0).getAsJsonObject();
        return post.get("isLove").getAsBoolean() ? "LOVE" : post.get("isAhah").getAsBoolean() ? "AHAH"
                : post.get("isNo").getAsBoolean() ? "NO" : "";
    }

    private static void expect(JsonObject me, String kind) {
        // The reaction is sent asynchronously, so this polls the server until it matches.
        until(() -> reaction(me).equals(kind));
    }

    @Test
    public void popupChoiceIsSentAndShown() throws Exception {
        JsonObject me = TestBackend.signIn("reactor");
        post(token(me), "react to me");
        RecyclerView list = startFeed("react to me").findViewById(R.id.recycler_feed);

        choose(rowView(list, 1, R.id.react_btn), 1);
        expect(me, "AHAH");
        assertEquals("Haha", ((TextView) rowView(list, 1, R.id.react_btn_text)).getText().toString());
    }

    @Test
    public void tapTogglesLoveAndUnreactRemovesTheKindShown() throws Exception {
        JsonObject me = TestBackend.signIn("toggler");
        post(token(me), "toggle");
        RecyclerView list = startFeed("toggle").findViewById(R.id.recycler_feed);
        View button = rowView(list, 1, R.id.react_btn);
        TextView label = rowView(list, 1, R.id.react_btn_text);

        // Tap rules traced here: a tap on a post with any reaction removes that kind and resets
        // the label to Like, and a tap on a post with none sends LOVE.
        choose(button, 2);
        expect(me, "NO");
        assertEquals("No", label.getText().toString());
        tap(button);
        expect(me, "");
        assertEquals("Like", label.getText().toString());
        tap(button);
        expect(me, "LOVE");
        tap(button);
        expect(me, "");
        choose(button, 1);
        expect(me, "AHAH");
        tap(button);
        expect(me, "");
        choose(button, 1);
        expect(me, "AHAH");

        // a reaction read back from the server is removed by a tap too
        list = startFeed("toggle").findViewById(R.id.recycler_feed);
        assertEquals("Haha", ((TextView) rowView(list, 1, R.id.react_btn_text)).getText().toString());
        tap(rowView(list, 1, R.id.react_btn));
        expect(me, "");
    }

    private static void makeGold(JsonObject me) throws Exception {
        // Gold is set on the backend and in the app's is_gold_shared preference, so the app and
        // the server both treat the user as gold.
        TestBackend.start().setGold(id(me), true);
        GlobalApp.getPreferences().edit().putBoolean("is_gold_shared", true).apply();
    }

    private static boolean boosted(JsonObject me, int i) {
        return posts(me, me).get(i).getAsJsonObject().get("isBoosted").getAsBoolean();
    }

    @Test
    public void boostOpensGoldDialogUnlessGoldThenBoosts() throws Exception {
        JsonObject me = TestBackend.signIn("booster");
        post(token(me), "boost me");
        MainActivity activity = startFeed("boost me");
        RecyclerView list = activity.findViewById(R.id.recycler_feed);

        // Without gold, the click opens the gold dialog fragment instead of boosting. The idle
        // lets the fragment transaction run before the tag lookup.
        rowView(list, 1, R.id.boost_btn).performClick();
        idle(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_pheed_gold"));

        makeGold(me);
        rowView(list, 1, R.id.boost_btn).performClick();
        until(() -> boosted(me, 0));
        assertFalse(rowView(list, 1, R.id.boost_btn).isEnabled());
    }

    @Test
    public void boostsAtMostOncePer24Hours() throws Exception {
        JsonObject me = TestBackend.signIn("oncebooster");
        post(token(me), "older");
        post(token(me), "newer");
        RecyclerView list = startFeed("newer", "older").findViewById(R.id.recycler_feed);
        makeGold(me);

        // Row 2 holds the older post, which is index 1 in posts(me, me). Row 1 holds the newer
        // post, index 0.
        rowView(list, 2, R.id.boost_btn).performClick();
        until(() -> boosted(me, 1));
        idle(100);
        assertFalse(rowView(list, 2, R.id.boost_btn).isEnabled());
        // The app stores when it last boosted, and a second boost within 24 hours is refused
        // locally with a toast while the button stays enabled.
        assertTrue(GlobalApp.getPreferences().getLong("last_boost_date_shared", 0) > 0);
        rowView(list, 1, R.id.boost_btn).performClick();
        idle(100);
        assertEquals("You have already boosted a post in the last 24 hours", ShadowToast.getTextOfLatestToast());
        assertTrue(rowView(list, 1, R.id.boost_btn).isEnabled());

        // past 24 h the app lets it through, and the backend's own rule answers
        GlobalApp.getPreferences().edit().putLong("last_boost_date_shared",
                System.currentTimeMillis() - 25 * 60 * 60 * 1000L).apply();
        // Clears the earlier refusal so that the wait below sees only the toast produced by this
        // click.
        ShadowToast.reset();
        rowView(list, 1, R.id.boost_btn).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The backend still counts the first boost, so the newer post stays unboosted even though
        // the app sent the request.
        assertFalse(boosted(me, 0));
    }
}
