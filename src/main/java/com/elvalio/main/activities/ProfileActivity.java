/*
 * Shows one user's profile as a list whose first row is the profile header and whose following
 * rows are that user's messages. The user id comes from the "id" intent extra. loadProfile fetches
 * the profile, then onProfileLoaded rebuilds the list with the header and calls loadMessages, and
 * onMessagesLoaded appends the messages and stops the refresh spinner. Pull-to-refresh reruns the
 * same chain for the loaded profile. While resumed, the activity is subscribed on the EventBus,
 * and a MessageHolder event updates the header's flags and the ask-question button.
 */
package com.elvalio.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.dialogs2.AskQuestionDialog;
import com.elvalio.dialogs2.MenuDialog;
import com.elvalio.events.MessageHolder;
import com.elvalio.objects.Message;
import com.elvalio.objects.Profile;
import com.elvalio.utils.JsonConverter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, OnClickListener<IItem>{

    private static final String TAG = ProfileActivity.class.getSimpleName();
    /**
     * Null until the first successful profile response, so onRefresh does nothing before then.
     * Messages added later are linked back to it.
     */
    private Profile profile;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created lazily on first use and then reused for every later show.
     */
    private AskQuestionDialog profileDialog;
    /**
     * Once a profile has loaded, position 0 holds the profile header and the message rows follow
     * it.
     */
    private FastItemAdapter<IItem> adapter = new FastItemAdapter<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_main_profile);

        findViewById(R.id.ask_question).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.report_btn).setOnClickListener(this);
        findViewById(R.id.settings_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.search_btn).setVisibility(View.INVISIBLE);

        // Without an "id" extra no request is made and the list stays empty.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String userId = extras.getString("id");
            if(userId != null) {
                // The request runs asynchronously, so its callback sees the adapter and refresh
                // layout set up below even though this call comes first.
                loadProfile(userId);

                // Viewing one's own profile hides the report button.
                if(userId.equals(GlobalApp.getProfileId())){
                    findViewById(R.id.report_btn).setVisibility(View.INVISIBLE);
                }
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_profile_questions);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // Each hook wires a click handler to views inside the header or message rows, and they are
        // registered on the same adapter the RecyclerView uses.
        adapter.withEventHook(new Profile.FollowBtnClick());
        adapter.withEventHook(new Profile.FollowerDetails());
        adapter.withEventHook(new Profile.FollowingDetails());
        adapter.withEventHook(new Profile.SnapAdd());
        adapter.withEventHook(new Message.MenuBtnClick());
        adapter.withEventHook(new Message.ProfileImgClick());
        adapter.withOnClickListener(this);

        refreshLayout = findViewById(R.id.swipeRefreshLayoutProfile);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Paired with the register call in onResume, so events are delivered only while the
        // activity is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The event's read flag becomes the profile's blocked state and its pinned flag the frozen
     * state. A blocked profile hides the ask-question button, and item 0, the header, is rebound
     * to show the change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEventProfile(MessageHolder holder){
        if(holder != null){
            profile.setBlocked(holder.isRead());
            profile.setFrozen(holder.isPinned());
            if(!profile.getBlocked()){
                findViewById(R.id.ask_question).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.ask_question).setVisibility(View.GONE);
            }
            adapter.notifyAdapterItemChanged(0);
        }
    }

    @Override
    public void onRefresh() {
        if(profile != null){
            // Shows the spinner explicitly. It is turned off by onMessagesLoaded or by a failure
            // branch of onProfileLoaded.
            refreshLayout.setRefreshing(true);
            loadProfile(profile.getId());
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.ask_question:
                showProfileDialog();
                break;
            case R.id.back_btn:
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                        R.anim.scale));
                finish();
                break;
            case R.id.report_btn:
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                        R.anim.scale));
                MenuDialog menuDialog = new MenuDialog(this);
                menuDialog.setOwnerActivity(this);
                // Only the profile slot of the target is filled, so the menu acts on the shown
                // user.
                menuDialog.setTarget(null, null, profile, null);
                menuDialog.show();
                break;
        }
    }

    private void loadProfile(String id){
        if(GlobalApp.isNetworkConnected(this)) {
            // Ion's two-argument load takes the HTTP method and the URL, here a prefix with the
            // raw user id appended. The session token goes in a "token" header.
            Ion.with(this)
                    .load(GlobalApp.GET_USER_ENDPOINT[0], GlobalApp.GET_USER_ENDPOINT[1].concat(id))
                    .setHeader("token", GlobalApp.getToken())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(this::onProfileLoaded);
        } else {
            // onCreate calls this before the refresh layout is set; a pull has it spinning.
            if(refreshLayout != null){
                refreshLayout.setRefreshing(false);
            }
            GlobalApp.showToast(this, getString(R.string.no_network));
        }
    }

    private void loadMessages(String id){
        if(GlobalApp.isNetworkConnected(this)) {
            // The second element is used as a format string with the user id substituted, unlike
            // the profile endpoint's plain concatenation. The timeout below is in milliseconds.
            String ep  = String.format(GlobalApp.GET_USER_MESSAGES_ENDPOINT[1], id);
            Ion.with(this)
                    .load(GlobalApp.GET_USER_MESSAGES_ENDPOINT[0], ep)
                    .setHeader("token", GlobalApp.getToken())
                    .setTimeout(6000)
                    .asJsonArray()
                    .withResponse()
                    .setCallback(this::onMessagesLoaded);
        }
        else {
            GlobalApp.showToast(this, getString(R.string.no_network));
        }
    }

    private void showProfileDialog(){
        if(profileDialog == null) {
            profileDialog = new AskQuestionDialog(this);
        }
        // Sets the dialog's profile each time it opens, so a reloaded profile is picked up. A tap
        // while the dialog is already showing is ignored.
        if(!profileDialog.isShowing()) {
            profileDialog.setProfile(profile);
            profileDialog.show();
        }
    }

    /**
     * Only a 200 response with a body that converts to a Profile replaces the list. Every other
     * outcome just stops the spinner and keeps the old rows.
     */
    private void onProfileLoaded(Exception e, Response<JsonObject> result){
        if(e == null) {
            if(result.getHeaders().code() == 200 && result.getResult() != null) {
                GlobalApp.logDebug(TAG, result.toString());
                Profile prof = JsonConverter.toProfile(result.getResult());
                if (prof != null) {
                    // Clearing before adding keeps a refresh from duplicating rows, and the header
                    // is added first so it lands at position 0.
                    adapter.clear();
                    profile = prof;
                    adapter.add(profile.withTag("Header"));
                    // The spinner stays on through this second request and is stopped in its
                    // callback.
                    loadMessages(profile.getId());
                    if(!prof.getBlocked()){
                        findViewById(R.id.ask_question).setVisibility(View.VISIBLE);
                    }
                }
                else{
                    refreshLayout.setRefreshing(false);
                }
            }
            else{
                refreshLayout.setRefreshing(false);
            }
        }
        else{
            refreshLayout.setRefreshing(false);
        }
    }

    private void onMessagesLoaded(Exception e, Response<JsonArray> result){
        // Stopped first so it ends whether or not the message request succeeded.
        refreshLayout.setRefreshing(false);
        if(e == null && result.getHeaders().code() == 200
                && result.getResult() != null) {
            GlobalApp.logDebug(TAG, result.getResult().toString());
            List<Message> messages = JsonConverter.toMessageList(result.getResult());
            if(messages != null && !messages.isEmpty()){
                int size = messages.size();
                for(int i = 0; i < size; i++) {
                    // Each message is linked to the profile being shown before it is appended
                    // after the header.
                    messages.get(i).setCreatedFor(profile);
                    adapter.add(messages.get(i));
                }
            }
        }
    }

    @Override
    public boolean onClick(View view,IAdapter<IItem> iAdapter,
                           IItem item, int position) {
        // Only messages written by the signed-in user open MessageActivity, and other rows and the
        // header do nothing here. Returning false leaves the click unconsumed.
        if(item instanceof Message){
            Message message = (Message)item;
            if(message.getCreatedBy() != null){
                if(message.getCreatedBy().getId().equals(GlobalApp.getProfileId())) {
                    Intent intent = new Intent(view.getContext(), MessageActivity.class);
                    intent.putExtra("message", message);
                    view.getContext().startActivity(intent);
                }
            }
        }
        return false;
    }
}
