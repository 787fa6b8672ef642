/*
 * Shows a pull-to-refresh list of posts with a fixed header item at position 0, taken from one of
 * three feeds chosen by feedPreference. The choice is read from stored preferences in onCreate and
 * cycled by tapping the label. onViewCreated binds the views, adds the header and starts the first
 * loadFeed. loadFeed picks the endpoint and sends one Ion request, and onFeedLoaded replaces
 * everything after the header. PostHolder events, received only while resumed, either reload the
 * feed or drop one post. Tapping the header opens a create-post dialog, which reports back through
 * refreshFeed.
 */
package com.elvalio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.fastadapter.IItem;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.common.BaseFragment;
import com.elvalio.events.PostHolder;
import com.elvalio.main.activities.CommentsActivity;
import com.elvalio.main.activities.MainActivity;
import com.elvalio.main.interfaces.IGetFeed;
import com.elvalio.objects.Post;
import com.elvalio.dialogs2.CreatePostDialog;
import com.elvalio.utils.JsonConverter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFeedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, IGetFeed, View.OnClickListener {

    /**
     * Holds the header item at position 0 followed by Post items; both are IItem, so the click
     * listener in setupAdapter tells them apart with instanceof.
     */
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<IItem> adapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
    private SwipeRefreshLayout swipeRefresh;
    private CreatePostDialog createPostDialog;
    private ProgressBar progressBar;
    private TextView noNetworkText;
    private TextView feedSwitchText;
    private ImageView feedSwitchIcon;
    /**
     * One of "all", "followings" or "mine"; the default is replaced in onCreate by the value
     * stored under "feed_preference_shared", and every change in onClick is written back under the
     * same key so the choice outlives the fragment.
     */
    private String feedPreference = "all";

    @Override
    public void onPause() {
        super.onPause();
        // Unregistration is paired with the register in onResume(), so events reach this fragment only
        // between those two calls.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_feed, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, which runs before onViewCreated, so the first loadFeed and
        // updateFeedLabel already use the stored choice.
        feedPreference = GlobalApp.getPreferences().getString("feed_preference_shared", "all");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_feed) {
            v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale));
            feedSwitchIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale));

            // cycles all -> followings -> mine -> all
            switch (feedPreference) {
                case "followings":
                    GlobalApp.savePreference("feed_preference_shared", "mine");
                    feedPreference = "mine";
                    break;
                case "all":
                    GlobalApp.savePreference("feed_preference_shared", "followings");
                    feedPreference = "followings";
                    break;
                case "mine":
                    GlobalApp.savePreference("feed_preference_shared", "all");
                    feedPreference = "all";
                    break;
                // Any unrecognised stored value falls back to "all", so the cycle restarts from
                // its first step.
                default:
                    GlobalApp.savePreference("feed_preference_shared", "all");
                    feedPreference = "all";

            }

            // The label changes before the reload is sent, so it names the new feed while the
            // request is still out.
            updateFeedLabel();
            loadFeed();
        }
    }

    private void updateFeedLabel() {
        // The null check makes this do nothing until onViewCreated has bound the label.
        if (feedSwitchText != null)
            switch (feedPreference) {
                case "all":
                    feedSwitchText.setText(getString(R.string.for_you));
                    break;
                case "followings":
                    feedSwitchText.setText(getString(R.string.follows));
                    break;
                case "mine":
                    feedSwitchText.setText(getString(R.string.mine));
                    break;
                default:
                    feedSwitchText.setText(getString(R.string.for_you));
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEventPost(PostHolder event) {
        // Only visible events act: a null post reloads the whole feed from the server, while a
        // non-null post is removed locally with no request; null or non-visible events are
        // ignored.
        if (event != null)
            if (event.isVisible() && event.getPost() == null)
                loadFeed();
            else if (event.isVisible() && event.getPost() != null)
                removePost(event.getPost());
    }

    @Override
    public void onRefresh() {
        // The indicator turned on here is turned off either in onFeedLoaded or straight away by
        // loadFeed's offline branch.
        swipeRefresh.setRefreshing(true);
        loadFeed();
    }

    @Override
    public void refreshFeed(@Nullable Post post) {
        if (post != null)
            loadFeed();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noNetworkText = view.findViewById(R.id.text_no_network);
        progressBar = view.findViewById(R.id.progressBarFeed);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        feedSwitchText = view.findViewById(R.id.txt_feed);
        feedSwitchText.setOnClickListener(this);
        feedSwitchIcon = view.findViewById(R.id.switch_feed_img);
        RecyclerView feedList = view.findViewById(R.id.recycler_feed);
        feedList.setItemAnimator(new DefaultItemAnimator());
        feedList.setAdapter(adapter);
        // The header is added once, before any data arrives, and onFeedLoaded only replaces items
        // from position 1 on, so it stays first.
        adapter.add(new Post.HeaderPost());

        progressBar.setVisibility(View.VISIBLE);
        loadFeed();
        setupAdapter();
        updateFeedLabel();

    }

    private void loadFeed() {
        if (GlobalApp.isNetworkConnected(context)) {
            noNetworkText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Index 0 of GET_POSTS_ENDPOINT is passed to Ion as the HTTP method and index 1 as the
            // URL; for "mine" with profile id 42 the URL becomes the base plus "/users/42", for
            // "followings" the base plus "/following".
            String endPoint = GlobalApp.GET_POSTS_ENDPOINT[1];
            if (feedPreference.equals("followings")) {
                endPoint = endPoint + "/following";
            } else if (feedPreference.equals("mine")) {
                endPoint = endPoint + "/users/" + GlobalApp.getProfileId();
            }
            //noinspection ConstantConditions
            Ion.with(context)
                    .load(GlobalApp.GET_POSTS_ENDPOINT[0], endPoint)
                    .setHeader("token", GlobalApp.getToken())
                    .setTimeout(8000)
                    .asJsonArray()
                    .withResponse()
                    .setCallback(this::onFeedLoaded);
        } else {
            // With no connection no request is sent, so the spinner and the pull indicator are
            // stopped here instead of in onFeedLoaded.
            progressBar.setVisibility(View.INVISIBLE);
            swipeRefresh.setRefreshing(false);
            noNetworkText.setVisibility(View.VISIBLE);
        }
    }

    private void setupAdapter() {
        // A Post opens CommentsActivity with the post under the "post" extra, and the header opens
        // the create-post dialog; false is returned so the click is not marked as consumed.
        adapter.withOnClickListener((view, adapter, item, position) -> {
            if (item instanceof Post) {
                Intent intent = new Intent(context, CommentsActivity.class);
                intent.putExtra("post", (Post) item);
                startActivity(intent);
            } else if (item instanceof Post.HeaderPost) {
                showCreatePostDialog();
            }
            return false;
        });

        // These hooks handle the menu button, profile image and boost taps inside each row; their
        // behaviour is defined in Post.
        adapter.withEventHook(new Post.MenuBtnClick());
        adapter.withEventHook(new Post.ProfileImgClick());
        adapter.withEventHook(new Post.BoostClick());
    }

    /**
     * The indicators stop first, whatever the outcome. A 200 with a non-empty list replaces the
     * posts; a null or empty list keeps the posts already shown. A 401 is handed to the activity's
     * openConnection(0), and other codes change nothing. On an exception or null response, the
     * offline text appears only when the adapter holds no items.
     */
    private void onFeedLoaded(Exception e, Response<JsonArray> result) {
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefresh.setRefreshing(false);
        if (e == null && result != null) {
            if (result.getHeaders().code() == 200 && result.getResult() != null) {
                List<Post> postList = JsonConverter.toPostList(result.getResult());
                if (postList != null && !postList.isEmpty()) {
                    // keep the header item at position 0, replace everything after it
                    adapter.removeItemRange(1, adapter.getItemCount());
                    for (int i = 0; i < postList.size(); i++)
                        adapter.add(postList.get(i));
                }
            } else if (result.getHeaders().code() == 401) {
                ((MainActivity) context).openConnection(0);
            }
        } else {
            if (adapter.getItemCount() <= 0) {
                noNetworkText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Linear scan comparing ids with equals; only Post items are checked, so the header is
     * skipped; the first match is removed and the method returns, and no match leaves the list
     * unchanged.
     */
    private void removePost(@NonNull Post post) {
        if (adapter.getItemCount() > 0)
            for (int i = 0; i < adapter.getItemCount(); i++)
                if (adapter.getAdapterItem(i) instanceof Post && post.getId().equals(((Post) adapter.getAdapterItem(i)).getId())) {
                    adapter.remove(i);
                    return;
                }
    }

    private void showCreatePostDialog() {
        // The dialog is built once and reused; the casts require the context to be a MainActivity,
        // and the isShowing check keeps a second tap from showing it twice.
        if (createPostDialog == null) {
            createPostDialog = new CreatePostDialog(context);
            createPostDialog.setOwnerActivity((MainActivity) context);
            createPostDialog.setFeedListener(this);
        }

        if (!createPostDialog.isShowing())
            createPostDialog.show();
    }

}
