/*
 * Dialog with five switches, one per notification type, read from and written back to the owning
 * SettingsActivity. onCreate binds the switches and checks each one whose type name appears in the
 * profile's enabled list. Validate collects the checked types into a JSON array of strings and
 * passes it to SettingsActivity.setNotifications before closing.
 */
package com.elvalio.settings.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.elvalio.R;
import com.elvalio.objects.Profile;
import com.elvalio.settings.activities.SettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NotificationsDialog extends Dialog implements View.OnClickListener, FutureCallback<Response<JsonObject>> {

    private final static String TAG = NotificationsDialog.class.getSimpleName();

    /**
     * Each switch maps to one type name, used both when reading the profile and when building the
     * array: messages MESSAGE, comments COMMENT, followers FOLLOW, mentions MENTIONS, reactions
     * POST_REACTIONS.
     */
    private Switch messagesSwitch;
    private Switch commentsSwitch;
    private Switch followersSwitch;
    private Switch mentionsSwitch;
    private Switch reactionsSwitch;


    public NotificationsDialog(Context context) {
        super(context);

        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_settings_notifications);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0.9f;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnValidateNotifications:
                List<String> notificationEnables = new ArrayList<>();
                // Names are added in a fixed order: messages, followers, comments, mentions,
                // reactions. For example, with only followers and reactions on, the list is FOLLOW
                // then POST_REACTIONS.
                if (messagesSwitch.isChecked()) {
                    notificationEnables.add("MESSAGE");
                }
                if (followersSwitch.isChecked()) {
                    notificationEnables.add("FOLLOW");
                }
                if (commentsSwitch.isChecked()) {
                    notificationEnables.add("COMMENT");
                }
                if (mentionsSwitch.isChecked()) {
                    notificationEnables.add("MENTIONS");
                }
                if (reactionsSwitch.isChecked()) {
                    notificationEnables.add("POST_REACTIONS");
                }
                // With every switch off an empty array is sent, which turns all of them off.
                JsonArray notificationArray = new JsonArray();
                // Unlike the other settings dialogs, this one requires an owner activity: after
                // the loop, Objects.requireNonNull throws a NullPointerException if none is set,
                // and the dialog is not closed.
                for (int i = 0; i < notificationEnables.size(); i++) {
                    notificationArray.add(new JsonPrimitive(notificationEnables.get(i)));
                }
                ((SettingsActivity) Objects.requireNonNull(getOwnerActivity())).setNotifications(notificationArray);

                dismiss();
                break;

            case R.id.close_btn:
                dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.btnValidateNotifications).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        LinearLayout linearLayout = findViewById(R.id.linear_switch);
        messagesSwitch = linearLayout.findViewById(R.id.switch_notif_received_messages);
        commentsSwitch = linearLayout.findViewById(R.id.switch_notif_comments);
        followersSwitch = linearLayout.findViewById(R.id.switch_notif_followers);
        reactionsSwitch = linearLayout.findViewById(R.id.switch_notif_reactions);
        mentionsSwitch = linearLayout.findViewById(R.id.switch_notif_mention);

        // Only switches whose names appear are checked, and nothing here unchecks one. A missing
        // owner, profile or list therefore leaves every switch as the layout set it.
        Activity activity = getOwnerActivity();
        if (activity != null) {
            SettingsActivity act = (SettingsActivity) activity;
            Profile profile = act.getProfile();
            if (profile != null) {
                List<String> notificationsEnabled = profile.getNotificationsEnabled();
                if (notificationsEnabled != null && notificationsEnabled.size() > 0) {
                    for (int i = 0; i < notificationsEnabled.size(); i++) {
                        String notification = notificationsEnabled.get(i);
                        // Names are compared exactly, so unknown or differently cased names are
                        // ignored, and a duplicate just checks the same switch again.
                        if (notification.equals("COMMENT")) {
                            commentsSwitch.setChecked(true);
                        } else if (notification.equals("FOLLOW")) {
                            followersSwitch.setChecked(true);
                        } else if (notification.equals("MESSAGE")) {
                            messagesSwitch.setChecked(true);
                        } else if (notification.equals("MENTIONS")) {
                            mentionsSwitch.setChecked(true);
                        } else if (notification.equals("POST_REACTIONS")) {
                            reactionsSwitch.setChecked(true);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onCompleted(Exception e, Response<JsonObject> result) {
    }
}
