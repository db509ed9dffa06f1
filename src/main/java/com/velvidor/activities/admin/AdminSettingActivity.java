/*
 * Loads the global app settings from the server and only then shows AdminPreferenceFragment, which
 * reads these settings in its own onCreate. The sellerUser comes from the "sellerUser_obj" intent
 * extra. With no network or a failed request, no fragment is added and the screen stays empty.
 */
package com.velvidor.activities.admin;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.GlobalAppSettings;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class AdminSettingActivity extends PreferenceActivity {

    public GlobalAppSettings settings;
    public SellerUser sellerUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sellerUser = (SellerUser) getIntent().getSerializableExtra("sellerUser_obj");
        if (Utils.isNetworkAvailable(this)) {
            Ion.with(this)
            .load(GlobalAppSettings.getURL())
            .asJsonObject()
            .withResponse()
            .setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                    if (e == null && HttpResponseHelper.isResponseJsonOk(result)) {
                        settings = new GlobalAppSettings(result.getResult());
                        getFragmentManager().beginTransaction().replace(android.R.id.content, new AdminPreferenceFragment()).commit();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the fragment in the content area, because the QR scanner is launched
        // with this activity and its result arrives here first.
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
