/*
 * Tests AskQuestionDialog as opened from another user's ProfileActivity, with ProfileKit's static
 * helpers for addressing backend users. open builds the profile activity for a target, waits for
 * the ask button, opens the dialog and types the text. ask then sends it, polls the target's
 * message notifications until one arrives, and returns that question as the target received it.
 * The static controller holds the last built activity so that ask can pause it after the dialog
 * closes. The tests check the sender and anonymity fields of the received question, and that a
 * refused send keeps the dialog open with its text.
 */
package com.elvalio.dialogs2;

import static com.elvalio.main.activities.ProfileKit.id;
import static com.elvalio.main.activities.ProfileKit.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.main.activities.ProfileActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** ProfileActivity's ask button sends a public or anonymous question to that profile. */
@RunWith(RobolectricTestRunner.class)
public class AskQuestionDialogTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Shared between open and ask and replaced on every open, so only the latest activity is kept.
     */
    private static ActivityController<ProfileActivity> controller;

    /** The ask dialog of the user's ProfileActivity, with this text typed. */
    private static AskQuestionDialog open(JsonObject user, String text) {
        controller = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("id", id(user))).setup();
        // The click is made only once the ask button is VISIBLE, which it need not be straight
        // after setup.
        TestBackend.waitFor(() -> controller.get().findViewById(R.id.ask_question).getVisibility() == View.VISIBLE);
        controller.get().findViewById(R.id.ask_question).performClick();
        // The dialog is taken as the latest one shown, so nothing else may open a dialog between
        // the click and this lookup.
        AskQuestionDialog dialog = (AskQuestionDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_ask_question)).setText(text);
        return dialog;
    }

    /** Asks the user through ProfileActivity's dialog; returns the question as the user received it. */
    private static JsonObject ask(JsonObject user, String text, boolean anonymous) throws Exception {
        AskQuestionDialog dialog = open(user, text);
        // Switching to anonymous must also change the mode label to question_mode_anonymous before
        // the question is sent.
        if (anonymous) {
            ((Switch) dialog.findViewById(R.id.switchAnonymous)).setChecked(true);
            assertEquals(dialog.getContext().getString(R.string.question_mode_anonymous),
                    ((TextView) dialog.findViewById(R.id.mode_question)).getText().toString());
        }
        dialog.findViewById(R.id.btnSendQuestion).performClick();
        // A one-element array lets the polling lambda hand its last result out, since a lambda can
        // only capture effectively final locals.
        JsonArray[] received = new JsonArray[1];
        TestBackend.waitFor(() -> {
            received[0] = questions(user);
            // Polls until the target has at least one notification; since the first one is
            // returned, each target should be a new user with no earlier questions.
            return received[0].size() > 0;
        });
        // the send button's progress runs to its end, then the dialog closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dialog.isShowing());
        controller.pause();
        // Returns the message object nested in the first notification, not the notification
        // itself.
        return received[0].get(0).getAsJsonObject().getAsJsonObject("message");
    }

    private static JsonArray questions(JsonObject user) {
        try {
            return TestBackend.call("GET", "notifications/messages", token(user), null).getAsJsonArray("body");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void sendsPublicQuestionToTheProfile() throws Exception {
        JsonObject me = TestBackend.signIn("aq_public_asker");
        JsonObject other = TestBackend.newUser("aq_public_target");
        JsonObject message = ask(other, "what's up?", false);
        assertEquals("what's up?", message.get("text").getAsString());
        assertFalse(message.get("isAnonymous").getAsBoolean());
        // A public question carries the asker's id in createdBy.
        assertEquals(id(me), message.getAsJsonObject("createdBy").get("_id").getAsString());
    }

    @Test
    public void refusedQuestionIsToldAndStaysInTheOpenDialog() throws Exception {
        JsonObject me = TestBackend.signIn("aq_refused_asker");
        JsonObject other = TestBackend.newUser("aq_refused_target");
        AskQuestionDialog dialog = open(other, "hello?");
        // The target blocks the asker only after the dialog is open, so it is the send itself that
        // gets refused.
        TestBackend.call("POST", "users/" + id(me) + "/blocks", token(other), null);
        dialog.findViewById(R.id.btnSendQuestion).performClick();
        TestBackend.waitFor(() -> "An unknown error occurred".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(dialog.isShowing());
        assertEquals("hello?", ((EditText) dialog.findViewById(R.id.edit_ask_question)).getText().toString());
    }

    @Test
    public void anonymousSwitchHidesTheSender() throws Exception {
        TestBackend.signIn("aq_anon_asker");
        JsonObject other = TestBackend.newUser("aq_anon_target");
        JsonObject message = ask(other, "secret?", true);
        assertTrue(message.get("isAnonymous").getAsBoolean());
        // An anonymous question reaches the target with no createdBy field at all.
        assertFalse(message.has("createdBy"));
    }
}
