/*
 * Shows the buyer settings screen from a preference XML resource and keeps each preference's
 * summary line in step with its value. The radius and screen orientation summaries are read from
 * the default shared preferences in onCreate, and change listeners attached in onResume rewrite
 * them. The refund address preference opens a dialog where the user can type an address and save
 * it, or start a QR scan whose result comes back through onActivityResult. Both paths end in
 * saveNewAddress, which posts the device object to the registration URL and updates the summary
 * and the stored "refund-address" value only after the response passes the JSON check.
 */
package com.velvidor.activities.buyer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.Device;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.UserPreferences;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class UserSettingActivity extends PreferenceActivity {

    Preference pref_radius;
    String user_radius;
    ListPreference pref_autorotate;
    Preference refundpaymentaddress;
    Preference appVersion;
    /**
     * Created in onCreate and shared by the dialog and saveNewAddress, which sets the new refund
     * address on it before posting it. The dialog prefills its text from this same object.
     */
    Device device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = new Device(getApplicationContext());
        AppSettings.setOrientation(this);
        addPreferencesFromResource(R.xml.settings);

        // Null when no radius was ever stored, and string concatenation then turns it into "Radius
        // (null Km) ..." in the summary below.
        user_radius = PreferenceManager.getDefaultSharedPreferences(this).getString("radius", null);


        pref_radius = findPreference("radius");
        pref_radius.setSummary("Radius (" + user_radius + " Km) to filter search results");

        // The cast needs the "screenOrientationPref" entry in the settings XML to be a
        // ListPreference, or a ClassCastException stops onCreate.
        pref_autorotate = (ListPreference) findPreference("screenOrientationPref");
        // set the summary text
        String screenPref = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("screenOrientationPref", "Portrait (Default)");

        // Shows "Portrait (Default)" until the user has stored a choice.
        pref_autorotate.setSummary(screenPref);


        refundpaymentaddress = findPreference("refundpaymentaddress");
        // Starts from the device's current address, not from the "refund-address" preference that
        // saveNewAddress writes.
        refundpaymentaddress.setSummary(device.getRefundAddress());

        refundpaymentaddress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder alert = new AlertDialog.Builder(UserSettingActivity.this);

                alert.setTitle("Payment Refund Address");

                final EditText input = new EditText(UserSettingActivity.this);
                alert.setView(input);
                input.setText(device.getRefundAddress());

                // Scanning leaves the dialog without saving the typed text. The scanned value
                // reaches saveNewAddress through onActivityResult instead.
                alert.setPositiveButton("Scan", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        IntentIntegrator integrator = new IntentIntegrator(UserSettingActivity.this);
                        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.setNeutralButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        // The summary changes only once the server has stored the address.
                        saveNewAddress(input.getText().toString());
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alert.create();

                alertDialog.show();
                // Returning false reports the click as unhandled, so the preference's default
                // click behaviour still runs after the dialog is shown.
                return false;
            }

        });
        appVersion = findPreference("appVersion");
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the exception is only printed and the version summary
            // keeps its XML value.
            appVersion.setSummary(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        user_radius = PreferenceManager.getDefaultSharedPreferences(this).getString("radius", null);

        // Setting the listeners on every resume replaces the previous ones rather than stacking
        // them.
        pref_autorotate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                pref_autorotate.setSummary(String.valueOf(newValue));
                // Returning true lets the framework persist the new value.
                return true;
            }
        });

        pref_radius.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Choosing "25" gives the summary "Radius (25 Km) to filter search results".
                pref_radius.setSummary("Radius (" + newValue + " Km) to filter search results");
                return true;
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed scan returns another result code and changes nothing.
        if (resultCode == RESULT_OK) {
            try {
                // Returns null when the result did not come from an IntentIntegrator request, so
                // other activity results are ignored.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanResult != null) {
                    final String contents = scanResult.getContents().toString();

                    saveNewAddress(contents);
                }
            } catch (Exception e) {
                // Any exception while reading the scan, for example from content that cannot be
                // read, is printed and no address is saved.
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the new refund address to the server by posting the whole device object, then, on an
     * OK JSON response, shows it as the summary and stores it in user preferences.
     */
    private void saveNewAddress(String contents) {
        // Without a network the device object is left unchanged and only an error message is
        // shown.
        if (Utils.isNetworkAvailable(this)) {

            device.setRefundAddress(contents);

            final ProgressDialog progressDialog = ControlHelper.showCustomDialog(this, R.string.updating);

            // Final copy so the asynchronous callback can use the address after this method
            // returns.
            final String address = contents;
            Ion.with(getApplicationContext())
                    .load("POST", Device.getRegistrationUrl())
                    .setJsonObjectBody(device)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> response) {
                            // Dismissed first so the progress dialog closes whether the request
                            // failed or succeeded.
                            progressDialog.dismiss();
                            if (e != null)
                                ControlHelper.getToast(getApplicationContext(), R.string.error_code_10);
                            else {
                                // A response that fails the JSON check leaves the summary and the
                                // stored preference as they were.
                                if (!HttpResponseHelper.isResponseJsonOk(response))
                                    return;
                                refundpaymentaddress.setSummary(address);
                                UserPreferences.SetUserPreferences(getApplicationContext(), "refund-address", address);
                            }
                        }
                    });
        } else
            Utils.showMessage(this, getString(R.string.err_network));
    }
}
