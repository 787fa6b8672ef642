/*
 * Lets the user send a question to the profile given by setProfile, either publicly or
 * anonymously. The send button's progress animation and the POST to the send-message endpoint run
 * side by side, and the dialog closes only after both have finished, tracked by progressEnded and
 * questionSent. The anonymous switch drives the mode label through onCheckedChanged, and onShow
 * syncs the label with the switch each time the dialog appears.
 */
package com.elvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.objects.Profile;
import com.elvalio.utils.ProgressGenerator;

public class AskQuestionDialog extends Dialog implements View.OnClickListener, FutureCallback<Response<JsonObject>>, ProgressGenerator.OnCompleteListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = AskQuestionDialog.class.getSimpleName();

    private ActionProcessButton sendButton;

    private Profile profile;
    private TextView modeText;
    private Switch anonymousSwitch;
    /**
     * The dialog closes only once the progress animation has ended and the server has taken the
     * question, whichever comes last.
     */
    private boolean progressEnded, questionSent;

    public AskQuestionDialog(Context context) {
        super(context);
        setupWindow();
    }

    /**
     * Makes the window as wide as the screen and as tall as its content, with the background
     * dimmed to 0.9; the show and dismiss listeners are set later in onCreate.
     */
    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ask_question);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            getWindow().setLayout(GlobalApp.getScreenWidth(getContext()), WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0.9f;
            getWindow().setAttributes(params);
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateModeText(isChecked);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendQuestion:
                EditText questionInput = findViewById(R.id.edit_ask_question);
                // Length is checked on the trimmed text, the one that is sent, so padding spaces
                // don't count.
                if (questionInput.getText().toString().isEmpty() || questionInput.getText().toString().trim().length() < 3) {
                    questionInput.setError(getContext().getString(R.string.field_is_empty).concat(" ").concat(getContext().getString(R.string.too_short)));
                    return;
                } else {
                    // What gets sent is the trimmed text; for example "  why?  " goes out as
                    // "why?".
                    sendQuestion(questionInput.getText().toString().trim());
                    return;
                }
            case R.id.close_btn:
                dismiss();
                return;
            default:
                return;
        }
    }

    /**
     * Runs when the progress animation ends; the dialog closes if the server has taken the
     * question.
     */
    public void onComplete() {
        progressEnded = true;
        if (!questionSent) return;
        sendButton.setEnabled(true);
        dismiss();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modeText = findViewById(R.id.mode_question);
        sendButton = findViewById(R.id.btnSendQuestion);
        sendButton.setOnClickListener(this);
        anonymousSwitch = findViewById(R.id.switchAnonymous);
        anonymousSwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.edit_ask_question).requestFocus();
        RelativeLayout layout = findViewById(R.id.relative_ask_question);
        // Without a profile the header keeps its layout defaults, and a send attempt only closes
        // the dialog.
        if (profile != null) {
            ((TextView) layout.findViewById(R.id.username_txt)).setText(profile.getDisplayName());
            Glide.with(getContext()).load(GlobalApp.getAvatarUrl(profile)).into((ImageView) findViewById(R.id.ask_question_img));
        }
        findViewById(R.id.close_btn).setOnClickListener(this);
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    /**
     * Resets progress and enables the button, so reopening the dialog starts idle even if a send
     * was pending.
     */
    public void onDismiss(DialogInterface dialog) {
        sendButton.setProgress(0);
        sendButton.setEnabled(true);
    }

    public void onShow(DialogInterface dialog) {
        sendButton.setProgress(0);
        updateModeText(anonymousSwitch.isChecked());
    }

    private void sendQuestion(String message) {
        if (GlobalApp.isNetworkConnected(getContext())) {
            // The animation starts before the profile check, so with no profile it begins and the
            // dialog is dismissed at once.
            new ProgressGenerator(this).start(sendButton);
            if (profile != null) {
                progressEnded = questionSent = false;
                sendButton.setEnabled(false);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("uid", profile.getId());
                jsonObject.addProperty("text", message);
                // The switch is read at send time, so its state at the tap decides it; a body
                // looks like {"uid": id, "text": "why?", "isAnonymous": true}.
                jsonObject.addProperty("isAnonymous", Boolean.valueOf(anonymousSwitch.isChecked()));
                Ion.with(getContext()).load(GlobalApp.SEND_MESSAGE_ENDPOINT[0], GlobalApp.SEND_MESSAGE_ENDPOINT[1]).setHeader("token", GlobalApp.getToken()).setJsonObjectBody(jsonObject).asJsonObject().withResponse().setCallback(this);
                return;
            }
            dismiss();
            return;
        }
        GlobalApp.showToast(getContext(), getContext().getString(R.string.no_network));
    }

    /**
     * A 201 reply is logged and lets the dialog close; a failure is told and keeps the question in
     * the open dialog.
     */
    public void onCompleted(Exception e, Response<JsonObject> result) {
        if (e == null && result.getHeaders().code() == 201) {
            GlobalApp.logDebug(TAG, result.getResult().toString());
            questionSent = true;
            if (progressEnded) onComplete();
        } else {
            // Enabled again only on failure; after a success the button stays disabled until
            // onComplete or onDismiss, which blocks a duplicate send.
            sendButton.setEnabled(true);
            GlobalApp.showToast(getContext(), getContext().getString(R.string.unknown_error));
        }
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * The switch being on selects the anonymous mode string, and off selects the public one.
     */
    private void updateModeText(boolean isAnonymous) {
        if (isAnonymous) {
            modeText.setText(getContext().getString(R.string.question_mode_anonymous));
        } else {
            modeText.setText(getContext().getString(R.string.question_mode_public));
        }
    }
}
