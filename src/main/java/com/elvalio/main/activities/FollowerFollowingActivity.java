/*
 * Shows the users who follow, or are followed by, one user, fetched from the server using the user
 * id and mode passed as intent extras. onCreate reads the extras, and loadFollowList sets the
 * title and starts an asynchronous Ion request whose result comes back to this activity through
 * onCompleted. onCompleted fills the shared adapter with the returned users. Tapping a row opens
 * ProfileActivity for that user, and the back button closes the screen.
 */
package com.elvalio.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.objects.User;
import com.elvalio.utils.JsonConverter;

import java.util.List;

public class FollowerFollowingActivity extends AppCompatActivity implements FutureCallback<Response<JsonArray>>,
        View.OnClickListener {
    /**
     * Created with the activity, so onCompleted can fill it even though the request starts before
     * onCreate attaches it to the RecyclerView.
     */
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<User> adapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();

    @Override
    public void onClick(View v) {
        // Every clicked view gets the scale animation before its id is checked.
        v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.scale));
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers_followings);

        // get user and follower mode
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "id" becomes an empty string, and that empty string is still placed into
            // the request URL.
            String userId = extras.getString("id", "");
            String followerFollowing = extras.getString("for", "");

            // An empty or missing mode skips loading, so the title stays unchanged and the list
            // stays empty.
            if (!followerFollowing.isEmpty()) {
                loadFollowList(userId, followerFollowing);
            }
        }

        // handle side click listeners
        findViewById(R.id.back_btn).setOnClickListener(this);

        // setup adapter
        ((RecyclerView) findViewById(R.id.recycler_details)).setAdapter(adapter);

        // handle item click listener
        adapter.withOnClickListener((v, adapter, item, position) -> {
            if (item != null) {
                Intent profileIntent = new Intent(FollowerFollowingActivity.this, ProfileActivity.class);
                profileIntent.putExtra("id", item.getId());
                startActivity(profileIntent);
            }
            // Returning false tells FastAdapter the click was not consumed, so its other click
            // handling still runs.
            return false;
        });
    }

    private void loadFollowList(String userId, String followerFollowing) {
        // Only "followers" and "followings" are handled; any other value sets no title and sends
        // no request.
        switch (followerFollowing) {
            case "followers":

                // change title of activity
                ((TextView) findViewById(R.id.text_title)).setText(R.string.followers);

                // init endpoint method and url references
                String method = GlobalApp.GET_USER_INFO_ENDPOINT[0];
                // Each endpoint array holds the HTTP method at index 0 and the URL prefix at index
                // 1, so user "42" requests the prefix followed by "42/followers".
                String endpoint = GlobalApp.GET_USER_INFO_ENDPOINT[1] + userId + "/followers";

                // make our get request
                Ion.with(this)
                        .load(method, endpoint)
                        .setHeader("token", GlobalApp.getToken())
                        .asJsonArray()
                        .withResponse()
                        .setCallback(this);
                break;

            case "followings":

                // change title of activity
                ((TextView) findViewById(R.id.text_title)).setText(R.string.followings);

                // init endpoint method and url references
                method = GlobalApp.GET_USER_DETAILS_ENDPOINT[0];
                // This mode uses a different endpoint array from followers, and its path suffix is
                // "/following" even though the mode value is "followings".
                endpoint = GlobalApp.GET_USER_DETAILS_ENDPOINT[1] + userId + "/following";

                // make our request
                Ion.with(this)
                        .load(method, endpoint)
                        .setHeader("token", GlobalApp.getToken())
                        .asJsonArray()
                        .withResponse()
                        .setCallback(this);
                break;
        }
    }

    @Override
    public void onCompleted(Exception e, Response<JsonArray> result) {
        // Exceptions and any status other than 200 show an error, and the list stays as it was.
        if (e == null) {
            if (result.getHeaders().code() == 200) {
                List<User> users = JsonConverter.toUserList(result.getResult().getAsJsonArray());
                // An empty result leaves the current items in place instead of clearing them.
                if (!users.isEmpty()) {
                    adapter.set(users);
                }
                return;
            }
        }
        GlobalApp.showToast(this, getString(R.string.unknown_error));
    }
}
