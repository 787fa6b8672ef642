package com.elvalio.main.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.TestBackend;
import com.google.gson.JsonObject;

/** Helpers shared by the profile, question, search, follow and thread tests. */
public final class ProfileKit {

    private ProfileKit() {
    }

    /** The bound row at position, after a layout pass of the list scrolled to it. */
    public static View row(RecyclerView list, int position) {
        // Scrolls first and runs the pending main-looper work, so the adapter's queued updates are
        // applied before the layout pass.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 1080 x 20000 layout binds many rows at once. Without a layout,
        // findViewHolderForAdapterPosition returns null and the next line throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The id of a user's profile, from the {token, user} login reply. */
    public static String id(JsonObject login) {
        // The login reply holds the user under "user", with the id in "_id".
        return login.getAsJsonObject("user").get("_id").getAsString();
    }

    /** The user's profile as the viewer gets it from the backend. */
    public static JsonObject profile(JsonObject viewer, JsonObject user) {
        // The checked exception is rethrown unchecked so this can run inside a waitFor lambda.
        try {
            return TestBackend.call("GET", "users/" + id(user), token(viewer), null).getAsJsonObject("body");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String token(JsonObject login) {
        return login.get("token").getAsString();
    }

    /** asker sends a question to the user; when answer is not null the user answers it. Returns its id. */
    public static String question(JsonObject asker, JsonObject to, String text, boolean anonymous, String answer) throws Exception {
        // Built as a JsonObject, so the text is escaped, unlike the answer below.
        JsonObject body = new JsonObject();
        body.addProperty("uid", id(to));
        body.addProperty("text", text);
        body.addProperty("isAnonymous", anonymous);
        String messageId = TestBackend.call("POST", "messages", token(asker), body.toString())
                .getAsJsonObject("body").get("_id").getAsString();
        if (answer != null) {
            // Answered by the recipient with their own token. The answer is put into the JSON
            // unescaped, so it must hold no quote or backslash.
            TestBackend.call("POST", "messages/" + messageId + "/answer", token(to), "{\"text\":\"" + answer + "\"}");
        }
        return messageId;
    }
}
