/*
 * Shows the signed-in user's profile as a header row followed by that user's messages in one list,
 * with swipe-to-refresh, search and settings buttons. Loading runs as two chained requests:
 * loadProfile fetches the profile, and onProfileLoaded resets the list to the header and then
 * calls loadMessages, whose callback appends the messages after that header. The profile field is
 * shared state: it is cleared when a reload starts and set again on success, and both openSettings
 * and the added messages rely on it. EventBus registration follows onResume and onPause, and
 * MessageHolder events either reload the messages or remove one of them.
 */
package com.elvalio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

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
import com.elvalio.common.BaseActivity;
import com.elvalio.common.BaseFragment;
import com.elvalio.events.MessageHolder;
import com.elvalio.main.activities.MessageActivity;
import com.elvalio.main.activities.SearchActivity;
import com.elvalio.objects.Message;
import com.elvalio.objects.Profile;
import com.elvalio.settings.activities.SettingsActivity;
import com.elvalio.utils.JsonConverter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnClickListener<IItem> {

    /**
     * Last profile loaded successfully. It is null while a reload is in flight or after one fails,
     * and then the settings button does nothing.
     */
    private Profile profile;
    private ProgressBar progressBar;
    /**
     * One list for the whole screen: the profile header at position 0 and messages after it. It is
     * created once per fragment instance and attached to the RecyclerView in onViewCreated.
     */
    private FastItemAdapter<IItem> adapter = new FastItemAdapter<>();
    private SwipeRefreshLayout refreshLayout;


    private void onMessagesLoaded(Exception e, Response<JsonArray> result) {

        // An exception, a non-200 status or an empty body leaves the current list as it is.
        if (e == null && result.getHeaders().code() == 200 && result.getResult() != null) {

            List<Message> messages = JsonConverter.toMessageList(result.getResult());
            // Keeps position 0, the profile header, and drops the rest, so fresh messages replace
            // the old ones instead of piling up.
            adapter.removeItemRange(1, adapter.getItemCount());
            if (messages != null && !messages.isEmpty()) {
                for (int i = 0; i < messages.size(); i++) {
                    // Each message is tied to the profile currently held by this fragment and then
                    // added in the order the server returned it.
                    messages.get(i).setCreatedFor(profile);
                    adapter.add(messages.get(i));
                }
            }
        }
    }

    private void loadProfile() {
        // Stops the swipe spinner at once; from here progressBar shows the load instead. With no
        // network nothing else happens and the old list stays.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        if (GlobalApp.isNetworkConnected(context)) {
            // Clearing the profile first keeps openSettings from opening with stale data until the
            // new reply arrives.
            profile = null;
            progressBar.setVisibility(View.VISIBLE);
            // Ion's load(method, url) takes the two entries of the endpoint array. The request
            // times out after 6000 ms and hands any outcome to onProfileLoaded.
            Ion.with(context).load(GlobalApp.GET_ME_ENDPOINT[0], GlobalApp.GET_ME_ENDPOINT[1]).setHeader("token", GlobalApp.getToken()).setTimeout(6000).asJsonObject().withResponse().setCallback((e, result) -> onProfileLoaded(e, result));
        }
    }

    private void loadMessages() {

        if (GlobalApp.isNetworkConnected(context)) {

            // The URL entry is a format string whose placeholder is filled with the stored profile
            // id.
            String endPointString = String.format(GlobalApp.GET_USER_MESSAGES_ENDPOINT[1], GlobalApp.getProfileId());
            Ion.with(context).load(GlobalApp.GET_USER_MESSAGES_ENDPOINT[0], endPointString)
                    .setHeader("token", GlobalApp.getToken()).asJsonArray().withResponse().setCallback((e, result) -> onMessagesLoaded(e, result));
        } else {
            GlobalApp.showToast(context, getString(R.string.no_network));
        }
    }

    private void openSearch() {
        Intent intent = new Intent(context, SearchActivity.class);
        startActivity(intent);
    }

    private void openSettings() {

        // Settings opens only once a profile has loaded, and it receives that profile as the
        // "profile" extra.
        if (profile != null) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.putExtra("profile", profile);
            startActivity(intent);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so events are handled only while the fragment
        // is resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // A true flag in shared preferences triggers one reload, and the flag is reset right after
        // so the next resume does not reload again.
        if (GlobalApp.getPreferences().getBoolean("need_refresh_profile_shared", false)) {
            loadProfile();
            GlobalApp.getPreferences().edit().putBoolean("need_refresh_profile_shared", false).apply();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fragment_main_profile, container, false);
    }

    @Override
    public void onClick(View view) {

        // Every tap plays the scale animation, including taps on ids the switch below does not
        // handle.
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.scale));

        switch (view.getId()) {
            case R.id.search_btn:
                openSearch();
                break;
            case R.id.settings_btn:
                openSettings();
                break;
        }
    }

    /**
     * Sticky subscription: the last posted MessageHolder is delivered again on each registration
     * in onResume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onReceiveEventProfile(MessageHolder holder) {

        // Only muted holders act. Without a message the whole message list is reloaded; with one,
        // only that message is removed. Anything else is ignored.
        if (holder != null) {
            if (holder.isMuted() && holder.getMessage() == null) {
                loadMessages();
            } else if (holder.isMuted() && holder.getMessage() != null) {
                removeMessage(holder.getMessage());
            }
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is shown here, but loadProfile turns it off again straight away.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        loadProfile();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // progressBar must be bound before the loadProfile call at the end of this method, since
        // that call sets its visibility.
        progressBar = rootView.findViewById(R.id.progressBarProfile);
        rootView.findViewById(R.id.ask_question).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.report_btn).setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.settings_btn).setOnClickListener(this);
        rootView.findViewById(R.id.search_btn).setOnClickListener(this);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_profile_questions);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Event hooks route clicks on parts of the header and message rows to handlers in Profile
        // and Message; whole-row clicks reach onClick below.
        adapter.withEventHook(new Profile.FollowerDetails());
        adapter.withEventHook(new Profile.FollowingDetails());
        adapter.withEventHook(new Message.MenuBtnClick());
        adapter.withEventHook(new Message.ProfileImgClick());
        adapter.withEventHook(new Profile.SnapClick());
        adapter.withOnClickListener(this);

        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayoutProfile);
        refreshLayout.setOnRefreshListener(this);

        // Starts the first load; the swipe listener covers later manual reloads.
        loadProfile();
    }

    @Override
    public boolean onClick(View view, IAdapter<IItem> adapter, IItem item, int position) {

        // Only message rows open MessageActivity, with the message as the "message" extra; the
        // header row is ignored. Returning false leaves the click unconsumed.
        if (item instanceof Message) {
            Intent intent = new Intent(view.getContext(), MessageActivity.class);
            intent.putExtra("message", ((Message) item));
            view.getContext().startActivity(intent);
        }
        return false;
    }

    private void onProfileLoaded(Exception e, Response<JsonObject> result) {

        // The progress bar is hidden before any check, so it also disappears on failure.
        progressBar.setVisibility(View.INVISIBLE);

        if (e == null && result.getHeaders().code() == 200 && result.getResult() != null) {

            // A successful reply clears the refresh flag so onResume does not fetch again.
            GlobalApp.getPreferences().edit().putBoolean("need_refresh_profile_shared", false).apply();
            Profile profile = JsonConverter.toProfile(result.getResult());

            if (profile != null) {
                // The profile is stored through GlobalApp, and then the list is reset to hold only
                // the new header.
                GlobalApp.saveProfile(profile);
                adapter.clear();
                adapter.add(profile.withTag("Header"));
                this.profile = profile;
                // Messages are fetched only after the header is in place, because onMessagesLoaded
                // keeps position 0 and appends after it. Right after, context is cast to
                // BaseActivity, so the fragment must be hosted in one.
                loadMessages();

                ((BaseActivity) context).restoreSubscriptionState();
            }
        }
    }

    private void removeMessage(Message message) {

        if (adapter.getItemCount() > 0) {
            // Linear search by id over message rows. Only the first match is removed and the loop
            // stops there, so an id that is not in the list changes nothing.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getAdapterItem(i) instanceof Message && message.getId().equals(((Message) adapter.getAdapterItem(i)).getId())) {
                    adapter.remove(i);
                    return;
                }
            }
        }
    }
}
