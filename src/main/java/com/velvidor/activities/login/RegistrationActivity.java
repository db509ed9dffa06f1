/*
 * Registers a new seller account. onCreate wires the currency picker and shows an introductory
 * dialog about the payment address. The register click checks the email format and the required
 * fields, builds a Seller with one admin SellerUser and optional location, and POSTs it to the
 * seller entity URL. A 201 reply stores the credentials through localUser.Create and opens
 * ProductTabsActivity. A 400 reply shows the server's parsed message, and other failures show a
 * generic error. A QR scan can fill the payment address through onActivityResult.
 */
package com.velvidor.activities.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvidor.activities.base.BaseSellerActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.enums.EntityTypes;
import com.velvidor.enums.UserRoles;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.CurrencyHelper;
import com.velvidor.helpers.GeoHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.ResponseInfo;
import com.velvidor.model.Seller;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.util.ArrayList;

public class RegistrationActivity extends BaseSellerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is called first, so the layout is set before the findViewById calls
        // below.
        super.onCreate(savedInstanceState);

        // These three views are cached in fields because the click handler, the network callback
        // and the scan result all use them later.
        tvLoginError = (TextView) findViewById(R.id.tvLoginErrorReg);
        etRegisterPaymentAddress = (EditText) findViewById(R.id.etRegisterPaymentAddress);
        btnRegisterCurrency = (Button) findViewById(R.id.btnRegisterCurrency);
        // The first entry of the currency list is preselected, so the required-currency check
        // passes unless that entry is empty.
        btnRegisterCurrency.setText(CurrencyHelper.getCurrencylist()[0]);
        btnRegisterCurrency.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selected currency is shown on the button itself, and the register handler
                // reads it back from the button text.
                ControlHelper
                        .ShowDropDown(RegistrationActivity.this,
                                "Select Currency",
                                CurrencyHelper.getCurrencylist(),
                                btnRegisterCurrency, 0, "");
            }
        });
        // The payment-address dialog appears each time onCreate runs, over the registration form.
        showDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    protected int getLayoutResourceId() {
            return R.layout.activity_seller_registration;
    }
    public void onBackToLoginClick(View view){
        Intent i = new Intent(this, SelectModeActivity.class);
        // CLEAR_TOP removes the activities above an existing SelectModeActivity instance, and
        // finish removes this screen as well.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
    /**
     * The email format check runs first. An invalid email shows only error_code_21 and highlights
     * no field.
     */
    public void onRegisterClick1(View view) {
        EditText etLogin = (EditText)findViewById(R.id.etLoginReg);
        EditText etLoginEmail = (EditText)findViewById(R.id.etLoginEmail);
        EditText etPassword = (EditText)findViewById(R.id.etPasswordReg);
        EditText etName = (EditText)findViewById(R.id.etBusinessName);
        EditText etBusinessTypeReg = (EditText)findViewById(R.id.etBusinessTypeReg);
        if (!ControlHelper.isValidEmail(etLoginEmail.getText())) {
            tvLoginError.setText(StringHelper.getErrorMessage(R.string.error_code_21, this));
        }
        else {
            // Login, password, email, business name and currency are required. The business type
            // and payment address are optional and are copied into the Seller even when empty.
            if (!TextUtils.isEmpty(etLogin.getText().toString())
                    && !TextUtils.isEmpty(etPassword.getText()
                    .toString()) && !TextUtils.isEmpty(etLoginEmail.getText().toString())
                    && !TextUtils.isEmpty(etName.getText().toString())
                    && !TextUtils.isEmpty(btnRegisterCurrency.getText().toString())
                    ) {
                final Seller seller = new Seller();
                seller.Name = etName.getText().toString();
                seller.Description = etBusinessTypeReg.getText().toString();
                seller.CurrencyCode = btnRegisterCurrency.getText().toString();
                // The list is created here because the single admin user is added to it further
                // down.
                seller.SellerUsers = new ArrayList<>();
                seller.PaymentAddress = etRegisterPaymentAddress.getText().toString();

                final SellerUser user = new SellerUser();
                user.userName = etLogin.getText().toString();
                user.password = etPassword.getText().toString();
                user.email = etLoginEmail.getText().toString();
                // The registering user is always created as the Admin role of the new seller.
                user.role = UserRoles.Admin;

                // Latitude and longitude are set only when the first coordinate is not 0. A result
                // of {0, 0} leaves the location unset.
                double[] coordinates = GeoHelper.getlocation(RegistrationActivity.this);
                if (coordinates[0] != 0){
                    seller.setLatitude(String.valueOf(coordinates[0]));
                    seller.setLongitude(String.valueOf(coordinates[1]));
                }
                seller.SellerUsers.add(user);
                if (Utils.isNetworkAvailable(this)) {
                    // The progress dialog is dismissed first in the callback, whatever the
                    // outcome.
                    final ProgressDialog dialog = ControlHelper.showCustomDialog(this,R.string.creatingSeller);

                    // An empty id is passed to the seller entity URL for creation, and the Seller
                    // object is serialized as the JSON body.
                    Ion.with(getApplicationContext())
                            .load("POST", ServiceURL.getEntityByIdURL(EntityTypes.Seller, ""))
                            .setJsonObjectBody(seller)
                            .asJsonObject()
                            .withResponse()
                            .setCallback(new FutureCallback<Response<JsonObject>>() {
                                @Override
                                public void onCompleted(Exception e, Response<JsonObject> result) {
                                    dialog.dismiss();
                                    if (e == null) {
                                        RawHeaders status = result.getHeaders();
                                        // 201 means the seller was created. The reply JSON is
                                        // turned into a Seller to get the server-side Address,
                                        // which is stored with the login and password that were
                                        // entered.
                                        if (status != null && status.getResponseCode() == 201) {
                                            Seller registered = new Seller(result.getResult());
                                            localUser.Create(RegistrationActivity.this,
                                                    user.userName, user.password, registered.Address, seller.Name);

                                            Intent i = new Intent(RegistrationActivity.this, ProductTabsActivity.class);
                                            // Opens tab index 2 and flags this as the first login
                                            // for the dashboard.
                                            i.putExtra("active_tab", 2);
                                            i.putExtra("isFirstLogin", true);
                                            // CLEAR_TOP together with finish ensures this
                                            // registration screen is no longer on the back stack.
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                            finish();
                                        } else if (status != null && status.getResponseCode() == 400) {
                                            // On a 400 reply, ResponseInfo parses the error JSON
                                            // and its message is shown in the login error label.
                                            ResponseInfo response = new ResponseInfo(RegistrationActivity.this.getApplicationContext());
                                            response.getError(result.getResult());
                                            tvLoginError.setText(response.getMessage());
                                        } else {
                                            // Any other status, including missing headers, shows
                                            // the generic error_code_10.
                                            tvLoginError.setText(StringHelper.getErrorMessage(R.string.error_code_10, RegistrationActivity.this));
                                        }
                                    } else {
                                        tvLoginError.setText(StringHelper.getErrorMessage(R.string.error_code_10, RegistrationActivity.this));
                                    }
                                }
                            });

                } else {
                    Utils.showMessage(this, getString(R.string.err_network));
                }
            }
            else {
                // Each required text field is outlined in red when empty and reset to black
                // otherwise, so a retry clears the highlights of fields that have been filled in
                // since. Email and currency are not highlighted here.
                if (TextUtils.isEmpty(etLogin.getText().toString())) {
                    etLogin.setBackgroundResource(R.drawable.et_seller_basic_red);
                }
                else {
                    etLogin.setBackgroundResource(R.drawable.et_seller_basic_black);
                }
                if (TextUtils.isEmpty(etPassword.getText().toString())) {
                    etPassword.setBackgroundResource(R.drawable.et_seller_basic_red);
                }
                else {
                    etPassword.setBackgroundResource(R.drawable.et_seller_basic_black);
                }
                if (TextUtils.isEmpty(etName.getText().toString())) {
                    etName.setBackgroundResource(R.drawable.et_seller_basic_red);
                }
                else {
                    etName.setBackgroundResource(R.drawable.et_seller_basic_black);
                }

                // After the highlighting, the summary message error_code_5 is shown.
                tvLoginError.setText(StringHelper.getErrorMessage(R.string.error_code_5, this));
            }
        }
    }
    /**
     * Assigned in onCreate before any click or activity result can use them.
     */
    TextView tvLoginError;
    EditText etRegisterPaymentAddress;
    Button btnRegisterCurrency;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // parseActivityResult returns null for results that do not belong to the scanner, so
            // other results are ignored.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {

                // Any exception here, for example from empty scan contents, is caught and printed,
                // and the address field stays as it was.
                ScanComplete(scanResult.getContents().toString());

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void ScanComplete(String address) {
        // The scanned text replaces the payment address entirely.
        etRegisterPaymentAddress.setText(address);
    }

    public void btnAddressScanClick(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // The scan is limited to QR code formats, and the result comes back through
        // onActivityResult.
        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }

    private void showDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.payment_address_dialog_layout,null,false);
        // Touching outside does not close the dialog, so the user has to choose Continue or Exit.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        // The transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button mContinue = (Button) dialog.findViewById(R.id.btn_continue);
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue only closes the dialog and leaves the registration form open.
                dialog.dismiss();
            }
        });

        Button mExit = (Button)dialog.findViewById(R.id.btn_exit);
        mExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Exit closes the dialog and also finishes the registration screen.
                RegistrationActivity.this.finish();
            }
        });
        dialog.show();
    }
}
