/*
 * Tests MessageActivity, the thread of a question. The question and its comments are seeded on the
 * backend, and the thread is opened by tapping the question on the answerer's profile. The adapter
 * holds the message at position 0 with its comments after it. The tests cover sending a comment,
 * getting the text back after a refused send, and reloading through pull-to-refresh and through an
 * EventBus event without repeats. Each test pauses its controller at the end.
 */
package com.elvalio.main.activities;

import static com.elvalio.main.activities.ProfileKit.id;
import static com.elvalio.main.activities.ProfileKit.question;
import static com.elvalio.main.activities.ProfileKit.token;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.events.PlaceholderModel;
import com.elvalio.objects.Comment;
import com.elvalio.objects.Message;
import com.google.gson.JsonObject;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A question's thread shows the message and its comments, sends one and reloads. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * Set by openThread, so that tests can read items from the adapter and pause the activity when
     * done.
     */
    private ActivityController<MessageActivity> controller;
    private FastItemAdapter<?> adapter;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /** The thread opened by tapping my question on the other profile, with its comments loaded. */
    private MessageActivity openThread(JsonObject other, int count) {
        ActivityController<ProfileActivity> profile = ProfileActivityTest.open(other, 2);
        ProfileKit.row(ProfileActivityTest.list(profile.get()), 1).performClick();
        Intent intent = shadowOf(profile.get()).getNextStartedActivity();
        profile.pause();
        controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        adapter = (FastItemAdapter<?>) ((RecyclerView) controller.get().findViewById(R.id.recycler_msg_comments)).getAdapter();
        // Waits for the message plus its comments, for example 2 for a single comment.
        TestBackend.waitFor(() -> adapter.getItemCount() == count);
        return controller.get();
    }

    private static void comment(JsonObject author, String messageId, String text) throws Exception {
        // Comments straight on the backend; the text is placed into the JSON unescaped, so it must
        // contain no quotes or backslashes.
        TestBackend.call("POST", "messages/" + messageId + "/comments", token(author), "{\"text\":\"" + text + "\"}");
    }

    @Test
    public void showsMessageAndCommentsAndSendsOne() throws Exception {
        JsonObject me = TestBackend.signIn("mt_me");
        JsonObject other = TestBackend.newUser("mt_other");
        String messageId = question(me, other, "coffee or tea?", false, "tea");
        comment(other, messageId, "always tea");
        MessageActivity activity = openThread(other, 2);
        assertEquals(messageId, ((Message) adapter.getAdapterItem(0)).getId());
        assertEquals("always tea", ((Comment) adapter.getAdapterItem(1)).getText());

        EditText edit = activity.findViewById(R.id.edit_comment);
        edit.setText("me too");
        activity.findViewById(R.id.send_btn).performClick();
        TestBackend.waitFor(() -> adapter.getItemCount() == 3);
        // The third item is the sent comment, credited to me, and the input is emptied once the
        // send succeeds.
        assertEquals(id(me), ((Comment) adapter.getAdapterItem(2)).getCreatedBy().getId());
        assertEquals("", edit.getText().toString());

        // the question was deleted meanwhile: the refused comment comes back into the input, with a message
        TestBackend.call("DELETE", "messages/" + messageId, token(other), null);
        // other has just deleted the question, so this send is refused: the unknown_error toast
        // appears and the text is put back into the input.
        edit.setText("too late");
        activity.findViewById(R.id.send_btn).performClick();
        TestBackend.waitFor(() -> activity.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("too late", edit.getText().toString());
        controller.pause();
    }

    @Test
    public void refreshAndPushReloadKeepTheMessageFirstWithoutDuplicates() throws Exception {
        JsonObject me = TestBackend.signIn("mt_reload");
        JsonObject other = TestBackend.newUser("mt_reload_other");
        String messageId = question(me, other, "rain?", false, "no");
        comment(other, messageId, "one");
        MessageActivity activity = openThread(other, 2);

        comment(other, messageId, "two");
        // The refresh picks up "two", giving the message plus two comments.
        activity.onRefresh();
        TestBackend.waitFor(() -> adapter.getItemCount() == 3);
        comment(other, messageId, "three");
        // Posting a PlaceholderModel on the default bus triggers another reload, which should add
        // only "three".
        EventBus.getDefault().post(new PlaceholderModel());
        // Waits for at least 4 rather than exactly 4. If a reload added duplicates, the wait still
        // ends and the exact assertion below fails, instead of the wait never being met.
        TestBackend.waitFor(() -> adapter.getItemCount() >= 4);
        assertEquals(4, adapter.getItemCount());
        assertEquals(messageId, ((Message) adapter.getAdapterItem(0)).getId());
        assertEquals("three", ((Comment) adapter.getAdapterItem(3)).getText());
        controller.pause();
    }
}
