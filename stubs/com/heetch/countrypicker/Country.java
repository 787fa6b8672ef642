// Stand-in for com.heetch.countrypicker.Country (country-picker library, not served by any registry):
// one country of the platform's locale data.
package com.heetch.countrypicker;

public class Country {

    private final String isoCode;
    private final String name;

    public Country(String isoCode, String name) {
        this.isoCode = isoCode;
        this.name = name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }
}
