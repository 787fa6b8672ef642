/*
 * Dialog for editing the profile bio. onCreate focuses the field and prefills it with the stored
 * bio, the keyboard opens with the dialog, and validate passes an accepted bio to the owning
 * SettingsActivity as a "bio" change and for display.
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

public class SettingsBioDialog extends Dialog implements View.OnClickListener {


    public SettingsBioDialog(Context context) {
        super(context);

        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_settings_bio);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0.90f;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnValidateBio:
                EditText bio = findViewById(R.id.edit_bio);

                // Only 1 to 160 characters are accepted. An empty field or, for example, 161
                // characters leaves the dialog open with no message.
                if (bio.getText().toString().isEmpty() || bio.getText().toString().length() > 160) {

                } else {
                    // Without an owner activity nothing is passed on and the dialog stays open.
                    Activity activity = getOwnerActivity();
                    if (activity != null) {
                        SettingsActivity act = (SettingsActivity) activity;
                        act.putChange("bio", bio.getText().toString());
                        act.setBio(bio.getText().toString());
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

        findViewById(R.id.btnValidateBio).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        // The field is looked up by id on each use rather than kept in a field. The cursor ends
        // after the prefilled text, which is empty when no bio is stored.
        findViewById(R.id.edit_bio).requestFocus();
        ((EditText) findViewById(R.id.edit_bio)).setText(GlobalApp.getPreferences().getString("bio_shared", ""));
        ((EditText) findViewById(R.id.edit_bio)).setSelection(((EditText) findViewById(R.id.edit_bio)).getText().length());
    }
}
