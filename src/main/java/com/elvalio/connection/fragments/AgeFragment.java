/*
 * Shows the age ranges from resources in a NumberPicker, preselected from the stored value. On
 * Continue, the picked index is turned back into a stored value and sent with the token to the
 * profile settings endpoint. The callback stores the value and asks ConnectionActivity to move on
 * only after a 200 reply. The hosting activity must be a ConnectionActivity because both the
 * progress calls and navigation cast to it.
 */
package com.elvalio.connection.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.common.BaseFragment;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.utils.DateUtils;

/**
 * Last onboarding step: the user picks an age range, it is sent to the server and stored, and
 * onboarding ends on the main screen.
 */
public class AgeFragment extends BaseFragment implements View.OnClickListener,
        FutureCallback<Response<JsonObject>> {

    private NumberPicker agePicker;
    /**
     * Kept between sendAge and onCompleted, so the value stored locally is the same one the server
     * received.
     */
    private int selectedAge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection_age, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String[] ranges = getResources().getStringArray(R.array.age_range);
        agePicker = view.findViewById(R.id.picker_age_range);
        agePicker.setMinValue(0);
        // One picker index per resource entry, from 0 to length - 1.
        agePicker.setMaxValue(ranges.length - 1);
        agePicker.setDisplayedValues(ranges);
        // The stored value, which is 0 when none has been saved, is turned into a picker index by
        // DateUtils. The picker keeps indexes and preferences keep values.
        agePicker.setValue(DateUtils.ageRangeToIndex(GlobalApp.getPreferences().getInt("age_range_shared", 0)));
        view.findViewById(R.id.btn_continue).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_continue:
                // Converts the picked index back into the value form that is sent and stored.
                selectedAge = DateUtils.ageRangeToValue(agePicker.getValue());
                sendAge();
                break;
        }
    }

    private void sendAge() {
        // When offline, only a toast is shown and nothing is sent or stored.
        if (GlobalApp.isNetworkConnected(context)) {
            ((ConnectionActivity) context).showProgress(context, getString(R.string.setting_new_infos));
            JsonObject parameters = new JsonObject();
            parameters.addProperty("age", selectedAge);
            // PUT with the JSON body {"age": selectedAge}. withResponse makes the callback receive
            // the status code, and the reply is delivered to onCompleted.
            Ion.with(context)
                    .load(GlobalApp.UPDATE_PROFILE_ENDPOINT[0], GlobalApp.UPDATE_PROFILE_ENDPOINT[1])
                    .setHeader("token", GlobalApp.getToken())
                    .setJsonObjectBody(parameters)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(this);
        } else {
            GlobalApp.showToast(context, getString(R.string.no_network));
        }
    }

    @Override
    public void onCompleted(Exception e, Response<JsonObject> result) {
        ((ConnectionActivity) context).hideProgress();
        // Only status 200 with no exception counts as success. The e == null test comes first, so
        // result is never read after a failed request.
        if (e == null && result.getHeaders().code() == 200) {
            // Stored only once the server has it, so the splash screen asks again otherwise.
            GlobalApp.getPreferences().edit().putInt("age_range_shared", selectedAge).apply();
            // This is the last page, so the main screen opens.
            ((ConnectionActivity) context).goToNextPage();
        } else {
            // On any failure the user stays on this page and can press Continue again.
            GlobalApp.showToast(context, getString(R.string.unknown_error));
        }
    }
}
