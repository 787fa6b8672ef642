/*
 * Collects a username during the connection flow, shows the user's avatar and sends the name to
 * the server. The continue button and the keyboard's Done or Enter key share one path in onClick:
 * the length is checked, the name is saved to the "name" preference, and the request is sent
 * through Ion with the user's token header. onCompleted hides the progress view, then advances on
 * HTTP 200 or shows an error toast. loadAvatar runs both when the view is created and whenever the
 * fragment becomes visible, and it also focuses the input and opens the keyboard.
 */
package com.elvalio.connection.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.common.BaseFragment;
import com.elvalio.connection.activities.ConnectionActivity;

import de.hdodenhof.circleimageview.CircleImageView;

public class SetUsernameFragment extends BaseFragment implements View.OnClickListener,
        FutureCallback<Response<JsonObject>>, TextView.OnEditorActionListener {
    private EditText usernameInput;
    private CircleImageView avatarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection_set_username, container, false);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            loadAvatar();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_continue:
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale));
                String username = usernameInput.getText().toString();
                // Accepts 3 to 24 characters inclusive, counted as typed with no trimming. For
                // example "ab" (2) and a 25-character name are rejected, while "abc" and a
                // 24-character name pass.
                if (username.length() < 3 || username.length() > 24) {
                    usernameInput.setError(getString(R.string.invalid_snap));
                } else {
                    // The name is saved before the request, so it stays stored even if the server
                    // then rejects it. The photo step reads this preference.
                    GlobalApp.savePreference("name", username);
                    submitUsername(username);
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            // The keyboard path checks, saves and submits any non-empty text as the continue
            // button does.
            if (!textView.getText().toString().isEmpty()) {
                // The keyboard path goes through onClick, so the same length check applies.
                onClick(getView().findViewById(R.id.btn_continue));
            }
        }
        // Returning false means the event is not consumed, so the editor's default action handling
        // still runs.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        usernameInput = view.findViewById(R.id.edit_set_username);
        usernameInput.setOnEditorActionListener(this);
        view.findViewById(R.id.btn_continue).setOnClickListener(this);
        avatarView = view.findViewById(R.id.bitmoji_img);
        loadAvatar();
    }

    private void loadAvatar() {
        // avatarView is null before onViewCreated, so an early visibility call does nothing,
        // including the focus and keyboard steps.
        if (avatarView != null) {
            usernameInput.requestFocus();
            GlobalApp.showKeyboard((ConnectionActivity) context, usernameInput);
            // Picks the image in this order: the saved bitmoji_avatar preference, then
            // GlobalApp.avatarUrl, then the anonymous drawable.
            if (!GlobalApp.getPreferences().getString("bitmoji_avatar", "").isEmpty()) {
                Glide.with(context)
                        .load(GlobalApp.getPreferences().getString("bitmoji_avatar", ""))
                        .dontAnimate()
                        .into(avatarView);
            } else if (GlobalApp.avatarUrl != null && !GlobalApp.avatarUrl.isEmpty()) {
                Glide.with(context)
                        .load(GlobalApp.avatarUrl)
                        .dontAnimate()
                        .into(avatarView);
            } else {
                avatarView.setImageDrawable(getResources().getDrawable(R.drawable.ic_anonymous));
            }
        }
    }

    @Override
    public void onCompleted(Exception e, Response<JsonObject> result) {
        ((ConnectionActivity) context).hideProgress();
        if (e == null) {
            // Any non-200 code is reported as a taken username. The unknown-error toast is used
            // only when Ion passes an exception.
            if (result.getHeaders().code() == 200) {
                ((ConnectionActivity) context).goToNextPage();
            } else {
                GlobalApp.showToast(context, getString(R.string.username_already_exists));
            }
        } else {
            GlobalApp.showToast(context, getString(R.string.unknown_error));
        }
    }

    private void submitUsername(String username) {
        // When there is no network, nothing happens: no progress view, no toast, no request.
        if (GlobalApp.isNetworkConnected(context)) {
            ((ConnectionActivity) context).showProgress(context, getString(R.string.subscribe_loading));
            JsonObject object = new JsonObject();
            object.addProperty("username", username);
            Ion.with(context)
                    .load(GlobalApp.usernameRequest[0], GlobalApp.usernameRequest[1])
                    .setHeader("token", GlobalApp.getToken())
                    .setJsonObjectBody(object)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(this);
        }
    }
}
