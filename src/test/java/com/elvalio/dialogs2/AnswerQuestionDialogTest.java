/*
 * Tests AnswerQuestionDialog as reached from the notifications tab, reusing
 * NotificationsFragmentTest's static helpers to open the tab and to address backend users. Each
 * test signs in the answering user and has a second backend user post a question to it. It then
 * opens the tab and taps the first row of the new-messages list to get the dialog. The checks
 * cover answer-length validation, sending, and sharing through a started activity after a
 * successful send. They also cover a refused send that keeps the dialog open, and the Gold
 * requirement for revealing an anonymous sender.
 */
package com.elvalio.dialogs2;

import static com.elvalio.fragments.NotificationsFragmentTest.id;
import static com.elvalio.fragments.NotificationsFragmentTest.row;
import static com.elvalio.fragments.NotificationsFragmentTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.fragments.NotificationsFragment;
import com.elvalio.fragments.NotificationsFragmentTest;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Answering a question from its notification. */
@RunWith(RobolectricTestRunner.class)
public class AnswerQuestionDialogTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @After
    public void close() {
        // Runs after every test, so the MainActivity left open by openTab does not carry into the
        // next test.
        NotificationsFragmentTest.closeMain();
    }

    /** The asker asks the signed-in user; the reply on its notification opens the dialog. */
    private static AnswerQuestionDialog openAnswer(View tab) {
        // Only row 0 is tapped, so each test's question must be the first item in
        // recycler_new_msgs; the dialog is taken as the latest one shown.
        row(tab, R.id.recycler_new_msgs, 0).findViewById(R.id.container_notif_message).performClick();
        return (AnswerQuestionDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void answerOfThreeCharsIsSentThenSharedToSnapchat() throws Exception {
        JsonObject me = TestBackend.signIn("j10answers");
        JsonObject asker = TestBackend.newUser("j10curious");
        // The display name set here is what the dialog must show as the sender.
        TestBackend.call("PUT", "me/settings", token(asker), "{\"displayName\":\"Cory\"}");
        TestBackend.call("POST", "messages", token(asker), "{\"uid\":\"" + id(me) + "\",\"text\":\"Cats or dogs?\"}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NotificationsFragment fragment = NotificationsFragmentTest.openTab();
        View tab = fragment.getView();
        AppCompatActivity main = (AppCompatActivity) fragment.getActivity();

        AnswerQuestionDialog dialog = openAnswer(tab);
        assertEquals("Cats or dogs?", ((TextView) dialog.findViewById(R.id.question_txt)).getText().toString());
        assertEquals("Cory", ((TextView) dialog.findViewById(R.id.username_txt)).getText().toString());
        EditText answer = dialog.findViewById(R.id.edit_answer_question);
        answer.setText("ab");
        dialog.findViewById(R.id.btnSendAnswer).performClick();
        // A two-character answer is refused with a field error; the error is cleared before
        // retrying so the later null check reflects only the second send.
        assertNotNull(answer.getError());
        answer.setError(null);
        answer.setText("Cats");
        ((Switch) dialog.findViewById(R.id.switch_share_answer)).setChecked(true);
        // The share switch is on, so a share activity is expected once this send succeeds.
        dialog.findViewById(R.id.btnSendAnswer).performClick();
        assertNull(answer.getError());
        // Polling until the send button is enabled again waits for the request to finish before
        // reading the backend.
        TestBackend.waitFor(() -> dialog.findViewById(R.id.btnSendAnswer).isEnabled());
        // The answering user's first message must now carry the typed answer.
        JsonObject answered = TestBackend.call("GET", "users/" + id(me) + "/messages", token(me), null)
                .getAsJsonArray("body").get(0).getAsJsonObject();
        assertEquals("Cats", answered.get("answer").getAsString());

        // Five seconds of looper time let the dialog's closing delay run out; after that it is
        // gone and the share activity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dialog.isShowing());
        Intent snap = shadowOf(main).getNextStartedActivity();
        assertEquals("com.snapchat.android", snap.getPackage());
        // The shared text joins question and answer with a newline, "Cats or dogs?\nCats", and
        // goes to one fixed package.
        assertEquals("Cats or dogs?\nCats", snap.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refusedAnswerIsToldAndNeitherSharedNorClosed() throws Exception {
        JsonObject me = TestBackend.signIn("j10refused");
        JsonObject asker = TestBackend.newUser("j10asker");
        TestBackend.call("POST", "messages", token(asker), "{\"uid\":\"" + id(me) + "\",\"text\":\"Tea?\"}");
        NotificationsFragment fragment = NotificationsFragmentTest.openTab();
        AnswerQuestionDialog dialog = openAnswer(fragment.getView());
        // Logging out on the backend after the dialog opened means the send that follows is
        // refused.
        TestBackend.call("POST", "auth/logout", token(me), null);
        ((EditText) dialog.findViewById(R.id.edit_answer_question)).setText("Yes please");
        ((Switch) dialog.findViewById(R.id.switch_share_answer)).setChecked(true);
        dialog.findViewById(R.id.btnSendAnswer).performClick();
        TestBackend.waitFor(() -> "An unknown error occurred".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Even after five seconds the dialog stays open and, despite the switch being on, no share
        // activity was started: sharing follows only a successful send.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(fragment.getActivity()).getNextStartedActivity());
    }

    @Test
    public void revealNeedsGold() throws Exception {
        JsonObject me = TestBackend.signIn("j10revealer");
        JsonObject asker = TestBackend.newUser("j10secret");
        TestBackend.call("PUT", "me/settings", token(asker), "{\"displayName\":\"Sid\"}");
        TestBackend.call("POST", "messages", token(asker),
                "{\"uid\":\"" + id(me) + "\",\"text\":\"Guess who?\",\"isAnonymous\":true}");
        NotificationsFragment fragment = NotificationsFragmentTest.openTab();
        View tab = fragment.getView();
        AppCompatActivity main = (AppCompatActivity) fragment.getActivity();
        AnswerQuestionDialog dialog = openAnswer(tab);
        TextView sender = dialog.findViewById(R.id.username_txt);
        // The anonymous flag hides the display name behind "Anonymous" and shows the reveal
        // button.
        assertEquals("Anonymous", sender.getText().toString());
        View reveal = dialog.findViewById(R.id.reveal_btn);
        assertEquals(View.VISIBLE, reveal.getVisibility());

        // Without Gold the tap opens the Gold dialog instead, and the name stays hidden.
        reveal.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment_dialog_pheed_gold"));
        assertEquals("Anonymous", sender.getText().toString());

        // Gold is granted both on the backend, through the handle returned by start(), and in the
        // local is_gold_shared preference before the second tap.
        TestBackend.start().setGold(id(me), true);
        GlobalApp.getPreferences().edit().putBoolean("is_gold_shared", true).apply();
        reveal.performClick();
        // Once revealed, the real name replaces "Anonymous" and the reveal button becomes
        // invisible.
        TestBackend.waitFor(() -> sender.getText().toString().equals("Sid"));
        assertEquals(View.INVISIBLE, reveal.getVisibility());
    }
}
