/*
 * Dialog for editing the display name. It opens with the stored name and the keyboard showing,
 * checks the length on validate, and hands an accepted name to the owning SettingsActivity, both
 * for display and as a "displayName" change.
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
import android.widget.EditText;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.settings.activities.SettingsActivity;

public class DisplayNameDialog extends Dialog implements View.OnClickListener {

    /**
     * Bound in onCreate, and the click listeners that read it are also wired there, so it is set
     * before any click can arrive.
     */
    private EditText displayNameInput;

    public DisplayNameDialog(Context context) {
        super(context);

        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_settings_display_name);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // ALWAYS_VISIBLE opens the keyboard with the dialog, matching the field taking focus
            // in onCreate.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0.9f;
            getWindow().setAttributes(params);
        }
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnValidateDisplayName:

                // Accepts 1 to 24 characters. For example, an empty field or 25 characters shows
                // the error on the field and keeps the dialog open. The text is not trimmed, so
                // spaces count.
                if (displayNameInput.getText().toString().isEmpty() || displayNameInput.getText().toString().length() > 24) {
                    displayNameInput.setError(getContext().getString(R.string.invalid_snap));
                } else {
                    // If no owner activity is set, validating does nothing and the dialog stays
                    // open.
                    Activity activity = getOwnerActivity();
                    if (activity != null) {
                        SettingsActivity act = (SettingsActivity) activity;
                        act.setUsername(displayNameInput.getText().toString());
                        act.putChange("displayName", displayNameInput.getText().toString());
                        dismiss();
                    }
                }
                break;

            case R.id.close_btn:
                dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.btnValidateDisplayName).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        displayNameInput = findViewById(R.id.edit_display_name);
        displayNameInput.requestFocus();
        displayNameInput.setText(GlobalApp.getPreferences().getString("display_name", ""));
        // Puts the cursor after the prefilled name, which is an empty string when none is stored.
        displayNameInput.setSelection(displayNameInput.getText().length());
    }
}
