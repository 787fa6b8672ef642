/*
 * A compose dialog for a new post. It shows the user's display name and avatar from the app
 * preferences. Tapping send checks the text, then starts two things at once: a progress animation
 * on the button, driven by ProgressGenerator, and an Ion request to the create-post endpoint. The
 * flags progressEnded and postCreated join the two finishes, so whichever of onComplete and
 * onCompleted runs last clears the text and closes the dialog. The created post goes to the
 * listener given through setFeedListener, if one is set by the time the reply arrives.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.main.interfaces.IGetFeed;
import com.elvalio.objects.Post;
import com.elvalio.utils.JsonConverter;
import com.elvalio.utils.ProgressGenerator;

import java.net.HttpURLConnection;

public class CreatePostDialog extends Dialog implements View.OnClickListener, FutureCallback<Response<JsonObject>>,
        ProgressGenerator.OnCompleteListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    private ActionProcessButton sendButton;
    /**
     * Optional and null until setFeedListener is called; when null, a created post is still
     * confirmed but is not handed on.
     */
    private IGetFeed feedListener;
    /**
     * The dialog clears and closes only once the progress animation has ended and the server has
     * created the post, whichever comes last.
     */
    private boolean progressEnded, postCreated;

    public CreatePostDialog(Context context) {
        super(context);
        // Runs in the constructor, so the title feature is requested before setContentView, as
        // Android requires, and the layout exists before onCreate looks up its views.
        setupDialog();
    }

    private void setupDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_post);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The keyboard opens together with the dialog, and the window is resized rather than
            // left under the keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Darkens the screen behind the dialog: 0 would leave it as is and 1 would make it
            // black.
            lp.dimAmount = 0.9f;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendPost:
                EditText editText = findViewById(R.id.edit_post);
                // The emptiness check is done on the trimmed text, so whitespace-only input is
                // refused too.
                if (editText.getText().toString().trim().isEmpty())
                    editText.setError(getContext().getResources().getString(R.string.field_is_empty));
                else {
                    // The text is trimmed here as well, so "  hi " is sent as "hi".
                    sendPost(editText.getText().toString().trim());
                }
                break;

            case R.id.close_btn:
                dismiss();
                break;
        }
    }

    @Override
    public void onComplete() {
        // Called by ProgressGenerator when the animation ends, and again from onCompleted. If the
        // server has not yet confirmed, this only records that the animation is done and leaves
        // the closing to onCompleted.
        progressEnded = true;
        if (!postCreated) return;
        ((EditText) findViewById(R.id.edit_post)).getText().clear();
        // Dismissing runs onDismiss, which puts the button back to progress 0 and enabled.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendButton = findViewById(R.id.btnSendPost);
        sendButton.setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);

        // Together with the always-visible keyboard mode, typing can start at once.
        findViewById(R.id.edit_post).requestFocus();
        ((TextView) findViewById(R.id.username_txt)).setText(GlobalApp.getPreferences().getString("display_name", ""));

        // The avatar is the first non-empty value of three preference keys, checked in order. If
        // all three are empty, url stays "" and Glide is asked to load the empty string.
        String url = "";
        if (!GlobalApp.getPreferences().getString("bitmoji_avatar", "").isEmpty()) {
            url = GlobalApp.getPreferences().getString("bitmoji_avatar", "");
        } else if (!GlobalApp.getPreferences().getString("thumbnail_photo_shared", "").isEmpty()) {
            url = GlobalApp.getPreferences().getString("thumbnail_photo_shared", "");
        } else {
            if (!GlobalApp.getPreferences().getString("photo_shared", "").isEmpty())
                url = GlobalApp.getPreferences().getString("photo_shared", "");
        }

        Glide.with(getContext())
                .load(url)
                .dontAnimate().into(((ImageView) findViewById(R.id.post_feed_img)));
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Restores the button even when the dialog is closed with the close button while a request
        // is still running, so the next showing starts clickable and at 0.
        sendButton.setProgress(0);
        sendButton.setEnabled(true);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        sendButton.setProgress(0);
    }

    private void sendPost(String text) {
        if (GlobalApp.isNetworkConnected(getContext())) {
            GlobalApp.showToast(getContext(), getContext().getString(R.string.sending_post));
            // Both flags are reset on every send, so a finished earlier send cannot close the
            // dialog as soon as the new animation ends.
            progressEnded = postCreated = false;
            // Re-enabled by the reply, so a second tap can't send the post twice.
            sendButton.setEnabled(false);
            new ProgressGenerator(this).start(sendButton);
            // The endpoint entry gives the HTTP method at [0] and the URL at [1]. The token goes
            // in a header, the text is sent as a body parameter, and the reply comes back to
            // onCompleted on this object.
            Ion.with(getContext()).load(GlobalApp.CREATE_POST[0], GlobalApp.CREATE_POST[1]).
                    setHeader("token", GlobalApp.getToken()).setBodyParameter("text", text).asJsonObject().withResponse().setCallback(this);
        } else GlobalApp.showToast(getContext(), getContext().getString(R.string.no_network));
    }

    @Override
    public void onCompleted(Exception e, Response<JsonObject> result) {
        sendButton.setEnabled(true);
        // Only 201 Created counts as success; any other code, 200 included, takes the error
        // branch.
        if (e == null && result.getHeaders().code() == HttpURLConnection.HTTP_CREATED) {
            Post post = JsonConverter.toPost(result.getResult());
            if (feedListener != null) feedListener.refreshFeed(post);
            postCreated = true;
            // If the animation has already ended, calling onComplete here finishes the job;
            // otherwise the animation's own end will do it.
            if (progressEnded) onComplete();
        } else {
            // A failure keeps the dialog open with the text, so the post can be sent again.
            GlobalApp.showToast(getContext(), getContext().getString(R.string.unknown_error));
        }
    }

    public void setFeedListener(IGetFeed feedListener) {
        this.feedListener = feedListener;
    }
}
