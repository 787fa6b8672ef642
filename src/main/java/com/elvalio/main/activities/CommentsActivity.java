/*
 * Shows one post with its comments and lets the user add a comment with @mentions. The post
 * arrives as a Parcelable extra and sits at position 0 of commentAdapter as a header; comments
 * fetched from the server are appended after it, which is why loops and refresh start at position
 * 1. MentionHandler watches the input and suggests users whose name matches the text after the
 * last "@", first from the authors already shown and otherwise from a server search, remembering
 * each user picked. On send, picked mentions are rewritten to "@<id>$" before postComment sends
 * the text, and a failed send puts the text back. While resumed the activity listens on EventBus
 * and closes when a visible PostHolder arrives.
 */
package com.elvalio.main.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.common.BaseActivity;
import com.elvalio.events.PostHolder;
import com.elvalio.objects.Comment;
import com.elvalio.objects.Post;
import com.elvalio.objects.Profile;
import com.elvalio.objects.User;
import com.elvalio.utils.JsonConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommentsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, KeyboardVisibilityEventListener {

    private static final String LOG_TAG = "CommentsActivity";
    private EditText commentInput;
    private MentionHandler mentionHandler;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private ImageButton fastScrollButton;
    private RecyclerView commentsList;
    private RecyclerView mentionsList;
    private Post post;
    /**
     * Position 0 holds the post header and every later item is cast to Comment, so only Comment
     * items may be added after it.
     */
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<IItem> commentAdapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
    /**
     * Suggestions shown in mentionsList, filled either from local authors or from the server
     * search and cleared whenever the list is hidden.
     */
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<User> mentionAdapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
    /**
     * Uses the first non-empty of the preferences "bitmoji_avatar", "thumbnail_photo_shared" and
     * "photo_shared" for the avatar beside the input, falling back to the ic_profile drawable when
     * all three are empty.
     */
    private void loadAvatar(){

        String avatar = "";
        if (!GlobalApp.getPreferences().getString("bitmoji_avatar", "").isEmpty()) {
            avatar = GlobalApp.getPreferences().getString("bitmoji_avatar", "");
        }
        else {
            if(!GlobalApp.getPreferences().getString("thumbnail_photo_shared","").isEmpty()){
                avatar = GlobalApp.getPreferences().getString("thumbnail_photo_shared","");
            }
            else {
                if(!GlobalApp.getPreferences().getString("photo_shared", "").isEmpty()){
                    avatar = GlobalApp.getPreferences().getString("photo_shared", "");
                }
            }
        }

        if(!avatar.isEmpty()){
            Glide.with(this).load(avatar).centerCrop().into((ImageView) findViewById(R.id.profile_img_comment));
        }
        else{
            ((ImageView) findViewById(R.id.profile_img_comment)).setImageDrawable(getResources().getDrawable(R.drawable.ic_profile));
        }
    }

    /**
     * Drives mention autocompletion as the input's TextWatcher, as the callback of the user search
     * and as the click listener of the suggestion list. On each keystroke beforeTextChanged
     * cancels the previous search, onTextChanged decides what to suggest, and afterTextChanged
     * stores the text that expandMentions later rewrites.
     */
    private class MentionHandler implements TextWatcher, FutureCallback<Response<JsonArray>>, OnClickListener<User> {

        /**
         * Text after the last "@" in the input; empty when the input has no "@" or ends with one.
         */
        private String mentionQuery = "";
        private String currentText = "";
        /**
         * Kept so that the next keystroke, a pick or reset can cancel a search whose result would
         * no longer match the input.
         */
        private Future<Response<JsonArray>> pendingRequest;
        private Context context;
        /**
         * Users picked for the current draft, one per username; only these are rewritten by
         * expandMentions, and reset empties the list after each send.
         */
        private List<User> candidates = new ArrayList<>();

        /**
         * Registers itself on mentionAdapter, which the field initializer has already created.
         */
        MentionHandler(Context context) {
            this.context = context;
            mentionAdapter.withOnClickListener(this);
        }

        /**
         * The query text is encoded and appended to the endpoint path.
         */
        private void fetchMentions(String query) {

            // Index 0 of the endpoint pair is the HTTP method and index 1 the path prefix; the
            // JSON array reply arrives in onCompleted.
            pendingRequest = Ion.with(context)
                    .load(GlobalApp.userSearchEndpoint[0], GlobalApp.userSearchEndpoint[1].concat(Uri.encode(query)))
                    .setHeader("token", GlobalApp.getToken())
                    .asJsonArray()
                    .withResponse()
                    .setCallback(this);
        }

        private void cancelPendingRequest() {
            try {
                if (pendingRequest != null) {
                    if (!pendingRequest.isCancelled() || !pendingRequest.isDone()) {
                        GlobalApp.logDebug(LOG_TAG, "Canceling a task");
                        pendingRequest.cancel();
                    }
                }
            } catch (Exception e) {
                // cancellation failures are ignored
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            GlobalApp.logDebug(LOG_TAG, "Text is = " + s.toString());
            // Stored as a plain String so expandMentions can read the latest input without
            // touching the EditText.
            currentText = s.toString();
        }

        // Replaces each known @username mention with @<id>$
        String expandMentions() {
            String expanded = currentText;
            if (!currentText.isEmpty()) {
                // The pattern takes "@" plus word characters with optional "-" or "." joined
                // parts, so "@ann.lee-2," yields "@ann.lee-2". Matching runs on currentText while
                // replacements build up in expanded, and mentions of users never picked stay as
                // typed.
                Pattern pattern = Pattern.compile("@\\w+([-.]\\w+)*");
                Matcher m = pattern.matcher(currentText);
                while (m.find()) {
                    String mention = m.group();
                    GlobalApp.logDebug(LOG_TAG, "Found " + mention);
                    if (!candidates.isEmpty()) {
                        for (int i = 0; i < candidates.size(); i++) {
                            if (("@" + candidates.get(i).getUsername()).equals(mention)) {
                                // Every whole "@ann" is swapped, but not the start of a longer
                                // mention such as "@anna"; for example "hi @ann" becomes "hi @42$".
                                expanded = expanded.replaceAll(Pattern.quote(mention) + "(?![-.]?\\w)",
                                        Matcher.quoteReplacement("@" + candidates.get(i).getId() + "$"));
                            }
                        }
                    }
                }
            }
            // With empty input or no picked users the text comes back unchanged.
            return expanded;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            cancelPendingRequest();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example "nice @an" gives "an" and starts a search, "nice" or "nice @" gives an
            // empty query and hides the list, and "@ann hi" has a space after the "@", so the
            // mention counts as finished and any search is dropped.
            mentionQuery = StringUtils.substringAfterLast(s.toString(), "@");
            if (!mentionQuery.contains(" ")) {
                List<User> newCandidates = new ArrayList<>();
                if (!mentionQuery.isEmpty()) {
                    // Starts at 1 to skip the post header; authors match case-insensitively
                    // anywhere in their username, and each author id is added only once.
                    for (int x = 1; x < commentAdapter.getItemCount(); x++) {
                        Comment comment = (Comment) commentAdapter.getAdapterItem(x);
                        Profile profile = comment.getCreatedBy();

                        if (profile != null) {
                            if (StringUtils.containsIgnoreCase(profile.getUsername(), mentionQuery)) {
                                boolean found = false;
                                for (int i = 0; i < newCandidates.size(); i++) {
                                    if (newCandidates.get(i).getId().equals(profile.getId())) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    User user = new User();
                                    user.setId(profile.getId());
                                    user.setPhotos(profile.getPhotos());
                                    user.setBitmojiAvatar(profile.getBitmojiAvatar());
                                    user.setThumbnail(profile.getThumbnail());
                                    user.setUsername(profile.getUsername());
                                    user.setDisplayName(profile.getDisplayName());
                                    newCandidates.add(user);
                                }
                            }
                        }
                    }

                    if (!newCandidates.isEmpty()) {
                        mentionAdapter.clear();
                        mentionsList.setVisibility(View.VISIBLE);
                        // More than two local matches fix the list at 100 dp so that it scrolls;
                        // two or fewer let it wrap its rows.
                        if (newCandidates.size() > 2) {
                            mentionsList.getLayoutParams().height = (int) GlobalApp.dpToPx(context, 100);
                        } else {
                            mentionsList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                        mentionsList.requestLayout();
                        mentionAdapter.set(newCandidates);
                    } else {
                        // The server is queried only when no shown author matches.
                        fetchMentions(mentionQuery);
                    }
                } else {
                    mentionAdapter.clear();
                    mentionsList.setVisibility(View.INVISIBLE);
                }
            } else {
                cancelPendingRequest();
                mentionAdapter.clear();
                mentionsList.setVisibility(View.INVISIBLE);
                GlobalApp.logDebug(LOG_TAG, "space found no need to make any research");
            }
        }

        @Override
        public void onCompleted(Exception e, Response<JsonArray> result) {
            // Every reply replaces the suggestions. Only a 200 with a non-empty array shows them,
            // at wrap-content height; other statuses hide the list, and request errors are also
            // logged.
            mentionAdapter.clear();
            if (e == null) {
                if (result.getHeaders().code() == 200) {
                    List<User> users = JsonConverter.toUserList(result.getResult().getAsJsonArray());
                    if (!users.isEmpty()) {
                        mentionsList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mentionsList.requestLayout();
                        mentionAdapter.clear();
                        mentionsList.setVisibility(View.VISIBLE);
                        mentionAdapter.set(users);
                    } else {
                        mentionAdapter.clear();
                        mentionsList.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mentionAdapter.clear();
                    mentionsList.setVisibility(View.INVISIBLE);
                }
            } else {
                mentionAdapter.clear();
                mentionsList.setVisibility(View.INVISIBLE);
                GlobalApp.logError(LOG_TAG, e.getMessage());
            }
        }

        /**
         * Duplicates are found by username, so picking the same person twice keeps one entry.
         */
        void addCandidate(User candidate) {
            if (!candidates.isEmpty()) {
                boolean found = false;
                for (int i = 0; i < candidates.size(); i++) {
                    if (candidates.get(i).getUsername().equals(candidate.getUsername())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    candidates.add(candidate);
                }
            } else {
                candidates.add(candidate);
            }
        }

        /**
         * Called after a send: drops any search, hides the suggestions and forgets the picked
         * users, so mentions in the next comment must be picked again.
         */
        void reset() {
            cancelPendingRequest();
            mentionAdapter.clear();
            mentionsList.setVisibility(View.INVISIBLE);
            mentionQuery = "";
            currentText = "";
            candidates.clear();
        }

        @Override
        public boolean onClick(View v, IAdapter<User> adapter, User user, int position) {
            if (pendingRequest != null) {
                if (!pendingRequest.isCancelled() || !pendingRequest.isDone()) {
                    GlobalApp.logDebug(LOG_TAG, "Canceling a task");
                    pendingRequest.cancel();
                }
            }
            mentionAdapter.clear();
            mentionsList.setVisibility(View.INVISIBLE);
            // Replaces the "@query" that ends the input (the text after its last "@") with the
            // chosen name followed by a space.
            commentInput.setText(StringUtils.substringBeforeLast(commentInput.getText().toString(), "@") + "@" + user.getUsername() + " ");
            commentInput.setSelection(commentInput.getText().length());

            // Registering the user is what makes expandMentions turn this name into an id on send;
            // returning false leaves the click unconsumed.
            addCandidate(user);
            return false;
        }
    }

    /**
     * Does nothing without a post. The path is formatted with the post id and the call times out
     * after 6000 ms. onCommentsLoaded appends to the adapter, so callers must remove old comments
     * first, as onRefresh does.
     */
    private void fetchComments() {
        if (post != null) {
            findViewById(R.id.text_no_comments).setVisibility(View.INVISIBLE);
            String url = String.format(GlobalApp.commentsEndpoint[1], post.getId());
            Ion.with(this)
                    .load(GlobalApp.commentsEndpoint[0], url)
                    .setHeader("token", GlobalApp.getToken())
                    .setTimeout(6000)
                    .asJsonArray()
                    .withResponse()
                    .setCallback(this::onCommentsLoaded);
        }
    }

    private void scrollToLastComment() {
        // The last index includes the header, so with no comments this scrolls to the post itself.
        commentsList.scrollToPosition(commentAdapter.getItemCount() - 1);
    }

    private void updateFastScrollVisibility() {
        // The threshold counts the header, so 29 comments plus the post already show the button.
        if (commentAdapter.getItemCount() >= 30) {
            fastScrollButton.setVisibility(View.VISIBLE);
        } else {
            fastScrollButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the fragment tagged "fragment_dialog_pheed_gold" when it is
        // attached.
        Fragment currentShownGold = getSupportFragmentManager().findFragmentByTag("fragment_dialog_pheed_gold");
        if (currentShownGold != null) {
            currentShownGold.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Every handled view plays the scale animation before its action runs.
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));
        switch (v.getId()) {
            case R.id.back_btn: {
                finish();
                break;
            }
            case R.id.fast_scroll: {
                if (commentsList != null) {
                    // Jumps to the last item and hides the button; updateFastScrollVisibility
                    // shows it again after the next load.
                    if (commentAdapter.getAdapterItemCount() >= 30) {
                        commentsList.scrollToPosition(commentAdapter.getAdapterItemCount() - 1);
                        fastScrollButton.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            }
            case R.id.send_btn: {
                // Input shorter than 3 characters is ignored. The expanded text is sent, then the
                // input is cleared and the handler reset; clearing fires the watcher once more
                // with empty text, which hides the suggestions.
                if (commentInput.getText().toString().length() >= 3) {
                    GlobalApp.logDebug(LOG_TAG, mentionHandler.expandMentions());
                    postComment(mentionHandler.expandMentions());
                    commentInput.getText().clear();
                    mentionHandler.reset();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        commentInput = findViewById(R.id.edit_comment);
        // The handler is attached as the input's watcher right away; it reaches mentionsList only
        // from callbacks, after the list has been looked up.
        mentionHandler = new MentionHandler(this);
        commentInput.addTextChangedListener(mentionHandler);
        progressBar = findViewById(R.id.progressBarComment);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        findViewById(R.id.send_btn).setOnClickListener(this);
        fastScrollButton = findViewById(R.id.fast_scroll);
        fastScrollButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        (findViewById(R.id.back_btn)).setOnClickListener(this);
        commentsList = findViewById(R.id.recycler_comments);
        commentsList.setItemAnimator(new DefaultItemAnimator());
        commentsList.setAdapter(commentAdapter);
        mentionsList = findViewById(R.id.recycler_mentions);
        mentionsList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mentionsList.setAdapter(mentionAdapter);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without a "post" extra nothing is fetched. The header is added before fetchComments
            // so that the comments land after it.
            post = extras.getParcelable("post");
            if (post != null) {
                progressBar.setVisibility(View.VISIBLE);
                commentAdapter.add(0, post.withTag("Header"));
                fetchComments();
            }
        }

        // Event hooks route clicks inside rows (avatars, menus, replies, boosts) to the hook
        // classes of Comment and Post.
        commentAdapter.withEventHook(new Comment.ProfileImgClick());
        commentAdapter.withEventHook(new Post.MenuBtnClick());
        commentAdapter.withEventHook(new Post.ProfileImgClick());
        commentAdapter.withEventHook(new Comment.ReplyClick());
        commentAdapter.withEventHook(new Post.BoostClick());

        loadAvatar();

        // Keyboard show and hide events arrive in onVisibilityChanged.
        KeyboardVisibilityEvent.setEventListener(this, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so PostHolder events reach this activity only
        // while it is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEventPost(PostHolder eventPost) {
        if (eventPost != null) {
            if (eventPost.isVisible()) {
                // A PostHolder marked visible closes the comments screen.
                finish();
            }
        }
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        // Keeps the header at position 0 and drops the loaded comments before refetching, so the
        // reload does not duplicate them.
        commentAdapter.removeItemRange(1, commentAdapter.getItemCount());
        fetchComments();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            // While the keyboard is open the empty-state text is hidden; when it closes the text
            // comes back only if the list holds nothing but the header.
            findViewById(R.id.text_no_comments).setVisibility(View.INVISIBLE);
        } else {
            if (commentAdapter.getItemCount() <= 1) {
                findViewById(R.id.text_no_comments).setVisibility(View.VISIBLE);
            }
        }
    }

    private void onCommentsLoaded(Exception e, Response<JsonArray> result) {
        // Both loading indicators stop on every outcome, success or failure.
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefresh.setRefreshing(false);

        if (e == null) {
            if (result.getHeaders().code() == 200 && result.getResult() != null) {
                GlobalApp.logDebug(LOG_TAG, result.getResult().toString());
                List<Comment> comments = JsonConverter.toCommentList(result.getResult());
                // Comments are appended in the order the server returns them; a null or empty
                // list, a non-200 status or a request error all show the empty-state text.
                if (comments != null && !comments.isEmpty()) {
                    for (int i = 0; i < comments.size(); i++) {
                        commentAdapter.add(comments.get(i));
                    }
                } else {
                    findViewById(R.id.text_no_comments).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.text_no_comments).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.text_no_comments).setVisibility(View.VISIBLE);
        }
        updateFastScrollVisibility();
    }

    private void onCommentPosted(Exception e, Response<JsonObject> result, String message) {
        if (e == null) {
            // Only a 201 appends the new comment; on other responses and errors the text sent
            // (mentions as ids), cleared from the input when sending, is put back before anything
            // typed since, and an error is shown.
            if (result.getHeaders().code() == 201) {
                Comment comment = JsonConverter.toComment(result.getResult());
                if (comment != null) {
                    commentAdapter.add(comment);
                    scrollToLastComment();
                }
                return;
            }
        }
        commentInput.getText().insert(0, message);
        GlobalApp.showToast(this, getString(R.string.unknown_error));
    }

    /**
     * Sends {"text": message} to the add-comment path formatted with the post id; the lambda keeps
     * message so onCommentPosted can restore it on failure.
     */
    private void postComment(String message) {
        if (post != null) {
            JsonObject jData = new JsonObject();
            jData.addProperty("text", message);

            String url = String.format(GlobalApp.addCommentEndpoint[1], post.getId());

            Ion.with(this)
                    .load(GlobalApp.addCommentEndpoint[0], url)
                    .setHeader("token", GlobalApp.getToken())
                    .setJsonObjectBody(jData)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, result) -> onCommentPosted(e, result, message));
        }
    }

    public void addMention(Profile profile) {
        if (profile != null) {
            User user = new User();
            user.setId(profile.getId());
            user.setPhotos(profile.getPhotos());
            user.setBitmojiAvatar(profile.getBitmojiAvatar());
            user.setThumbnail(profile.getThumbnail());
            user.setUsername(profile.getUsername());
            user.setDisplayName(profile.getDisplayName());
            mentionHandler.addCandidate(user);
            String base = commentInput.getText().toString();
            String mentioned = " @".concat(profile.getUsername()).concat(" ");
            base = base.concat(" ").concat(mentioned);
            commentInput.setText(base);
            commentInput.setSelection(commentInput.getText().toString().length());
            commentInput.requestFocus();
        }
    }
}
