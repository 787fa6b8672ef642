// Stand-in for com.heetch.countrypicker.CountryPickerCallbacks (country-picker library, not served by any registry).
package com.heetch.countrypicker;

public interface CountryPickerCallbacks {
    void onCountrySelected(Country country, int flagResId);
}
