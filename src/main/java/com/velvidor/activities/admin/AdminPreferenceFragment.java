/*
 * Shows admin preferences with one editable entry, the escrow payment address, held in the
 * GlobalAppSettings of the hosting AdminSettingActivity. Tapping the entry opens a dialog where
 * the address can be typed and saved, or filled by scanning a QR code. A scan result comes back
 * through onActivityResult, which the host forwards here. Either path updates the settings object
 * and the summary, then posts the whole settings object to the server with the user's stored
 * credentials. While resumed, it also listens for shared-preference changes to keep the summary in
 * step with a stored "paymentaddress" value.
 */
package com.velvidor.activities.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.GlobalAppSettings;
import com.velvidor.model.LocalUser;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class AdminPreferenceFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    AdminSettingActivity activity;
    Preference paymentaddress;
    LocalUser localUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.admin_pref);
        // The host must be AdminSettingActivity with its settings already loaded; that activity
        // adds this fragment only after parsing the settings, so the summary can be read here.
        activity = ((AdminSettingActivity) getActivity());
        localUser = new LocalUser(activity);

        paymentaddress = findPreference("paymentaddress");
        paymentaddress.setSummary(activity.settings.getEscrowPaymentAddress());
        paymentaddress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                onResume();
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle("Escrow Payment Address");

                final EditText input = new EditText(activity);
                alert.setView(input);
                input.setText(StringHelper.getStringOrEmpty(activity.settings.getEscrowPaymentAddress()));

                // Scan starts the scanner through the activity, so the result reaches the
                // activity's onActivityResult, which forwards it to this fragment; any text typed
                // in the dialog is dropped.
                alert.setPositiveButton("Scan", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        IntentIntegrator integrator = new IntentIntegrator(activity);
                        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                // Save stores the typed text as is, an empty string included, updates the summary
                // and then sends the settings.
                alert.setNeutralButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        activity.settings.setEscrowPaymentAddress(input.getText().toString());
                        paymentaddress.setSummary(input.getText().toString());
                        dialog.cancel();
                        saveSettings();
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();

                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the removal in onPause, so the listener is active only while
        // the fragment is resumed.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only the payment address key is handled; if no value is stored, the summary becomes
        // empty.
        if (key.equals("paymentaddress")) {
            Preference changedPref = findPreference(key);
            changedPref.setSummary(sharedPreferences.getString(key, ""));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result that is not RESULT_OK, such as a cancelled scan, is ignored;
        // parseActivityResult gives null when the request code is not the scanner's.
        if (resultCode == Activity.RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanResult != null) {

                paymentaddress = findPreference("paymentaddress");
                paymentaddress.setSummary(scanResult.getContents().toString());
                activity.settings.setEscrowPaymentAddress(scanResult.getContents().toString());
                saveSettings();
            }
        }
    }

    /**
     * Sends the full settings object only when a network is available, with a progress dialog that
     * is dismissed whatever the outcome. A transport error shows error_code_10; otherwise the
     * response headers go to checkUserResponseCode. With no network, a message is shown and
     * nothing is sent, although the local settings and summary have already changed.
     */
    private void saveSettings() {
        if (Utils.isNetworkAvailable(activity)) {
            final ProgressDialog progressDialog = ControlHelper.showCustomDialog(activity, R.string.updating);
            Ion.with(activity)
                .load("POST", GlobalAppSettings.updateSettingURL())
                .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                .setJsonObjectBody(activity.settings)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        progressDialog.dismiss();
                        if (e != null) {
                            ControlHelper.getToast(activity, R.string.error_code_10);
                        } else {
                            RawHeaders status = result.getHeaders();
                            HttpResponseHelper.checkUserResponseCode(status, activity);
                        }
                    }
                });
        } else {
            Utils.showMessage(activity, getResources().getString(
                    R.string.err_network));
        }
    }
}
