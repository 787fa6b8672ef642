/*
 * Connects the country picker to the settings screen. A selected country's ISO code is shown in
 * the region row and queued as a pending "region" change for the next save.
 */
package com.elvalio.settings.activities;

import android.widget.TextView;

import com.heetch.countrypicker.Country;
import com.heetch.countrypicker.CountryPickerCallbacks;
import com.elvalio.R;

class CountryPickerListener implements CountryPickerCallbacks {
  final SettingsActivity activity;

  CountryPickerListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCountrySelected(Country country, int flagResId) {
    ((TextView)
        activity.profileContainer.findViewById(R.id.chose_region))
        .setText(country.getIsoCode());
    activity.putChange("region", country.getIsoCode());
  }
}
