/*
 * A bottom-sheet action menu for one target, chosen through setTarget: a post, a message, a
 * profile or a notification. onCreate reads those fields to pick which rows are visible, so
 * setTarget has to be called before the dialog is first shown. Each row sends an Ion request
 * carrying the auth token header. Delete, block, unblock and freeze replies pass through failed()
 * and then tell other screens what happened by posting a holder object on the EventBus; the delete
 * events go out 500 ms late. Report and notification-toggle requests ignore their replies.
 */
package com.elvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.events.NotificationHolder;
import com.elvalio.events.PostHolder;
import com.elvalio.events.MessageHolder;
import com.elvalio.objects.Message;
import com.elvalio.objects.Notification;
import com.elvalio.objects.Post;
import com.elvalio.objects.Profile;

import org.greenrobot.eventbus.EventBus;

public class MenuDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Targets of the menu. Any of them may be null, and which ones are set decides the rows shown
     * and the requests sent.
     */
    private Post post;
    private Message message;
    private Profile profile;
    private Notification notification;

    public MenuDialog(Context context) {
        super(context);
        setupWindow();
    }

    private void deleteItem() {
        // Each endpoint entry holds the HTTP method at [0] and a URL pattern at [1]
        if (post != null) {
            // String.format puts the id into the URL pattern; for example, a pattern "posts/%s"
            // with id 42 becomes "posts/42".
            String path = String.format(GlobalApp.DELETE_POST[1], post.getId());
            Ion.with(getContext()).load(GlobalApp.DELETE_POST[0], path).
                    setHeader("token", GlobalApp.getToken()).asJsonObject().withResponse().setCallback((e, result) -> {
                // Only a 200 reply removes the post from the lists.
                if (failed(e, result)) return;
                GlobalApp.showToast(getContext(), getContext().getString(R.string.post_deleted));
                final PostHolder postHolder = new PostHolder();
                // The event carries the deleted post with visible set to true, for whichever
                // subscribers listen for PostHolder.
                postHolder.setVisible(true);
                postHolder.setPost(post);
                // The Handler is made inside the reply callback and posts the event 500 ms later
                // through that thread's looper.
                new Handler().postDelayed(
                        () -> EventBus.getDefault().post(postHolder), 500);
            });
            // In the post branch the dialog closes straight after the request is queued; the
            // callback still runs later and uses the dialog's context for the toast.
            dismiss();
        }
        if (message != null) {
            String path = String.format(GlobalApp.DELETE_MESSAGE[1], message.getId());
            Ion.with(getContext()).load(GlobalApp.DELETE_MESSAGE[0], path).
                    setHeader("token", GlobalApp.getToken()).asJsonObject().withResponse().setCallback((e, result) -> {
                // Unlike the post branch, the message and notification branches close the dialog
                // only when the reply arrives, whether it succeeded or not.
                dismiss();
                if (failed(e, result)) return;
                GlobalApp.showToast(getContext(), getContext().getString(R.string.message_deleted));
                MessageHolder messageHolder = new MessageHolder();
                // The deleted message travels in a MessageHolder with muted set to true.
                messageHolder.setMuted(true);
                messageHolder.setMessage(message);
                new Handler().postDelayed(
                        () -> EventBus.getDefault().post(messageHolder), 500);
            });
        }

        // The three delete branches are independent, so a dialog given several targets sends one
        // delete for each of them.
        if(this.notification != null) {
            String path = String.format(GlobalApp.DELETE_NOTIFICATION[1], this.notification.getId());
            Ion.with(getContext()).load(GlobalApp.DELETE_NOTIFICATION[0], path).
                    setHeader("token", GlobalApp.getToken()).asJsonObject().withResponse().setCallback((e, result) -> {
                dismiss();
                if (failed(e, result)) return;
                GlobalApp.showToast(getContext(), getContext().getString(R.string.notif_deleted));
                NotificationHolder notificationHolder = new NotificationHolder();
                // this.notification is the dialog's field, read when the reply arrives rather than
                // when the request was sent.
                notificationHolder.setNotification(this.notification);
                new Handler().postDelayed(
                        () -> EventBus.getDefault().post(notificationHolder), 500);
            });
        }
    }

    /**
     * The toast and event wait for the server's 200 and reflect the state before the toggle; a
     * failure is told instead.
     */
    private void toggleFreeze() {
        if (profile != null) {
            String path = String.format(GlobalApp.FREEZE_PROFILE[1], profile.getId());
            Ion.with(getContext()).load(GlobalApp.FREEZE_PROFILE[0], path).
                    setHeader("token", GlobalApp.getToken()).asJsonObject().withResponse().setCallback((e, result) -> {
                if (failed(e, result)) return;
                // Let's update GUI
                MessageHolder messageHolder = new MessageHolder();
                // The profile object is not updated here, so isFrozen still holds the old state.
                // If it was false, the toast says frozen and pinned becomes true.
                if (!profile.isFrozen()) {
                    GlobalApp.showToast(getContext(), getContext().getString(R.string.user_frozen));
                    messageHolder.setPinned(true);
                } else {
                    GlobalApp.showToast(getContext(), getContext().getString(R.string.user_not_frozen));
                    messageHolder.setPinned(false);
                }
                EventBus.getDefault().post(messageHolder);
            });
            // The same endpoint serves both the freeze and unfreeze rows, so the client does not
            // send which way to go.
            dismiss();
        }
    }

    private void toggleNotifications() {
        if (post != null) {
            String path = String.format(GlobalApp.TOGGLE_POST_NOTIFICATIONS[1], post.getId());
            Ion.with(getContext()).load(GlobalApp.TOGGLE_POST_NOTIFICATIONS[0], path).
                    setHeader("token", GlobalApp.getToken()).asJsonObject().withResponse().setCallback(null);

            // Flips the local flag and swaps the two rows. For example, true becomes false, which
            // shows the "On" row and hides the "Off" row.
            if (post.isNotifEnabled()) {
                post.setNotifEnabled(false);
                findViewById(R.id.tableRowNotificationsOn).setVisibility(View.VISIBLE);
                findViewById(R.id.tableRowNotificationsOff).setVisibility(View.GONE);
            } else {
                post.setNotifEnabled(true);
                findViewById(R.id.tableRowNotificationsOn).setVisibility(View.GONE);
                findViewById(R.id.tableRowNotificationsOff).setVisibility(View.VISIBLE);
            }

            dismiss();
        }
    }

    /**
     * Posts a MessageHolder with read=false as the "unblocked" signal once the server answers 200.
     * blockUser uses read=true for the opposite.
     */
    private void unblockUser() {
        if (profile != null) {
            String path = String.format(GlobalApp.UNBLOCK_PROFILE[1], profile.getId());
            // Built the same way as the other profile requests: the method comes from [0], and the
            // id is formatted into the pattern at [1].
            Ion.with(getContext()).load(GlobalApp.UNBLOCK_PROFILE[0], path).
                    setHeader("token", GlobalApp.getToken()).asJsonObject().withResponse().setCallback((e, result) -> {
                if (failed(e, result)) return;
                // Let's update GUI
                GlobalApp.showToast(getContext(), getContext().getString(R.string.user_unblocked));
                MessageHolder messageHolder = new MessageHolder();
                messageHolder.setRead(false);
                EventBus.getDefault().post(messageHolder);
            });

            dismiss();
        }
    }

    /**
     * Tells the user of a failed request, an error or any reply but 200; true when it failed.
     */
    private boolean failed(Exception e, Response<JsonObject> result) {
        // The exception is checked first, so the response is read only when the request itself
        // worked. Any code but 200, such as 201 or 204, counts as a failure.
        if (e == null && result.getHeaders().code() == 200) return false;
        GlobalApp.showToast(getContext(), getContext().getString(R.string.unknown_error));
        return true;
    }

    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_menu);
        // Bottom gravity with full width and content height makes the dialog sit as a sheet along
        // the bottom edge.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(layoutParams);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        if (getWindow() != null) {
            // The menu has no text field, so the keyboard is kept hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount = 0.9f;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Replaces all four targets on every call; pass null for the ones that do not apply.
     */
    public void setTarget(Post post, Message message, Profile profile, Notification notification) {
        this.post = post;
        this.message = message;
        this.profile = profile;
        this.notification = notification;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tableRowSignal:
                // The report row does not send anything; it only opens or closes the list of
                // report kinds.
                if (findViewById(R.id.tableRowKindReports).getVisibility() == View.GONE) {
                    findViewById(R.id.tableRowKindReports).setVisibility(View.VISIBLE);
                } else findViewById(R.id.tableRowKindReports).setVisibility(View.GONE);
                break;
            // Freeze and unfreeze share a handler, just as the two notification rows below do.
            case R.id.tableRowFreeze:
            case R.id.tableRowUnFreeze:
                toggleFreeze();
                break;
            case R.id.tableRowBlock:
                blockUser();
                break;

            case R.id.tableRowUnBlock:
                unblockUser();
                break;

            case R.id.tableRowNotificationsOff:
            case R.id.tableRowNotificationsOn:
                toggleNotifications();
                break;
            case R.id.tableRowDelete:
                deleteItem();
                break;

            // Each report row maps to the kind string the server expects; the nudity row, for
            // instance, sends "PORNO".
            case R.id.report_insults:
                reportPost("INSULTS");
                break;
            case R.id.report_fake:
                reportPost("FAKE");
                break;
            case R.id.report_nudity:
                reportPost("PORNO");
                break;
            case R.id.report_others:
                reportPost("OTHERS");
                break;

            // Last case, so no break is needed.
            case R.id.tableRowCancel:
                dismiss();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every row is routed to onClick on this dialog, which switches on the view id.
        findViewById(R.id.tableRowCancel).setOnClickListener(this);
        findViewById(R.id.tableRowSignal).setOnClickListener(this);
        findViewById(R.id.tableRowDelete).setOnClickListener(this);
        findViewById(R.id.tableRowBlock).setOnClickListener(this);
        findViewById(R.id.tableRowUnBlock).setOnClickListener(this);
        findViewById(R.id.tableRowNotificationsOn).setOnClickListener(this);
        findViewById(R.id.tableRowNotificationsOff).setOnClickListener(this);
        findViewById(R.id.tableRowFreeze).setOnClickListener(this);
        findViewById(R.id.tableRowUnFreeze).setOnClickListener(this);
        // The report kinds start hidden until the report row is tapped.
        findViewById(R.id.tableRowKindReports).setVisibility(View.GONE);
        LinearLayout linearReports = findViewById(R.id.tableRowKindReports).findViewById(R.id.linear_reports);
        linearReports.findViewById(R.id.report_fake).setOnClickListener(this);
        linearReports.findViewById(R.id.report_insults).setOnClickListener(this);
        linearReports.findViewById(R.id.report_nudity).setOnClickListener(this);
        linearReports.findViewById(R.id.report_others).setOnClickListener(this);

        if (post != null) {
            // Delete is offered only to the post's creator or to an admin. Later blocks can still
            // hide it again.
            if (post.getCreatedBy().getId().equals(GlobalApp.getProfileId()) || GlobalApp.isAdmin())
                findViewById(R.id.tableRowDelete).setVisibility(View.VISIBLE);
            else findViewById(R.id.tableRowDelete).setVisibility(View.GONE);

            // The visible row is the action on offer: with notifications enabled, the "Off" row
            // shows.
            if (post.isNotifEnabled()) {
                findViewById(R.id.tableRowNotificationsOn).setVisibility(View.GONE);
                findViewById(R.id.tableRowNotificationsOff).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.tableRowNotificationsOn).setVisibility(View.VISIBLE);
                findViewById(R.id.tableRowNotificationsOff).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.tableRowNotificationsOn).setVisibility(View.GONE);
            findViewById(R.id.tableRowNotificationsOff).setVisibility(View.GONE);
        }

        if (profile != null) {
            // A profile target always hides delete, overriding whatever the post block decided
            // above.
            findViewById(R.id.tableRowDelete).setVisibility(View.GONE);

            if (!profile.getBlocked()) {
                findViewById(R.id.tableRowUnBlock).setVisibility(View.GONE);
                findViewById(R.id.tableRowBlock).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.tableRowBlock).setVisibility(View.GONE);
                findViewById(R.id.tableRowUnBlock).setVisibility(View.VISIBLE);
            }

            // Only admins see freeze or unfreeze, and which one depends on the profile's current
            // state.
            if(GlobalApp.isAdmin()) {
                if (!profile.isFrozen()) {
                    findViewById(R.id.tableRowFreeze).setVisibility(View.VISIBLE);
                    findViewById(R.id.tableRowUnFreeze).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.tableRowFreeze).setVisibility(View.GONE);
                    findViewById(R.id.tableRowUnFreeze).setVisibility(View.VISIBLE);
                }
            } else{
                findViewById(R.id.tableRowFreeze).setVisibility(View.GONE);
                findViewById(R.id.tableRowUnFreeze).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.tableRowBlock).setVisibility(View.GONE);
            findViewById(R.id.tableRowUnBlock).setVisibility(View.GONE);
            findViewById(R.id.tableRowFreeze).setVisibility(View.GONE);
            findViewById(R.id.tableRowUnFreeze).setVisibility(View.GONE);
        }

        if (message != null) {
            // Delete is hidden only when the message names a recipient other than the current
            // profile. With no recipient, the earlier setting stays.
            if (message.getCreatedFor() != null) {
                if (!message.getCreatedFor().getId().equals(GlobalApp.getProfileId()))
                    findViewById(R.id.tableRowDelete).setVisibility(View.GONE);
            }
        }

        // Notifications cannot be reported, so both the report row and its list are hidden.
        if(notification != null) {
            findViewById(R.id.tableRowSignal).setVisibility(View.GONE);
            findViewById(R.id.tableRowKindReports).setVisibility(View.GONE);
        }
    }

    /**
     * Like unblockUser, the GUI event is sent once the server answers 200.
     */
    private void blockUser() {
        if (profile != null) {
            String path = String.format(GlobalApp.BLOCK_PROFILE[1], profile.getId());
            Ion.with(getContext()).load(GlobalApp.BLOCK_PROFILE[0], path).
                    setHeader("token", GlobalApp.getToken()).asJsonObject().withResponse().setCallback((e, result) -> {
                if (failed(e, result)) return;
                // Let's update GUI
                GlobalApp.showToast(getContext(), getContext().getString(R.string.user_blocked));
                MessageHolder messageHolder = new MessageHolder();
                messageHolder.setRead(true);
                EventBus.getDefault().post(messageHolder);
            });

            dismiss();
        }
    }

    private void reportPost(String kind) {
        JsonObject body = new JsonObject();
        body.addProperty("kind", kind);
        // A report is sent only when exactly one of post, message and profile is set; the
        // notification field is not looked at. If, say, both a post and a profile are set, nothing
        // is sent, no toast appears and the dialog stays open.
        if (post != null && message == null && profile == null) {
            String path = String.format(GlobalApp.REPORT_POST[1], post.getId());
            Ion.with(getContext()).load(GlobalApp.REPORT_POST[0], path).
                    setHeader("token", GlobalApp.getToken()).setJsonObjectBody(body).asJsonObject().withResponse().setCallback(null);
            GlobalApp.showToast(getContext(), getContext().getString(R.string.thanks_for_report));
            dismiss();
        }
        if (message != null && post == null && profile == null) {
            String path = String.format(GlobalApp.REPORT_MESSAGE[1], message.getId());
            Ion.with(getContext()).load(GlobalApp.REPORT_MESSAGE[0], path).
                    setHeader("token", GlobalApp.getToken()).setJsonObjectBody(body).asJsonObject().withResponse().setCallback(null);
            GlobalApp.showToast(getContext(), getContext().getString(R.string.thanks_for_report));
            dismiss();
        }
        if (profile != null && message == null && post == null) {
            String path = String.format(GlobalApp.REPORT_PROFILE[1], profile.getId());
            Ion.with(getContext()).load(GlobalApp.REPORT_PROFILE[0], path).
                    setHeader("token", GlobalApp.getToken()).setJsonObjectBody(body).asJsonObject().withResponse().setCallback(null);
            GlobalApp.showToast(getContext(), getContext().getString(R.string.thanks_for_report));
            dismiss();
        }
    }
}
