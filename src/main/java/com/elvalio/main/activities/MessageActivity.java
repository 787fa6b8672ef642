/*
 * Shows one message, passed in as a Parcelable extra, as a fixed header row followed by its
 * comments, and lets the user post new comments. onCreate puts the message at position 0 and calls
 * loadMessageComments, and onCommentsLoaded appends the results after the header. Pull-to-refresh,
 * and any PlaceholderModel posted on EventBus while the screen is resumed, remove the comment rows
 * and reload them. Sending clears the input and posts the text, and onCommentPosted either appends
 * the created comment or puts the text back.
 */
package com.elvalio.main.activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.fastadapter.IItem;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.events.PlaceholderModel;
import com.elvalio.objects.Comment;
import com.elvalio.objects.Message;
import com.elvalio.objects.Profile;
import com.elvalio.utils.JsonConverter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageActivity extends AppCompatActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "MessageActivity";

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds mixed row types: the Message header at position 0 and Comment rows after it. The
     * refresh and reload code depend on the header staying first.
     */
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<IItem> adapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Stays null when the extra is missing; then no comments load and postComment sends nothing.
     */
    private Message message;

    private void onCommentsLoaded(Exception e, Response<JsonArray> result) {
        // The spinner and refresh indicator stop whatever the outcome; load failures show no
        // message, unlike posting failures.
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefresh.setRefreshing(false);
        if (e == null) {
            if (result.getHeaders().code() == 200) {
                if (result.getResult() != null) {

                    // log this list
                    GlobalApp.logDebug(TAG, result.getResult()
                            .toString());

                    // Comments are appended after the rows already present, so every reload path
                    // clears the old comment rows before calling the loader.
                    List<Comment> comments = JsonConverter.toCommentList(result.getResult());
                    if (comments != null) {
                        if (!comments.isEmpty()) {
                            for (int i = 0; i < comments.size(); i++) {
                                adapter.add(comments.get(i));
                            }

                            // scroll list to bottom
                            scrollToBottom();
                        }
                    }
                }
            }
        }
    }

    private void onCommentPosted(Exception e, Response<JsonObject> result, String text) {
        if (e == null) {
            // Only 201 counts as a created comment. On any other status or an error the text,
            // cleared from the input when sending, is put back before anything typed since, and an
            // error is shown.
            if (result.getHeaders().code() == 201) {
                Comment comment = JsonConverter.toComment(result.getResult());
                // A 201 response that does not convert to a comment adds no row, but the text is
                // still not restored.
                if (comment != null) {

                    // log this comment
                    GlobalApp.logDebug(TAG, comment.toString());

                    // add comment to adapter
                    adapter.add(comment);

                    // scroll to bottom
                    scrollToBottom();
                }
                return;
            }
        }
        ((EditText) findViewById(R.id.edit_comment)).getText().insert(0, text);
        GlobalApp.showToast(this, getString(R.string.unknown_error));
    }

    private void loadAvatar() {
        // get the current user stored avatar
        String imageUrl = "";
        if (!GlobalApp.getPreferences().getString("bitmoji_avatar", "").isEmpty()) {
            imageUrl = GlobalApp.getPreferences()
                    .getString("bitmoji_avatar", "");
        } else {
            if (!GlobalApp.getPreferences()
                    .getString("thumbnail_photo_shared", "").isEmpty()) {
                imageUrl = GlobalApp.getPreferences()
                        .getString("thumbnail_photo_shared", "");
            } else {
                if (!GlobalApp.getPreferences()
                        .getString("photo_shared", "").isEmpty()) {
                    imageUrl = GlobalApp.getPreferences()
                            .getString("photo_shared", "");
                }
            }
        }

        if (message != null) {
            Profile profile = message.getCreatedFor();
            if (profile != null) {
                // For the message's recipient, the stored avatar URL is loaded even when empty and
                // even on anonymous messages.
                if (profile.getId().equals(GlobalApp.getProfileId())) {
                    Glide.with(this)
                            .load(imageUrl)
                            .centerCrop()
                            .into(((ImageView) findViewById(R.id.profile_img_comment)));
                } else {
                    // For anyone else, an anonymous message always shows the anonymous icon. A
                    // named message shows the stored avatar, or the generic profile icon when no
                    // URL is stored. If the message or its recipient is null, the layout's image
                    // is left as it is.
                    if (!imageUrl.isEmpty() && !message.getIsAnonymous()) {
                        Glide.with(this)
                                .load(imageUrl).centerCrop()
                                .into((ImageView) findViewById(R.id.profile_img_comment));
                    } else {
                        if (message.getIsAnonymous()) {
                            ((ImageView) findViewById(R.id.profile_img_comment))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.ic_anonymous));
                        } else {
                            ((ImageView) findViewById(R.id.profile_img_comment))
                                    .setImageDrawable(getResources().getDrawable(R.drawable.ic_profile));
                        }
                    }
                }
            }
        }
    }

    private void loadMessageComments() {
        // The spinner is shown before the null check on the message.
        progressBar.setVisibility(View.VISIBLE);

        if (message != null) {

            // setup our get request using user auth token
            String endpoint = String.format(GlobalApp.GET_MESSAGE_COMMENTS_ENDPOINT[1], message.getId());
            Ion.with(this)
                    .load(GlobalApp.GET_MESSAGE_COMMENTS_ENDPOINT[0], endpoint)
                    .setHeader("token", GlobalApp.getToken())
                    .asJsonArray()
                    .withResponse()
                    .setCallback(this::onCommentsLoaded);
        }
    }

    private void scrollToBottom() {
        // Scrolls to the last row, so a header plus 4 comments scrolls to position 4.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onClick(View v) {

        // animate views
        v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.scale));

        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                EditText commentEdit = findViewById(R.id.edit_comment);

                // make sure the comment is at least 3 characters long
                if (commentEdit.getText().toString().length() >= 3) {
                    postComment(commentEdit.getText().toString());
                    // Clearing after the call is possible because postComment already holds the
                    // text, which onCommentPosted puts back on failure.
                    commentEdit.getText().clear();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.send_btn).setOnClickListener(this);

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);

        progressBar = findViewById(R.id.progressBarMessage);

        recyclerView = findViewById(R.id.recycler_msg_comments);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // set our message
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            message = extras.getParcelable("message");
            if (message != null) {
                progressBar.setVisibility(View.VISIBLE);

                // add message into the top of the recycler view
                adapter.add(0, message.withTag("Header"));

                // handle the message menu button
                adapter.withEventHook(new Message.MenuBtnClick());

                // load comments for this message
                loadMessageComments();
            }
        }

        // handle profile images
        adapter.withEventHook(new Comment.ProfileImgClick());

        // handle for image listener
        adapter.withEventHook(new Message.ForImgClick());

        // load profile avatar
        loadAvatar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so events arrive only while this screen is in
        // the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessage(PlaceholderModel model) {
        // Any PlaceholderModel triggers a reload. As in onRefresh, every row but the message is
        // removed first.
        adapter.removeItemRange(1, adapter.getItemCount());
        loadMessageComments();
    }

    @Override
    public void onRefresh() {
        // The indicator is turned on here and turned off again by onCommentsLoaded when the reload
        // finishes.
        swipeRefresh.setRefreshing(true);

        // clear all the list item except the static message
        adapter.removeItemRange(1, adapter.getItemCount());
        loadMessageComments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    private void postComment(String text) {
        if (message != null) {

            // build content using comment text
            JsonObject content = new JsonObject();
            // The request body is a JSON object whose only field is "text".
            content.addProperty("text", text);

            // perform http call to post this comment
            String endpoint = String.format(GlobalApp.POST_MESSAGE_COMMENT_ENDPOINT[1], message.getId());
            Ion.with(this)
                    .load(GlobalApp.POST_MESSAGE_COMMENT_ENDPOINT[0], endpoint)
                    .setHeader("token", GlobalApp.getToken())
                    .setJsonObjectBody(content)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, result) -> onCommentPosted(e, result, text));
        }
    }
}
