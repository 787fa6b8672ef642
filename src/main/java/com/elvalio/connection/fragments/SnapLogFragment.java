/*
 * Starts the phone sign-in when its button is pressed and waits for AccountLoginHelper to report
 * back through onLogDone. The login screen's result reaches the helper through onActivityResult,
 * which the hosting ConnectionActivity forwards here. A non-null token moves onboarding to the
 * next page, and a null one shows an error toast.
 */
package com.elvalio.connection.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.common.BaseFragment;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.connection.helpers.AccountLoginHelper;
import com.elvalio.connection.helpers.ILog;
import com.elvalio.objects.Token;

/**
 * First onboarding step: signs in with a phone number through AccountLoginHelper, then moves to
 * the next page.
 */
public class SnapLogFragment extends BaseFragment implements View.OnClickListener, ILog {

    /**
     * null until the button is pressed, so any result that arrives before that is ignored. Each
     * press creates a new helper, which replaces the previous one.
     */
    private AccountLoginHelper loginHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection_snap_log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain btnPhoneLogin, or findViewById returns null and this line
        // throws.
        view.findViewById(R.id.btnPhoneLogin).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPhoneLogin:
                // Setting the listener starts the login screen.
                loginHelper = new AccountLoginHelper(context);
                loginHelper.setLogListener(this);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ConnectionActivity forwards the login screen's result here.
        if (loginHelper != null) {
            loginHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLogDone(String authProvider, Token token) {
        // A null token is treated as a failed sign-in, and the user stays on this page to try
        // again.
        if (token != null) {
            ((ConnectionActivity) context).goToNextPage();
        } else {
            GlobalApp.showToast(context, getString(R.string.unknown_error));
        }
    }
}
