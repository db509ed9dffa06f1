// Stand-in for outside code that is not served here (country-picker library): only the members
// this project calls.
package com.countrypicker;

public interface CountryPickerListener {

    void onSelectCountry(String name, String code);
}
