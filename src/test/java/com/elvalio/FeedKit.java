package com.elvalio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.main.activities.MainActivity;
import com.elvalio.objects.Post;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mikepenz.fastadapter.FastAdapter;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers for the feed, post and comments tests. */
public final class FeedKit {

    public static String token(JsonObject login) {
        return login.get("token").getAsString();
    }

    public static String id(JsonObject login) {
        return login.getAsJsonObject("user").get("_id").getAsString();
    }

    /** A post made straight on the backend: its id. */
    public static String post(String token, String text) throws Exception {
        // The text goes into the JSON as it is, so it must hold no quotes or backslashes.
        return TestBackend.call("POST", "posts", token, "{\"text\":\"" + text + "\"}")
                .getAsJsonObject("body").get("_id").getAsString();
    }

    /** A GET straight to the backend: the reply's body. */
    public static JsonElement get(String path, String token) {
        try {
            return TestBackend.call("GET", path, token, null).get("body");
        } catch (Exception e) {
            // Wrapped as unchecked so it can be called inside the conditions given to until.
            throw new RuntimeException(e);
        }
    }

    /** The author's posts as the viewer gets them, newest first. */
    public static JsonArray posts(JsonObject author, JsonObject viewer) {
        return get("posts/users/" + id(author), token(viewer)).getAsJsonArray();
    }

    /** MainActivity on the feed tab ("mine" unless a feed was chosen), once it shows these posts. */
    public static MainActivity startFeed(String... texts) {
        // A feed already chosen by the test is kept, and "mine" is set only when none is stored.
        if (!GlobalApp.getPreferences().contains("feed_preference_shared")) {
            GlobalApp.savePreference("feed_preference_shared", "mine");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitTexts(activity.findViewById(R.id.recycler_feed), texts);
        return activity;
    }

    /** The texts of the posts in a list, in order. */
    public static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Object item = item(list, i);
            // Rows that are not posts, such as the header, are left out.
            if (item instanceof Post) texts.add(((Post) item).getText());
        }
        return texts;
    }

    /** Waits until the list shows exactly these posts after its header, laid out. */
    public static void waitTexts(RecyclerView list, String... texts) {
        TestBackend.waitFor(() -> texts(list).equals(Arrays.asList(texts)));
        // Waiting for the last row to be laid out lets tests reach its views through rowView.
        laidOut(list, list.getAdapter().getItemCount() - 1);
    }

    /** Lets the list lay out its rows up to that position. */
    public static void laidOut(RecyclerView list, int position) {
        // At most 50 rounds of 20 ms of looper time (1 s), and it returns quietly if the row never
        // appears.
        for (int i = 0; i < 50 && list.findViewHolderForAdapterPosition(position) == null; i++) idle(20);
    }

    @SuppressWarnings("unchecked")
    public static <T> T item(RecyclerView list, int position) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the item.
        return (T) ((FastAdapter<?>) list.getAdapter()).getItem(position);
    }

    public static <T extends View> T rowView(RecyclerView list, int position, int id) {
        // The row must already be laid out, since a missing holder throws NullPointerException;
        // call laidOut first.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Waits (idling the looper) for a condition that may read the backend. */
    public static void until(BooleanSupplier condition) {
        TestBackend.waitFor(condition);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
