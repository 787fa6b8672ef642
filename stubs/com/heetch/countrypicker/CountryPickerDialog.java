// Stand-in for com.heetch.countrypicker.CountryPickerDialog (the app's variant of the country-picker library,
// with a one-argument constructor and setters; not served by any registry): a list of the countries of the
// platform's locale data; tapping one reports it to the callbacks and dismisses the dialog.
package com.heetch.countrypicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPickerDialog extends AppCompatDialog {

    private final List<Country> sortedCountries = new ArrayList<>();
    private final List<Country> countries = new ArrayList<>();
    private final ArrayAdapter<Country> adapter;
    private final ListView listView;
    private CountryPickerCallbacks callbacks;
    /**
     * The platform's locale data has no dialing codes, so there is nothing to add to the names.
     */
    private boolean showDialingCode;

    public CountryPickerDialog(Context context) {
        super(context);
        for (String isoCode : Locale.getISOCountries()) {
            sortedCountries.add(new Country(isoCode, new Locale("", isoCode).getDisplayCountry()));
        }
        Collator collator = Collator.getInstance();
        sortedCountries.sort((a, b) -> collator.compare(a.getName(), b.getName()));
        countries.addAll(sortedCountries);

        adapter = new ArrayAdapter<Country>(context, android.R.layout.simple_list_item_1, countries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                return view;
            }
        };
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (callbacks != null) {
                callbacks.onCountrySelected(countries.get(position), 0);
            }
            dismiss();
        });
        setContentView(listView);
    }

    public void setCallbacks(CountryPickerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setShowDialingCode(boolean showDialingCode) {
        this.showDialingCode = showDialingCode;
    }

    /**
     * Puts the country with this ISO code (any case) first in the list and scrolls to the top.
     */
    public void setHeadingCountryCode(String isoCode) {
        countries.clear();
        for (Country country : sortedCountries) {
            if (country.getIsoCode().equalsIgnoreCase(isoCode)) {
                countries.add(0, country);
            } else {
                countries.add(country);
            }
        }
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
    }
}
