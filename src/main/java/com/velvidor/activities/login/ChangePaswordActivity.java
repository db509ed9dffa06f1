/*
 * Drives the last step of password recovery, where the user sets a new password. The email and
 * token come in as intent extras from ForgotPasswordActivity. A click checks that the two password
 * fields match and are not empty, then POSTs token, email and new password to the URL built by
 * SellerUser. A 200 response locks the form and shows a confirmation that leads to
 * SelectModeActivity. Any other outcome shows tvError with text picked from the response body, or
 * a generic error when the request itself fails. All setup happens in init, which uses the
 * inherited actionBar field.
 */
package com.velvidor.activities.login;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class ChangePaswordActivity extends BaseActionBarActivity {
    /**
     * Both fields are set once in init from the intent extras and are passed unchanged into the
     * change-password URL. Either one is null if the starting intent lacked that extra.
     */
    String email;
    String token;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only delegates to the base class; the views and listeners are wired in init, not here.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResourceId() {
        // Layout that must contain btnChangePassword, etPassword, etPasswordAgain and tvError,
        // which are looked up by id below.
        return R.layout.activity_change_pasword;
    }

    @Override
    protected void init() {
        // These literal keys equal ForgotPasswordActivity.Change_Password_Email and
        // Change_Password_Token, the keys that activity uses when it starts this screen.
        email =  getIntent().getStringExtra("change_password_email");
        token =  getIntent().getStringExtra("change_password_token");
        // Standard navigation with only DISPLAY_SHOW_CUSTOM set, so the title and back icon come
        // entirely from the custom layout inflated next.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LinearLayout actionBarLayout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.action_bar_simple, null);
        
        // The custom view fills the whole action bar and is aligned to the left.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
        ImageView drawerImageView = (ImageView) actionBarLayout
                .findViewById(R.id.drawer_imageview);
        // The drawer icon works as a back button here: finish closes this screen and returns to
        // whatever started it.
        drawerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        TextView actionbar_titleview = (TextView) actionBarLayout.findViewById(R.id.actionbar_titleview);
        actionbar_titleview.setText(getResources().getString(R.string.changePassword)); 
        actionBar.setCustomView(actionBarLayout,params);        
        // Home-as-up is turned off because the custom drawer icon already handles going back.
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Declared final so the network callback can disable the button after a successful change.
        final Button btnChangePassword = (Button)findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                // The fields are final so the asynchronous callback can disable them and update
                // tvError once the request finishes.
                final TextView etPassword = (TextView)findViewById(R.id.etPassword);
                final TextView etPasswordAgain = (TextView)findViewById(R.id.etPasswordAgain);
                final TextView tvError = (TextView)findViewById(R.id.tvError);
                // For example, "abc" twice passes, while an empty first field, or "abc" and "abd",
                // only makes tvError visible with whatever text it already has, and no request is
                // sent.
                if (StringHelper.isNullOrEmpty(etPassword.getText().toString())
                		|| !etPassword.getText().toString().equals(etPasswordAgain.getText().toString())){
                	tvError.setVisibility(View.VISIBLE);
                }
                else {
                    // The keyboard is hidden before the progress dialog appears so it does not
                    // cover the dialog.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etPasswordAgain.getWindowToken(), 0);
                    if (Utils.isNetworkAvailable(ChangePaswordActivity.this)) {
                        // The progress dialog is dismissed as the first step of the callback,
                        // whether the request succeeded or failed.
                        final ProgressDialog dialog = ControlHelper.showCustomDialog(ChangePaswordActivity.this, R.string.saving);
                        // The new password goes into the URL built by SellerUser and the body is
                        // an empty JSON string. The reply is read as a String with its response so
                        // that the HTTP status code can be checked.
                        Ion.with(getApplicationContext())
                                .load("POST", SellerUser.getChangePasswordUrl(token, email, etPassword.getText().toString()))
                                .setJsonObjectBody("")
                                .asString()
                                .withResponse()
                                .setCallback(new FutureCallback<Response<String>>() {
                                    @Override
                                    public void onCompleted(Exception e, Response<String> result) {
                                        dialog.dismiss();
                                        if (e == null){
                                            RawHeaders status = result.getHeaders();
                                            if (status.getResponseCode() == 200) {
                                                // The inputs and the button are disabled so the same
                                                // token cannot be submitted again while the
                                                // confirmation is showing.
                                                etPassword.setEnabled(false);
                                                etPasswordAgain.setEnabled(false);
                                                btnChangePassword.setEnabled(false);
                                                // The dialog is not cancelable, so its OK button is
                                                // the only way to dismiss it.
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangePaswordActivity.this)
                                                        .setTitle("Change Password")
                                                        .setMessage("Password was changed successfully.")
                                                        .setCancelable(false)
                                                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                // The OK button opens SelectModeActivity, and the
                                                                // finish call removes this screen from the back
                                                                // stack.
                                                                Intent i = new Intent(getApplicationContext(), SelectModeActivity.class);
                                                                startActivity(i);
                                                                finish();
                                                            }
                                                        });
                                                AlertDialog ad = alertDialog.create();
                                                ad.show();
                                            }
                                            else if (status != null) {
                                                // A non-200 status makes the error label visible;
                                                // its text is chosen by the switch below.
                                                tvError.setVisibility(View.VISIBLE);
                                            }
                                            // Surrounding quotes are stripped from the body first.
                                            // For example, a body of "Expired" in quotes becomes
                                            // Expired and maps to changePasswordExpired. Any text
                                            // not listed falls to error_code_10.
                                            switch (result.getResult().replace("\"", "")) {
                                                case "Wrong":
                                                    tvError.setText(getResources().getString(R.string.codeIsWrong));
                                                	break;
                                                case "Expired":
                                                    tvError.setText(getResources().getString(R.string.changePasswordExpired));
                                                	break;
                                                case "NotFound":
                                                    tvError.setText(getResources().getString(R.string.usernotfound));
                                                	break;
                                                default:
                                                    tvError.setText(getResources().getString(R.string.error_code_10));
    
                                            }
                                        }
                                        else {
                                            // A transport-level failure (e not null) always shows
                                            // the generic error_code_10 message.
                                            tvError.setText(getResources().getString(R.string.error_code_10));
                                            tvError.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                    }
                    else {
                        // When no network is available, nothing is sent and only the network error
                        // message is shown.
                        Utils.showMessage(ChangePaswordActivity.this, ChangePaswordActivity.this.getString(R.string.err_network));
                    }
                }
        	}
        });

    }
}
