/*
 * Shows a received question and lets the user answer it, share the answer and, for revealable
 * questions, reveal who asked. setNotification should be called before the dialog is first shown,
 * because onCreate fills in the question, name and avatar only when one is set. Sending starts a
 * progress animation on the send button and a POST side by side. onComplete shares and closes only
 * after both have finished, tracked by progressEnded and answered. Gold users can reveal the asker
 * through the reveal endpoint; others are shown the gold offer dialog instead.
 */
package com.elvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.dialogs.PheedGoldDialogFragment;
import com.elvalio.events.NotificationHolder;
import com.elvalio.main.activities.MainActivity;
import com.elvalio.objects.Notification;
import com.elvalio.objects.Profile;
import com.elvalio.utils.JsonConverter;
import com.elvalio.utils.ProgressGenerator;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;

public class AnswerQuestionDialog extends Dialog implements View.OnClickListener, ProgressGenerator.OnCompleteListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    private ActionProcessButton sendButton;
    private Notification notification;
    /**
     * Holds the text as sent, because onComplete shares it after the reply arrives.
     */
    private String answerText = "";
    private Button revealButton;
    /**
     * The answer is shared and the dialog closed only once the progress animation has ended and
     * the server has taken the answer, whichever comes last.
     */
    private boolean progressEnded, answered;

    public AnswerQuestionDialog(Context context) {
        super(context);
        setupWindow();
    }

    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_answer_question);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // The dialog spans the screen width from GlobalApp and is as tall as its content; a
            // dimAmount of 0.9 darkens almost all of what is behind it.
            getWindow().setLayout(GlobalApp.getScreenWidth(getContext()), WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0.9f;
            getWindow().setAttributes(params);
        }
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    private void revealQuestion() {
        if (GlobalApp.isNetworkConnected(getContext())) {
            revealButton.setEnabled(false);
            // Index 0 of the endpoint pair is the HTTP method passed to Ion and index 1 a path
            // format that is filled with the message id.
            String url = String.format(GlobalApp.REVEAL_MESSAGE_ENDPOINT[1], notification.getMessage().getId());
            // Times out after 6000 ms; the button stays disabled until onRevealResponse enables it
            // again. Without network nothing is sent and no message is shown.
            Ion.with(getContext()).load(GlobalApp.REVEAL_MESSAGE_ENDPOINT[0], url).setTimeout(6000).setHeader("token", GlobalApp.getToken()).asJsonObject().withResponse().setCallback((e, result) -> onRevealResponse(e, result));
        }
    }

    public void onClick(View v) {
        Context context;
        switch (v.getId()) {
            case R.id.btnSendAnswer:
                EditText answerInput = findViewById(R.id.edit_answer_question);
                // The untrimmed text must be at least 3 characters long; "ok", for example, gets
                // the combined empty/too-short error and nothing is sent.
                if (answerInput.getText().toString().isEmpty() || answerInput.getText().toString().length() < 3) {
                    answerInput.setError(getContext().getString(R.string.field_is_empty).concat(" ").concat(getContext().getString(R.string.too_short)));
                    return;
                } else {
                    sendAnswer(answerInput.getText().toString());
                    return;
                }
            case R.id.close_btn:
                dismiss();
                return;
            case R.id.reveal_btn:
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.scale));
                if (GlobalApp.isGold()) {
                    revealQuestion();
                    return;
                }
                DialogFragment pheedGoldDialogFragment = new PheedGoldDialogFragment();
                // Unwraps the view's context one level to reach the activity whose fragment
                // manager can show the gold offer; if that is not an AppCompatActivity, the click
                // only plays the animation.
                context = ((ContextWrapper) v.getContext()).getBaseContext();
                if (context instanceof AppCompatActivity) {
                    pheedGoldDialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "fragment_dialog_pheed_gold");
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onComplete() {
        // Called when the animation ends, and again by onAnswerResponse if the animation ended
        // first, so the share and dismiss run once. Example: animation done at 1 s and reply at 2
        // s, so the first call returns early and the second completes.
        progressEnded = true;
        if (!answered) return;
        // Shares only when the share switch is on and the dialog was built on a MainActivity,
        // passing the question text and the sent answer.
        if (((Switch) findViewById(R.id.switch_share_answer)).isChecked()) {
            Context context = ((ContextWrapper) getContext()).getBaseContext();
            if (context instanceof MainActivity && notification != null) {
                ((MainActivity) context).shareSnapContent(notification.getMessage().getText(), answerText);
            }
        }
        dismiss();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendButton = findViewById(R.id.btnSendAnswer);
        sendButton.setOnClickListener(this);
        revealButton = findViewById(R.id.reveal_btn);
        revealButton.setOnClickListener(this);
        findViewById(R.id.edit_answer_question).requestFocus();
        findViewById(R.id.close_btn).setOnClickListener(this);
        // Only notifications of kind "MESSAGE" fill the views. The two name checks below are exact
        // opposites, so a known public creator's name or the anonymous label is always set.
        if (notification != null && notification.getKind().equals("MESSAGE")) {
            ((TextView) findViewById(R.id.question_txt)).setText(notification.getMessage().getText());
            if (!(notification.getMessage().getCreatedBy() == null || notification.getMessage().getIsAnonymous())) {
                ((TextView) ((RelativeLayout) findViewById(R.id.relative_answer_question)).findViewById(R.id.username_txt)).setText(notification.getMessage().getCreatedBy().getDisplayName());
            }
            if (notification.getMessage().getIsAnonymous() || notification.getMessage().getCreatedBy() == null) {
                ((TextView) findViewById(R.id.username_txt)).setText(R.string.anonymous);
            }
            loadAvatar(findViewById(R.id.answer_question_img));
            if (notification.getMessage().isRevealable()) {
                revealButton.setVisibility(View.VISIBLE);
            } else {
                revealButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onDismiss(DialogInterface dialog) {
        // Resets the button so a reopened dialog starts with an idle, enabled send button.
        sendButton.setProgress(0);
        sendButton.setEnabled(true);
    }

    public void onShow(DialogInterface dialog) {
        sendButton.setProgress(0);
    }

    private void onRevealResponse(Exception e, Response<JsonObject> result) {
        // Enabled again on every reply so the user can retry; any status other than 200 shows the
        // already_reveald_question_today message.
        revealButton.setEnabled(true);
        if (e != null) {
            GlobalApp.showToast(getContext(), getContext().getString(R.string.no_network));
        } else if (result.getHeaders().code() == 200) {
            revealButton.setVisibility(View.INVISIBLE);
            // On 200 the body is the asker's profile; storing it as creator and marking the
            // message revealed lets loadAvatar find a creator and load the real avatar.
            Profile profile = JsonConverter.toProfile(result.getResult());
            if (profile != null && notification != null) {
                if (notification.getKind().equals("MESSAGE")) {
                    notification.getMessage().setReveal(true);
                    notification.getMessage().setCreatedBy(profile);
                    loadAvatar(findViewById(R.id.answer_question_img));
                    ((TextView) ((RelativeLayout) findViewById(R.id.relative_answer_question)).findViewById(R.id.username_txt)).setText(notification.getMessage().getCreatedBy().getDisplayName());
                }
            }
        } else {
            GlobalApp.showToast(getContext(), getContext().getString(R.string.already_reveald_question_today));
        }
    }

    /**
     * A URL is used when the creator is known and the message is public, or the creator is known
     * and the message revealed; otherwise the anonymous drawable is shown. Example: an anonymous,
     * unrevealed message gets the placeholder.
     */
    private void loadAvatar(CircleImageView avatar) {
        String avatarUrl = "";
        if (!(notification.getMessage().getCreatedBy() == null || notification.getMessage().getIsAnonymous())) {
            avatarUrl = GlobalApp.getAvatarUrl(notification.getMessage().getCreatedBy());
        } else if (!(notification.getMessage().getCreatedBy() == null || !notification.getMessage().isReveal())) {
            avatarUrl = GlobalApp.getAvatarUrl(notification.getMessage().getCreatedBy());
        }
        if (!avatarUrl.isEmpty()) {
            Glide.with(getContext()).load(avatarUrl).dontAnimate().into(avatar);
        } else {
            avatar.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_anonymous));
        }
    }

    private void sendAnswer(String answer) {
        answerText = answer;
        if (GlobalApp.isNetworkConnected(getContext())) {
            // Both flags are cleared before the animation and request start, so state from an
            // earlier send can't close the dialog early; the disabled button blocks a second send
            // while one is pending.
            progressEnded = answered = false;
            new ProgressGenerator(this).start(sendButton);
            sendButton.setEnabled(false);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("text", answer);
            Ion.with(getContext()).load(GlobalApp.ANSWER_MESSAGE_ENDPOINT[0], String.format(GlobalApp.ANSWER_MESSAGE_ENDPOINT[1], notification.getMessage().getId())).setHeader("token", GlobalApp.getToken()).setJsonObjectBody(jsonObject).asJsonObject().withResponse().setCallback((e, result) -> onAnswerResponse(e, result));
            return;
        }
        GlobalApp.showToast(getContext(), getContext().getString(R.string.no_network));
    }

    private void onAnswerResponse(Exception e, Response<JsonObject> result) {
        // Enabled on every reply, success or failure.
        sendButton.setEnabled(true);
        // Only 204 posts the event that refreshes notifications and lets the dialog share and
        // close; errors and other statuses are told and keep the answer in the open dialog.
        if (e == null && result.getHeaders().code() == 204) {
            EventBus.getDefault().post(new NotificationHolder());
            answered = true;
            if (progressEnded) onComplete();
        } else {
            GlobalApp.showToast(getContext(), getContext().getString(R.string.unknown_error));
        }
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }
}
