/*
 * Drives CommentsActivity under Robolectric against TestBackend. Each test seeds users, a post and
 * comments through direct backend calls, then reaches the screen by tapping the post in the feed.
 * It then acts on the screen's views and checks the results both in the list and in what the
 * backend stored. The comment list holds the post at position 0 with the comments after it, so
 * item counts are comments + 1. Mention checks read the stored comment's "mentions" array, so they
 * test what was sent rather than only what the input shows.
 */
package com.elvalio.main.activities;

import static com.elvalio.FeedKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.objects.Comment;
import com.elvalio.objects.Post;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A post's comments. */
@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

    /**
     * Runs once for the class, so every test shares one backend; each test uses its own user names
     * to keep its data apart.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Comments as author straight on the backend, without going through the screen. The text is
     * placed into the JSON body unescaped, so callers pass text without quotes or backslashes.
     */
    private static void comment(JsonObject author, String postId, String text) throws Exception {
        TestBackend.call("POST", "posts/" + postId + "/comments", token(author), "{\"text\":\"" + text + "\"}");
    }

    /** Opens the comments of the user's only post as a tap on it in the feed does. */
    private static CommentsActivity open(String text, int comments) {
        MainActivity main = startFeed(text);
        RecyclerView feed = main.findViewById(R.id.recycler_feed);
        // The row at adapter position 1 is tapped as the user's post. The intent this starts must
        // name CommentsActivity, and that same intent is then used to build the activity.
        feed.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_comments);
        // The post comes first and the comments follow it, so open("talk", 1) waits for 2 items.
        until(() -> list.getAdapter().getItemCount() == comments + 1);
        laidOut(list, comments);
        return activity;
    }

    /**
     * Appends rather than replaces, so any text already in the input stays in front; tests clear
     * the input themselves when that matters.
     */
    private static void send(CommentsActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_comment)).append(text);
        activity.findViewById(R.id.send_btn).performClick();
    }

    /**
     * The post's comments as the backend returns them to me; the index used by mentioned counts in
     * this order.
     */
    private static JsonArray comments(JsonObject me, String postId) {
        return get("posts/" + postId + "/comments", token(me)).getAsJsonArray();
    }

    /** The ids of the users the backend found mentioned in its i-th comment. */
    private static List<String> mentioned(JsonObject me, String postId, int i) {
        // Collects the _id of each mentioned user in the backend's order and keeps repeats, which
        // the prefix test relies on.
        List<String> ids = new ArrayList<>();
        comments(me, postId).get(i).getAsJsonObject().getAsJsonArray("mentions")
                .forEach(user -> ids.add(user.getAsJsonObject().get("_id").getAsString()));
        return ids;
    }

    /**
     * Always takes the first suggestion: the mentions list is laid out and its row 0 is clicked.
     */
    private static void pick(RecyclerView mentions) {
        laidOut(mentions, 0);
        mentions.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    @Test
    public void showsPostAndCommentsSendsFromThreeCharsAndOpensAuthor() throws Exception {
        JsonObject me = TestBackend.signIn("commenter");
        JsonObject other = TestBackend.newUser("commentauthor");
        String postId = post(token(me), "talk");
        comment(other, postId, "first!");
        CommentsActivity activity = open("talk", 1);
        RecyclerView list = activity.findViewById(R.id.recycler_comments);
        assertEquals("talk", ((Post) item(list, 0)).getText());
        assertEquals("first!", ((Comment) item(list, 1)).getText());

        // Two characters: after idle(100) the backend still holds only the seeded comment, so
        // nothing was sent below three characters.
        send(activity, "hi");
        idle(100);
        assertEquals(1, comments(me, postId).size());
        ((EditText) activity.findViewById(R.id.edit_comment)).setText("");
        send(activity, "nice one");
        // The input was cleared first because send appends. "nice one" becomes the third item,
        // after the post and "first!", and the backend then holds 2 comments.
        until(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("nice one", ((Comment) item(list, 2)).getText());
        assertEquals(2, comments(me, postId).size());

        // Row 1 is other's comment. Tapping its avatar must start ProfileActivity with other's id
        // as the "id" extra.
        rowView(list, 1, R.id.profile_img_comment).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(other), profile.getStringExtra("id"));

        // the post was deleted meanwhile: the refused comment comes back into the input, with a message
        TestBackend.call("DELETE", "posts/" + postId, token(me), null);
        // Sent after the post was deleted. The test waits for the unknown_error toast and then
        // finds the text back in the input.
        send(activity, "too late");
        until(() -> activity.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("too late", ((EditText) activity.findViewById(R.id.edit_comment)).getText().toString());
    }

    @Test
    public void mentionsFromReplyAuthorsAndSearchAreSentAsIds() throws Exception {
        JsonObject me = TestBackend.signIn("mentioner");
        JsonObject alice = TestBackend.newUser("mentionalice");
        JsonObject bob = TestBackend.newUser("mentionbob");
        String postId = post(token(me), "mention");
        comment(alice, postId, "hello");
        CommentsActivity activity = open("mention", 1);
        RecyclerView list = activity.findViewById(R.id.recycler_comments);
        RecyclerView mentions = activity.findViewById(R.id.recycler_mentions);
        EditText input = activity.findViewById(R.id.edit_comment);

        // Reply on alice's comment, then "thanks": the stored comment at index 1, after alice's
        // "hello", must mention exactly alice.
        rowView(list, 1, R.id.comment_reply).performClick();
        send(activity, "thanks");
        until(() -> comments(me, postId).size() == 2);
        assertEquals(List.of(id(alice)), mentioned(me, postId, 1));

        // an author of the comments is offered without a search
        input.append("hey @mentiona");
        // The suggestions show right after typing, with no wait. Picking replaces "@mentiona" with
        // the full name and a trailing space. The expected text also shows that the input was
        // emptied after "thanks" was sent.
        assertEquals(View.VISIBLE, mentions.getVisibility());
        pick(mentions);
        assertEquals("hey @mentionalice ", input.getText().toString());
        // anyone else is searched on the backend
        input.append("and @mentionb");
        // bob has not commented, so the test waits for a search to fill the list with one row
        // before picking.
        until(() -> mentions.getAdapter().getItemCount() == 1);
        pick(mentions);
        assertEquals("hey @mentionalice and @mentionbob ", input.getText().toString());
        activity.findViewById(R.id.send_btn).performClick();
        until(() -> comments(me, postId).size() == 3);
        // Mentions are stored in the order they appear in the text.
        assertEquals(List.of(id(alice), id(bob)), mentioned(me, postId, 2));
    }

    @Test
    public void aMentionThatBeginsAnotherLeavesItWhole() throws Exception {
        JsonObject me = TestBackend.signIn("prefixer");
        JsonObject ann = TestBackend.newUser("pfxann");
        JsonObject anna = TestBackend.newUser("pfxanna");
        String postId = post(token(me), "prefix");
        comment(ann, postId, "one");
        comment(anna, postId, "two");
        CommentsActivity activity = open("prefix", 2);
        RecyclerView mentions = activity.findViewById(R.id.recycler_mentions);
        EditText input = activity.findViewById(R.id.edit_comment);

        // the first author offered heads the list: pfxann for "@pfxann", pfxanna alone for "@pfxanna"
        input.append("@pfxann");
        // Both users have commented, so "@pfxann" matches both and pick takes row 0. The stored
        // ids show that picking pfxann did not swallow the "@pfxanna" after it, and that a
        // repeated mention is kept twice.
        pick(mentions);
        input.append("@pfxanna");
        pick(mentions);
        input.append("@pfxann");
        pick(mentions);
        assertEquals("@pfxann @pfxanna @pfxann ", input.getText().toString());
        activity.findViewById(R.id.send_btn).performClick();
        until(() -> comments(me, postId).size() == 3);
        // Index 2, because the seeded "one" and "two" come first.
        assertEquals(List.of(id(ann), id(anna), id(ann)), mentioned(me, postId, 2));
    }

    @Test
    public void fastScrollShowsFromThirtyItems() throws Exception {
        JsonObject me = TestBackend.signIn("scroller");
        String postId = post(token(me), "long thread");
        // 28 comments plus the post make 29 items, one short of the point where fast scroll shows.
        for (int i = 0; i < 28; i++) comment(me, postId, "comment " + i);
        CommentsActivity activity = open("long thread", 28);
        View fastScroll = activity.findViewById(R.id.fast_scroll);
        assertEquals(View.INVISIBLE, fastScroll.getVisibility());

        comment(me, postId, "one more");
        // One more comment and a refresh give 30 items, and the fast-scroll button shows. Clicking
        // it hides the button again.
        activity.onRefresh();
        until(() -> ((RecyclerView) activity.findViewById(R.id.recycler_comments)).getAdapter().getItemCount() == 30);
        assertEquals(View.VISIBLE, fastScroll.getVisibility());
        fastScroll.performClick();
        assertEquals(View.INVISIBLE, fastScroll.getVisibility());
    }
}
