/*
 * Hosts a country picker fragment and returns the chosen country to the caller. On selection it
 * writes the name into static fields on Share and also returns it as the "country" extra with
 * RESULT_OK, then finishes.
 */
package com.velvidor.activities.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velvidor.activities.buyer.Share;
import com.velvidor.browser.v1.R;
import com.velvidor.utils.AppSettings;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;

public class Country extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.setOrientation(this);
        setContentView(R.layout.a);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final CountryPicker countrypicker = new CountryPicker();

        // The listener is the only way this screen closes with a result. Backing out instead
        // leaves Share unchanged and returns the default canceled result.
        countrypicker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code) {

                // Static fields let code that reads Share see the choice without handling the
                // activity result.
                Share.Country_name = name;
                Share.country_set = true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("country", name);
                setResult(RESULT_OK, returnIntent);
                finish();

            }
        });
        // The picker fills the container with id home in layout a.
        fragmentTransaction.replace(R.id.home, countrypicker);
        fragmentTransaction.commit();
    }
}
