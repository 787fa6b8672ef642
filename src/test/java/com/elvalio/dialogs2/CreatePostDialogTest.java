/*
 * Covers CreatePostDialog opened from the feed header, using FeedKit's static helpers to start the
 * feed, wait, idle and read a user's posts from the backend. The single test first sends empty
 * text and expects a field error. It then posts padded text and checks that the feed and the
 * backend both hold the trimmed text, and that the dialog closes and clears itself. After the user
 * is logged out on the backend, a second post is refused with a toast and the dialog keeps its
 * text.
 */
package com.elvalio.dialogs2;

import static com.elvalio.FeedKit.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.R;
import com.elvalio.TestBackend;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed header opens the post composer; a sent post shows in the reloaded feed. */
@RunWith(RobolectricTestRunner.class)
public class CreatePostDialogTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void headerOpensComposerThatRefusesEmptyTextThenPostsAndReloadsFeed() throws Exception {
        JsonObject me = TestBackend.signIn("poster");
        RecyclerView list = startFeed().findViewById(R.id.recycler_feed);

        // Position 0 of the feed list is the header row, whose click opens the composer.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        CreatePostDialog dialog = (CreatePostDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.edit_post);
        dialog.findViewById(R.id.btnSendPost).performClick();
        // Sending with no text sets the "This field is empty" error on the field.
        assertEquals("This field is empty", String.valueOf(text.getError()));

        // Leading and trailing spaces are trimmed before sending: "  hello world " is stored and
        // shown as "hello world".
        text.setText("  hello world ");
        dialog.findViewById(R.id.btnSendPost).performClick();
        waitTexts(list, "hello world");
        // posts(me, me) reads the user's own posts, with the newest expected first.
        assertEquals("hello world", posts(me, me)
                .get(0).getAsJsonObject().get("text").getAsString());
        // After three seconds of idle time the dialog has closed and its field is emptied for the
        // next post.
        idle(3000);
        assertFalse(dialog.isShowing());
        assertEquals("", text.getText().toString());

        // a refused post is told, and the dialog stays open with its text
        TestBackend.call("POST", "auth/logout", token(me), null);
        // The backend logout makes the next send fail; the header is tapped again to get a new
        // dialog.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        CreatePostDialog again = (CreatePostDialog) ShadowDialog.getLatestDialog();
        EditText retry = again.findViewById(R.id.edit_post);
        retry.setText("second");
        again.findViewById(R.id.btnSendPost).performClick();
        // The refusal comes back from the backend, so the test polls for the toast.
        until(() -> "An unknown error occurred".equals(ShadowToast.getTextOfLatestToast()));
        idle(3000);
        // Unlike a success, a refusal neither closes the dialog nor clears its text.
        assertTrue(again.isShowing());
        assertEquals("second", retry.getText().toString());
    }
}
