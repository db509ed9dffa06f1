/*
 * Lets a seller view and change their fixed-rate delivery settings. init fills the form from the
 * signed-in seller's current fixed rate. The country row opens the Country screen, and
 * onActivityResult writes the chosen country back into the form. saveShipping then either POSTs a
 * new rate built from the form or sends a delete request, depending on the main switch. On a
 * response that HttpResponseHelper.isResponseJsonOk accepts, the activity returns RESULT_OK and
 * closes.
 */
package com.velvidor.activities.seller.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.activities.common.Country;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DialogHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Seller;
import com.velvidor.model.SellerDeliveryFixedRate;
import com.velvidor.utils.SecurityHelper;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class SellerShippingSettingActivity extends BaseActionBarProtectedActivity {
    /**
     * Request code for the Country picker: passed to startActivityForResult and matched again in
     * onActivityResult.
     */
    final int RESULT_COUNTRY = 1;

    /**
     * Holds the fixed-rate fields, visible only while swEnable is on.
     */
    LinearLayout llEnableShipping;
    LinearLayout llShippingCountry;
    /**
     * Holds the international cost fields, visible only while swEnableInternationalShipping is on.
     */
    LinearLayout llEnableInternationalShipping;

    Switch swEnable;
    Switch swEnableInternationalShipping;
    TextView tvShippingCountry;
    EditText etShippingCost;
    EditText etIntShippingCost;
    EditText etAdditionalShippingCost;
    EditText etIntAdditionalShippingCost;

    /**
     * Snapshot read once in init: its Deliveries supply the initial form values, and its ID picks
     * the record to delete in saveShipping.
     */
    Seller seller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_shipping_setting;
    }

    @Override
    protected void init() {
        // Must be set before anything below, because every initial value and visibility is read
        // from seller.Deliveries.
        seller = sellerUser.getUserSeller();
        llEnableShipping = (LinearLayout) findViewById(R.id.llEnableShipping);
        llShippingCountry = (LinearLayout) findViewById(R.id.llShippingCountry);

        llEnableInternationalShipping = (LinearLayout) findViewById(R.id.llEnableInternationalShipping);
        swEnable = (Switch) findViewById(R.id.swEnable);
        swEnableInternationalShipping = (Switch) findViewById(R.id.swEnableInternationalShipping);
        tvShippingCountry = (TextView) findViewById(R.id.tvShippingCountry);
        etShippingCost = (EditText) findViewById(R.id.etShippingCost);
        etIntShippingCost = (EditText) findViewById(R.id.etIntShippingCost);
        etAdditionalShippingCost = (EditText) findViewById(R.id.etAdditionalShippingCost);
        etIntAdditionalShippingCost = (EditText) findViewById(R.id.etIntAdditionalShippingCost);

        llEnableShipping = (LinearLayout) findViewById(R.id.llEnableShipping);

        llShippingCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(SellerShippingSettingActivity.this, Country.class);
                startActivityForResult(intent, RESULT_COUNTRY);
            }
        });

        // setChecked runs before the listener is attached, so the listener does not fire for the
        // initial state.
        swEnable.setChecked(seller.Deliveries.hasDeliveryFixedRate());
        swEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                llEnableShipping.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // Because the listener missed the initial state, the section's visibility is set here to
        // match it directly.
        llEnableShipping.setVisibility(seller.Deliveries.hasDeliveryFixedRate() ? View.VISIBLE : View.GONE);

        // This listener is attached before the stored flag is applied below, so a stored value
        // that turns the switch on also runs it.
        swEnableInternationalShipping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                llEnableInternationalShipping.setVisibility(isChecked ? View.VISIBLE: View.GONE);
            }
        });

        // Without a stored fixed rate, the country and cost fields stay as the layout defines
        // them, and so does the international section.
        if(seller.Deliveries.hasDeliveryFixedRate()) {
            tvShippingCountry.setText(seller.Deliveries.getDeliveryFixedRate().getCountry());
            // Stored amounts go through StringHelper.getPriceFormattedAmount for display;
            // saveShipping later sends the field text back as it stands.
            etShippingCost.setText(StringHelper.getPriceFormattedAmount(seller.Deliveries.getDeliveryFixedRate().getRate()));
            etAdditionalShippingCost.setText(StringHelper.getPriceFormattedAmount(seller.Deliveries.getDeliveryFixedRate().getRateForItem()));
            swEnableInternationalShipping.setChecked(seller.Deliveries.getDeliveryFixedRate().isHasIntenationalDelivery());
            llEnableInternationalShipping.setVisibility(seller.Deliveries.getDeliveryFixedRate().isHasIntenationalDelivery() ? View.VISIBLE : View.GONE);
            // International costs are filled only when the flag is set, so a seller without
            // international delivery sees those fields empty.
            if(seller.Deliveries.getDeliveryFixedRate().isHasIntenationalDelivery()) {
                etIntShippingCost.setText(StringHelper.getPriceFormattedAmount(seller.Deliveries.getDeliveryFixedRate().getInternationalRate()));
                etIntAdditionalShippingCost.setText(StringHelper.getPriceFormattedAmount(seller.Deliveries.getDeliveryFixedRate().getInternationalRateForItem()));
            }
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only the country picker's request code is handled. resultCode is not checked: whether
        // data is present decides what happens.
        switch (reqCode) {
            case (RESULT_COUNTRY):
                // no data when the country picker is left without a selection
                if (data != null) {
                    // The picker returns the chosen name in the "country" extra. saveShipping
                    // reads it back from this view, both as the value to send and for its empty
                    // check.
                    tvShippingCountry.setText(data.getStringExtra("country"));
                }
                break;
        }
    }

    /**
     * With swEnable on, builds a SellerDeliveryFixedRate from the form and POSTs it, but only if a
     * country is shown. With it off, sends a delete request for this seller. Both paths show a
     * progress dialog and close the screen only on an accepted response.
     */
    public void saveShipping(final View v) {
        if(swEnable.isChecked()) {
            SellerDeliveryFixedRate shipping = new SellerDeliveryFixedRate();
            // Costs are passed as the raw field text with no parsing here, so an empty field is
            // sent as an empty string.
            shipping.setRate(etShippingCost.getText().toString());
            shipping.setRateForItem(etAdditionalShippingCost.getText().toString());
            shipping.setHasIntenationalDelivery(swEnableInternationalShipping.isChecked());
            shipping.setCountry(tvShippingCountry.getText().toString());
            if(swEnableInternationalShipping.isChecked()) {
                shipping.setInternationalRate(etIntShippingCost.getText().toString());
                shipping.setInternationalRateForItem(etIntAdditionalShippingCost.getText().toString());
            }
            else {
                // With international delivery off, both international rates are sent as "0", so
                // anything typed in the hidden fields is ignored.
                shipping.setInternationalRate("0");
                shipping.setInternationalRateForItem("0");
            }

            // The object is built before this check, but the check alone gates the request: with
            // no country shown, nothing is sent and an alert appears instead.
            if(!StringHelper.isNullOrEmpty(tvShippingCountry.getText().toString())) {
                final ProgressDialog progressDialog = ControlHelper.showCustomDialog(this, getResources().getString(R.string.updating));
                // Authorization comes from SecurityHelper.getB64Auth over the signed-in user's
                // login and password, and the shipping object becomes the JSON body.
                Ion.with(this)
                        .load("POST", SellerDeliveryFixedRate.getUpdateURL())
                        .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                        .setJsonObjectBody(shipping)
                        .asJsonObject()
                        .withResponse()
                        .setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                                // Dismissed before any check, so the dialog closes on every
                                // outcome, including errors.
                                progressDialog.dismiss();

                                // On an exception or a response that isResponseJsonOk rejects,
                                // the screen stays open with no message, so the user can save
                                // again.
                                if (e == null) {
                                    result.getHeaders();
                                    if (HttpResponseHelper.isResponseJsonOk(result)) {
                                        // RESULT_OK with no data tells the calling screen that the
                                        // settings changed.
                                        setResult(Activity.RESULT_OK, null);
                                        finish();
                                    }
                                }
                            }
                        });
            }
            else {
                DialogHelper.DisplayAlert(this, "To use shipping functionality country should be selected");
            }
        }
        else {
            // With the switch off, the fixed rate is removed rather than saved. No country check
            // is needed because no body is sent.
            final ProgressDialog progressDialog = ControlHelper.showCustomDialog(this, getResources().getString(R.string.updating));
            // Unlike the POST, the seller's ID is passed to getUpdateURL and the method is given
            // as "Delete".
            Ion.with(this)
                    .load("Delete", SellerDeliveryFixedRate.getUpdateURL(seller.ID))
                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                            progressDialog.dismiss();

                            // Same outcome handling as the POST: errors or rejected responses
                            // leave the screen open with no message.
                            if (e == null) {
                                result.getHeaders();
                                if (HttpResponseHelper.isResponseJsonOk(result)) {
                                    setResult(Activity.RESULT_OK, null);
                                    finish();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Closes without calling setResult, so the caller receives Android's default RESULT_CANCELED.
     */
    public void cancelShipping(View v) {
        finish();
    }
}
