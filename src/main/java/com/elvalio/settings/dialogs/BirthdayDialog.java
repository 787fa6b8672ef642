/*
 * Dialog that lets the user pick an age range on a wheel and hands the choice to the owning
 * SettingsActivity. onCreate fills the wheel from the age_range string array and preselects the
 * stored range. onItemSelected converts each wheel index to a value through DateUtils, and the
 * validate button passes that value to the activity as an "age" change together with a display
 * label.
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

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.settings.activities.SettingsActivity;
import com.elvalio.utils.DateUtils;
import com.elvalio.views.TextWheelView;

import io.itimetraveler.widget.view.AbsWheelView;

import java.util.Arrays;

public class BirthdayDialog extends Dialog implements View.OnClickListener, AbsWheelView.OnItemSelectedListener {

    /**
     * Value from DateUtils.ageRangeToValue for the wheel index last reported; it stays 0 until the
     * wheel reports a selection.
     */
    private int selectedAge;

    public BirthdayDialog(Context context) {
        super(context);

        init();
    }

    private void init() {
        // The no-title feature must be requested before setContentView, which is why init calls
        // them in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_settings_birthday);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // 0.9 dims the screen behind the dialog almost completely.
            params.dimAmount = 0.9f;
            getWindow().setAttributes(params);
        }
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnValidateAge:
                Activity activity = getOwnerActivity();
                // Without an owner activity, validating does nothing and the dialog stays open.
                // The owner must be a SettingsActivity or the cast fails.
                if (activity != null) {
                    SettingsActivity act = (SettingsActivity) activity;
                    act.putChange("age", String.valueOf(selectedAge));
                    act.setBirthday(DateUtils.valueToAgeRangeLabel(selectedAge));
                    dismiss();
                }
                break;

            case R.id.close_btn:
                dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.btnValidateAge).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        TextWheelView pickerAge = findViewById(R.id.wheel_picker_range_age);
        pickerAge.setTextList(Arrays.asList(getContext().getResources().getStringArray(R.array.age_range)));
        pickerAge.setOnItemSelectedListener(this);
        // The stored range is mapped back to a wheel index; 0 is used when nothing has been saved.
        pickerAge.setSelectItem(DateUtils.ageRangeToIndex(GlobalApp.getPreferences().getInt("age_range_shared", 0)));
    }

    @Override
    public void onItemSelected(AbsWheelView parent, int index) {
        selectedAge = DateUtils.ageRangeToValue(index);
    }
}
