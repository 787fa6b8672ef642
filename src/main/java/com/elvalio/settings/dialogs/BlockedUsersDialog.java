/*
 * Dialog listing the users the current user has blocked, fetched from the server each time it is
 * shown. onShow starts the request and registers for EventBus MessageHolder events, onDismiss
 * unregisters, and any such event while the dialog is visible triggers a fresh fetch. The reply
 * arrives in onCompleted, which either fills the list or shows the empty-state text. Tapping a row
 * opens that user's profile, while the unblock control on each row is handled by the
 * User.UnblockImgClick hook.
 */
package com.elvalio.settings.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.events.MessageHolder;
import com.elvalio.main.activities.ProfileActivity;
import com.elvalio.objects.User;
import com.elvalio.utils.JsonConverter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlockedUsersDialog extends Dialog implements OnClickListener<User>, FutureCallback<Response<JsonArray>>, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    /**
     * Tag for the error log written in onCompleted.
     */
    private final static String TAG = BlockedUsersDialog.class.getSimpleName();

    private FastItemAdapter<User> blockedUsersAdapter = new FastItemAdapter<>();

    public BlockedUsersDialog(Context context) {
        super(context);

        init();
    }


    private void loadBlockedUsers() {

        if (GlobalApp.isNetworkConnected(getContext())) {
            // The empty-state text is hidden and the progress bar shown while the request runs.
            // With no network, only a toast appears and the current list stays.
            findViewById(R.id.text_no_one_blocked).setVisibility(View.INVISIBLE);
            // Clears the list before each fetch, and each reply replaces it, so results never pile
            // up.
            blockedUsersAdapter.clear();
            findViewById(R.id.progressBarBlocked).setVisibility(View.VISIBLE);
            Ion.with(getContext()).load(GlobalApp.GET_BLOCKS_ENDPOINT[0], GlobalApp.GET_BLOCKS_ENDPOINT[1]).setHeader("token", GlobalApp.getToken()).asJsonArray().withResponse().setCallback(BlockedUsersDialog.this);
        } else {
            GlobalApp.showToast(getContext(), getContext().getString(R.string.no_network));
        }
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_settings_blocked_users);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0.90f;
            getWindow().setAttributes(params);
        }
        // Loading and event registration are tied to show and dismiss rather than construction, so
        // a dialog shown twice fetches twice.
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Brought to the front so the empty-state text draws over the list.
        findViewById(R.id.text_no_one_blocked).bringToFront();
        ((RecyclerView) findViewById(R.id.recycler_blocked)).setAdapter(blockedUsersAdapter);
        ((RecyclerView) findViewById(R.id.recycler_blocked)).addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        blockedUsersAdapter.withOnClickListener(this);
        blockedUsersAdapter.withEventHook(new User.UnblockImgClick());
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Pairs with the register call in onShow, so a dismissed dialog receives no more events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onReceiveEventProfile(MessageHolder message) {

        // Any non-null MessageHolder reloads the list, whatever it carries.
        if (message != null) {
            loadBlockedUsers();
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        loadBlockedUsers();

        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onClick(View view, IAdapter<User> adapter, User user, int position) {

        // The user's id is passed as the "id" extra. Returning false leaves the click unconsumed.
        if (user != null) {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.putExtra("id", user.getId());
            view.getContext().startActivity(intent);
        }
        return false;
    }

    @Override
    public void onCompleted(Exception e, Response<JsonArray> result) {

        // Hidden before any check so the spinner stops on every outcome.
        findViewById(R.id.progressBarBlocked).setVisibility(View.INVISIBLE);
        if (e == null) {

            // A non-200 status changes nothing further, leaving the list cleared by
            // loadBlockedUsers and the empty-state text hidden.
            if (result.getHeaders().code() == 200) {

                List<User> blockedUserList = JsonConverter.toUserList(result.getResult().getAsJsonArray());

                if (!blockedUserList.isEmpty()) {
                    findViewById(R.id.text_no_one_blocked).setVisibility(View.INVISIBLE);
                    // set replaces the whole adapter contents with the fetched list.
                    blockedUsersAdapter.set(blockedUserList);
                } else {
                    findViewById(R.id.text_no_one_blocked).setVisibility(View.VISIBLE);
                }
            }

        } else {
            // A failed request is only logged; the list stays cleared.
            GlobalApp.logError(TAG, e.getMessage());
        }
    }
}
