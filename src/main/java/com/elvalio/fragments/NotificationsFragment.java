/*
 * Shows three notification sections (new followers, new messages, and a general list) and passes
 * an unread count to MainActivity. refreshAll sends four independent Ion requests. Each list
 * request clears its loaded flag; its callback sets the flag back, refills its adapter and shows
 * or hides its section. The callback then runs the shared loading and empty-state checks, which
 * act only once all three flags are set. Requests start in onCreate, before the views are bound.
 * EventBus events, received only between onResume and onPause, either drop one message
 * notification or refresh everything. When every section is hidden, an empty layout with a
 * copyable profile link appears.
 */
package com.elvalio.fragments;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.common.BaseFragment;
import com.elvalio.events.NotificationHolder;
import com.elvalio.main.activities.MainActivity;
import com.elvalio.objects.Notification;
import com.elvalio.utils.JsonConverter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private RecyclerView newFollowersList;
    private RecyclerView newMsgsList;
    private RecyclerView todayList;
    private SwipeRefreshLayout swipeRefresh;
    private TextView newMsgsText, newFollowersText, todayText;
    private RelativeLayout noNotifsLayout;
    private ProgressBar progressBar;
    /**
     * Prefixes the labels of the debug log lines written by the list callbacks.
     */
    private static final String TAG = "NotificationsFragment";

    /**
     * The three adapters exist as soon as the fragment does, so onCreate can attach hooks and
     * start requests before onViewCreated hands them to their RecyclerViews.
     */
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<Notification> followersAdapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<Notification> messagesAdapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<Notification> todayAdapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
    /**
     * Each flag is cleared when its request is sent and set when its callback runs, so it starts
     * set and stays set while no request is out (as with no network); the loading indicator and
     * empty state wait for all three.
     */
    private boolean followersLoaded = true;
    private boolean messagesLoaded = true;
    private boolean todayLoaded = true;

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_notifications, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests go out here, before the views exist; the flags they clear keep the
        // hideLoadingIfDone call in onViewCreated from hiding the indicator while answers are
        // pending.
        refreshAll();
        // NotifLClick is attached to both the messages and the general adapter, while the
        // followers adapter gets only FollowerClick.
        messagesAdapter.withEventHook(new Notification.ReplyBtnClick());
        messagesAdapter.withEventHook(new Notification.UsernameClick());
        followersAdapter.withEventHook(new Notification.FollowerClick());
        todayAdapter.withEventHook(new Notification.TodayClick());
        todayAdapter.withEventHook(new Notification.NotifLClick());
        messagesAdapter.withEventHook(new Notification.NotifLClick());
    }

    @Override
    public void onClick(View v) {
        // Every handled view gets the scale animation, including the copyable link.
        v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.scale));

        switch (v.getId()) {
            case R.id.share_your_profile:
                ((MainActivity) context).shareToSnapchat();
                break;
            // Copies the link view's current text, set in showNoNotifications, under the label
            // "Profile Link" and shows a toast; if the clipboard service is null nothing is
            // copied.
            case R.id.txt_link_share:
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Profile Link", ((TextView) v).getText());
                    clipboard.setPrimaryClip(clip);
                    GlobalApp.showToast(context, getString(R.string.link_copied));
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveNotification(NotificationHolder event){
        // A notification in the event removes that item from the messages list only; an event
        // without one reloads every list, and a null event is ignored.
        if (event != null)
            if (event.getNotification() != null)
                removeNotification(event.getNotification());
            else
                refreshAll();
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        progressBar.setVisibility(View.VISIBLE);
        refreshAll();
        // Called right after refreshAll, so with no network (no flag cleared) both indicators stop
        // at once; otherwise the last of the three callbacks stops them.
        hideLoadingIfDone();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newFollowersList = view.findViewById(R.id.recycler_new_followers);
        newMsgsList = view.findViewById(R.id.recycler_new_msgs);
        todayList = view.findViewById(R.id.recycler_today);
        // The followers and messages lists scroll sideways; nested scrolling is switched off for
        // the general list so it does not act as a nested scroller of its own.
        newFollowersList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        newMsgsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        ViewCompat.setNestedScrollingEnabled(todayList, false);

        newFollowersList.setAdapter(followersAdapter);
        newMsgsList.setAdapter(messagesAdapter);
        todayList.setAdapter(todayAdapter);
        newMsgsText = view.findViewById(R.id.text_new_msgs);
        newFollowersText = view.findViewById(R.id.text_new_followers);
        todayText = view.findViewById(R.id.text_today);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayoutNotifications);
        swipeRefresh.setOnRefreshListener(this);
        progressBar = view.findViewById(R.id.progressBarNotif);
        progressBar.setVisibility(View.VISIBLE);
        // With no network onCreate sent no request, so no callback will hide the indicator.
        hideLoadingIfDone();
        // The callbacks' show and hide helpers read this layout, so they rely on it being bound
        // here.
        noNotifsLayout = view.findViewById(R.id.rel_no_notifs);
        View shareProfile = view.findViewById(R.id.share_your_profile);
        shareProfile.setOnClickListener(this);
    }

    /**
     * The flag is set and the loading check run before parsing, so the indicator stops even on
     * failure. On a 200 the adapter is refilled with items tagged "followers", and those whose
     * getIsView() is false are counted as new. For example, 5 items with 2 unviewed give the title
     * with "(2)". An empty list hides the section. An exception or another code leaves the adapter
     * and section as they were.
     */
    private void onFollowersLoaded(Exception e, Response<JsonArray> result) {
        this.followersLoaded = true;
        hideLoadingIfDone();
        if (e == null && result.getHeaders().code() == 200 && result.getResult() != null) {
            GlobalApp.logDebug(TAG + " onGetNotificationsFollowers", result.getResult().toString());
            List<Notification> followersList = JsonConverter.toNotificationList(result.getResult());
            followersAdapter.clear();
            if (followersList != null && !followersList.isEmpty()) {
                int newFollowers = 0;
                for (int i = 0; i < followersList.size(); i++) {
                    followersAdapter.add(followersList.get(i).withTag("followers"));
                    if (!followersList.get(i).getIsView()) {
                        newFollowers += 1;
                    }
                }
                showNewFollowers(newFollowers);
            } else {
                hideFollowers();
            }
        }
        // Runs after every outcome, success or not, because this callback may be the last of the
        // three to answer.
        showNoNotifications();
    }

    @SuppressLint("DefaultLocale")
    private void showNewFollowers(int nr) {
        // A count of 0 shows the bare title; 3 shows the title followed by " (3)". Revealing the
        // section also hides the empty layout.
        if (nr != 0)
            newFollowersText.setText(String.format("%s (%d)", context.getString(R.string.new_followers), nr));
        else
            newFollowersText.setText(String.format("%s", context.getString(R.string.new_followers)));
        newFollowersText.setVisibility(View.VISIBLE);
        newFollowersList.setVisibility(View.VISIBLE);
        noNotifsLayout.setVisibility(View.GONE);
    }

    @SuppressLint("DefaultLocale")
    private void showNewMessages(int nr) {
        // Same title rule as showNewFollowers, applied to the messages section.
        if (nr != 0)
            newMsgsText.setText(String.format("%s (%d)", context.getString(R.string.new_messages), nr));
        else
            newMsgsText.setText(String.format("%s", context.getString(R.string.new_messages)));
        newMsgsText.setVisibility(View.VISIBLE);
        newMsgsList.setVisibility(View.VISIBLE);
        noNotifsLayout.setVisibility(View.GONE);
    }

    /**
     * Reveals the general section and hides the empty layout; the title text is left as it is.
     */
    private void showToday(int nr) {
        todayText.setVisibility(View.VISIBLE);
        todayList.setVisibility(View.VISIBLE);
        noNotifsLayout.setVisibility(View.GONE);
    }

    // only stop the loading indicators once all three lists have answered
    private void hideLoadingIfDone() {
        if (followersLoaded && messagesLoaded && todayLoaded) {
            progressBar.setVisibility(View.INVISIBLE);
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Sections are hidden with GONE because showNoNotifications tests the titles for GONE; an
     * INVISIBLE title would keep the empty state from appearing.
     */
    private void hideFollowers() {
        newFollowersText.setVisibility(View.GONE);
        newFollowersList.setVisibility(View.GONE);
    }

    private void hideMessages() {
        newMsgsText.setVisibility(View.GONE);
        newMsgsList.setVisibility(View.GONE);
    }

    private void hideToday() {
        todayText.setVisibility(View.GONE);
        todayList.setVisibility(View.GONE);
    }

    /**
     * Scans only the messages adapter, matching ids with equals, and removes the first match. If
     * that list is then empty, or already was, the section is hidden.
     */
    private void removeNotification(@NonNull Notification notification) {
        if (messagesAdapter.getItemCount() > 0)
            for (int i = 0; i < messagesAdapter.getItemCount(); i++) {

                if (notification.getId().equals(messagesAdapter.getAdapterItem(i).getId())) {
                    messagesAdapter.remove(i);
                    break;
                }

            }
        if (messagesAdapter.getItemCount() <= 0)
            hideMessages();

    }

    /**
     * Requires all three requests to have answered and all three titles to be GONE. It then shows
     * the empty layout and fills the link with the stored "name" preference (an empty string when
     * absent). The link is made clickable so onClick can copy it. Any later show* call hides the
     * layout again.
     */
    private void showNoNotifications() {
        if (todayLoaded && followersLoaded && messagesLoaded &&
                newMsgsText.getVisibility() == View.GONE &&
                newFollowersText.getVisibility() == View.GONE &&
                todayText.getVisibility() == View.GONE) {
            noNotifsLayout.setVisibility(View.VISIBLE);
            TextView shareLink = noNotifsLayout.findViewById(R.id.txt_link_share);
            shareLink.setText("https://profiles.example/" + GlobalApp.getPreferences().getString("name", ""));
            shareLink.setOnClickListener(this);
        }
    }

    /**
     * No loaded flag is involved, so the loading indicator never waits for this request; with no
     * network nothing is sent.
     */
    private void fetchUnreadCount() {
        if (GlobalApp.isNetworkConnected(context))
            Ion.with(context)
                    .load(GlobalApp.GET_NOTIFICATION_COUNT_ENDPOINT[0], GlobalApp.GET_NOTIFICATION_COUNT_ENDPOINT[1])
                    .setHeader("token", GlobalApp.getToken())
                    .setTimeout(5000)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(this::onUnreadCountLoaded);
    }

    private void fetchFollowerNotifications() {
        if (GlobalApp.isNetworkConnected(context)) {
            // The flag is cleared only when a request is really sent, so with no network it stays
            // set and the loading check is not blocked.
            followersLoaded = false;
            Ion.with(context)
                    .load(GlobalApp.GET_FOLLOWER_NOTIFICATIONS_ENDPOINT[0], GlobalApp.GET_FOLLOWER_NOTIFICATIONS_ENDPOINT[1])
                    .setHeader("token", GlobalApp.getToken())
                    .setTimeout(5000)
                    .asJsonArray()
                    .withResponse()
                    .setCallback(this::onFollowersLoaded);
        }
    }

    private void fetchGlobalNotifications() {
        if (GlobalApp.isNetworkConnected(context)) {
            todayLoaded = false;
            Ion.with(context)
                    .load(GlobalApp.GET_NOTIFICATIONS_ENDPOINT[0], GlobalApp.GET_NOTIFICATIONS_ENDPOINT[1])
                    .setHeader("token", GlobalApp.getToken())
                    .setTimeout(5000)
                    .asJsonArray()
                    .withResponse()
                    .setCallback(this::onGlobalLoaded);
        }
    }

    private void fetchMessageNotifications() {
        if (GlobalApp.isNetworkConnected(context)) {
            messagesLoaded = false;
            Ion.with(context)
                    .load(GlobalApp.GET_MESSAGE_NOTIFICATIONS_ENDPOINT[0], GlobalApp.GET_MESSAGE_NOTIFICATIONS_ENDPOINT[1])
                    .setHeader("token", GlobalApp.getToken())
                    .setTimeout(5000)
                    .asJsonArray()
                    .withResponse()
                    .setCallback(this::onMessagesLoaded);
        }
    }

    /**
     * The four answers can arrive in any order, which is why each list callback checks all three
     * flags instead of relying on the order they were sent in.
     */
    private void refreshAll() {
        fetchUnreadCount();
        fetchMessageNotifications();
        fetchFollowerNotifications();
        fetchGlobalNotifications();
    }

    /**
     * Follows the same steps as onFollowersLoaded: items are tagged "messages", and unviewed ones
     * are counted for the title.
     */
    private void onMessagesLoaded(Exception e, Response<JsonArray> result) {
        this.messagesLoaded = true;
        hideLoadingIfDone();
        if (e == null && result.getHeaders().code() == 200 && result.getResult() != null) {
            GlobalApp.logDebug(TAG + " onGetNotificationsMessages", result.getResult().toString());
            List<Notification> messagesList = JsonConverter.toNotificationList(result.getResult());
            messagesAdapter.clear();
            if (messagesList != null && !messagesList.isEmpty()) {
                int newMsgs = 0;
                for (int i = 0; i < messagesList.size(); i++) {
                    messagesAdapter.add(messagesList.get(i).withTag("messages"));
                    if (!messagesList.get(i).getIsView()) {
                        newMsgs += 1;
                    }
                }
                showNewMessages(newMsgs);
            } else {
                hideMessages();
            }
        }

        showNoNotifications();
    }

    /**
     * Items are tagged "others", and the loop counts viewed items (getIsView() true), whose total
     * goes to showToday.
     */
    private void onGlobalLoaded(Exception e, Response<JsonArray> result) {
        this.todayLoaded = true;
        hideLoadingIfDone();
        if (e == null && result.getHeaders().code() == 200 && result.getResult() != null) {
            GlobalApp.logDebug(TAG + " onGetNotificationsGlobal", result.getResult().toString());
            List<Notification> todayNotifications = JsonConverter.toNotificationList(result.getResult());
            todayAdapter.clear();
            if (todayNotifications != null && !todayNotifications.isEmpty()) {
                int viewed = 0;
                for (int i = 0; i < todayNotifications.size(); i++) {
                    todayAdapter.add(todayNotifications.get(i).withTag("others"));
                    if (todayNotifications.get(i).getIsView()) {
                        viewed += 1;
                    }
                }
                showToday(viewed);
            } else {
                hideToday();
            }
        }
        showNoNotifications();

    }

    /**
     * On a 200 the "count" field is read as an int and passed to the activity, so the context must
     * be a MainActivity; any failure leaves the shown count unchanged.
     */
    private void onUnreadCountLoaded(Exception e, Response<JsonObject> result) {
        if (e == null && result.getHeaders().code() == 200 && result.getResult() != null) {
            ((MainActivity) context).setNotificationCount(result.getResult().get("count").getAsInt());
        }
    }
}
