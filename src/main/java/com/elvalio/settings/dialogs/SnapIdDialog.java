/*
 * Dialog that edits a single name, prefilled from the "name" preference. Validate passes a value
 * of 4 to 23 characters to the owning SettingsActivity through setSnapName and
 * putChange("username", ...) and then closes. Input that is too short or too long gets an error on
 * the field, and close dismisses without saving.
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

public class SnapIdDialog extends Dialog implements android.view.View.OnClickListener {

    private EditText snapIdInput;

    public SnapIdDialog(Context context) {
        super(context);
        setupWindow();

    }

    /**
     * requestWindowFeature must run before setContentView, so both happen in the constructor. The
     * window gets a transparent background, a keyboard that is always shown and a 0.9 dim behind
     * it.
     */
    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_settings_snap_id);

        if(getWindow() != null){
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            WindowManager.LayoutParams lp =  getWindow().getAttributes();
            lp.dimAmount=0.9f;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnValidateSnapId: {
                // Rejects empty input and lengths of 3 or less or 24 or more, so "abc" fails and
                // "abcd" passes. Without an owner activity nothing happens and the dialog stays
                // open.
                if (!(snapIdInput.getText().toString().isEmpty() || snapIdInput.getText().toString().length() <= 3 || snapIdInput.getText().toString().length() >= 24)) {

                    Activity activity = getOwnerActivity();
                    if(activity != null){
                        SettingsActivity settingsActivity = (SettingsActivity) activity;
                        settingsActivity.setSnapName(snapIdInput.getText().toString());
                        settingsActivity.putChange("username", snapIdInput.getText().toString());
                        dismiss();
                    }
                }
                else {
                    snapIdInput.setError(getContext().getString(R.string.invalid_snap));
                }
                break;
            }
            case R.id.close_btn: {
                dismiss();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views can be found here because the content view was set in the constructor; the
        // cursor goes to the end of the prefilled text.
        findViewById(R.id.btnValidateSnapId).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        snapIdInput = findViewById(R.id.edit_snap_id);
        snapIdInput.requestFocus();
        snapIdInput.setText(GlobalApp.getPreferences().getString("name", ""));
        snapIdInput.setSelection(snapIdInput.getText().length());
    }
}
