/*
 * Handles the first two steps of password recovery. The user enters an email, and a POST to the
 * reset URL asks the server to send a security code. A 200 reply stores the email and opens a
 * dialog where the code can be typed or pasted. checkSecurityCode POSTs that code with the stored
 * email. A 200 reply carries a token, which is passed with the email to ChangePaswordActivity
 * before this screen finishes. Error replies are mapped to messages, and the code dialog is shown
 * again so the user can retry.
 */
package com.velvidor.activities.login;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class ForgotPasswordActivity extends BaseActionBarActivity {
	/**
	 * Set only after the reset request returns 200. checkSecurityCode reads it, so it stays null
	 * until that request succeeds.
	 */
	private String email;
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_forgot_password;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only delegates; setup is done in init.
		super.onCreate(savedInstanceState);        
	}

	@Override
	protected void init() {
		// The action bar is set up the same way as in ChangePaswordActivity: only the custom view
		// is shown, and its drawer icon calls finish.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LinearLayout actionBarLayout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.action_bar_simple, null);
        
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
        ImageView drawerImageView = (ImageView) actionBarLayout
                .findViewById(R.id.drawer_imageview);
        drawerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView actionbar_titleview = (TextView) actionBarLayout.findViewById(R.id.actionbar_titleview);
        actionbar_titleview.setText(getResources().getString(R.string.forgetPassword));
        
        actionBar.setCustomView(actionBarLayout,params);        
        actionBar.setDisplayHomeAsUpEnabled(false);		
        // Final so both the click listener and the network callback can show or hide it.
        final TextView tvError = (TextView)findViewById(R.id.tvError);
        Button btnContinue = (Button)findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	final TextView etEmail = (TextView)findViewById(R.id.etEmail);
                // The keyboard is hidden on every click, even when the input is invalid.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
                // An empty email only reveals tvError and sends nothing. The email format is not
                // checked here, so any non-empty text is sent to the server.
                if (etEmail.getText() == null || StringHelper.isNullOrEmpty(etEmail.getText().toString())){
                	tvError.setVisibility(View.VISIBLE);
                }
                else if (Utils.isNetworkAvailable(ForgotPasswordActivity.this)) {
                    // The progress dialog is dismissed first in the callback, whatever the
                    // outcome.
                    final ProgressDialog dialog = ControlHelper.showCustomDialog(ForgotPasswordActivity.this,R.string.checking);
                    // The email is put into the reset URL, and the reply is parsed as JSON
                    // together with its response so the status code can be read.
                    Ion.with(getApplicationContext())
                            .load("POST", SellerUser.getPasswordResetUrl(etEmail.getText().toString()))
                            .setJsonObjectBody("")
                            .asJsonObject()
                            .withResponse()
                            .setCallback(new FutureCallback<Response<JsonObject>>() {
                                @Override
                                public void onCompleted(Exception e, Response<JsonObject> result) {
                                    dialog.dismiss();
                                    if (e == null) {
                                        RawHeaders status = result.getHeaders();
                                        // The null check on the headers comes before reading the
                                        // status code. A 200 clears the error and moves on to
                                        // entering the code.
                                        if (status != null && status.getResponseCode() == 200) {
                                            // The email is stored now, so a later edit to the
                                            // field does not change the email that
                                            // checkSecurityCode sends.
                                            email = etEmail.getText().toString();
                                            tvError.setVisibility(View.GONE);
                                            showInputCodeWindow();
                                        } else if (status != null && status.getResponseCode() == 404) {
                                            tvError.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        // A request exception is reported with the same message as
                                        // having no network.
                                        Utils.showMessage(ForgotPasswordActivity.this, getString(R.string.err_network));
                                    }
                                }
                            });
                }
                else {
                    Utils.showMessage(ForgotPasswordActivity.this, ForgotPasswordActivity.this.getString(R.string.err_network));
                }
            }
        });
	}
    /**
     * Extra keys read by ChangePaswordActivity, which uses the same literal strings.
     */
    public static final String Change_Password_Email = "change_password_email";
    public static final String Change_Password_Token = "change_password_token";

    /**
     * Each call inflates a new input view, so the code field starts empty every time, including
     * when the window is reopened after an error.
     */
    private void showInputCodeWindow() {
        LinearLayout inputView = (LinearLayout) getLayoutInflater().inflate(
                R.layout.edit_text_paste_button, null);

        final EditText etText = (EditText) inputView.findViewById(R.id.etText);

        // The paste icon copies the clipboard into the code field instead of relying on the system
        // paste menu.
        ImageView paste = (ImageView) inputView.findViewById(R.id.ivPaste);
        paste.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // An empty clipboard only shows a short toast and leaves the field as it is.
                if (!mClipboardManager.hasPrimaryClip()) {
                    Toast.makeText(
                            getApplicationContext(),
                            getApplicationContext().getString(
                                    R.string.message_empty_clipboard),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Only the first clip item is used. coerceToText also turns non-text items
                    // such as URIs into text, and the result replaces the field's whole content.
                    String paste = mClipboardManager.getPrimaryClip()
                            .getItemAt(0).coerceToText(ForgotPasswordActivity.this).toString();
                    etText.setText(paste);
                }
            }

        });

        // The dialog is not cancelable, so OK is the only way out, and OK always sends the code,
        // even when it is empty.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setView(inputView)
                .setTitle("Recover password")
                .setMessage("Insert security code from email")
                .setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkSecurityCode(etText.getText().toString());
                    }
                });
        AlertDialog ad = alertDialog.create();
        ad.show();
    }

    /**
     * Requires that email was set by a successful reset request, because it is sent together with
     * the code.
     */
    private void checkSecurityCode(String code) {
        if (Utils.isNetworkAvailable(this)) {
            final ProgressDialog dialog = ControlHelper.showCustomDialog(this,R.string.checking);
            // The code and email go into the check-code URL with an empty JSON body. The reply is
            // read as a String so that its body can serve either as the token or as an error word.
            Ion.with(getApplicationContext())
                    .load("POST", SellerUser.getCheckCodeUrl(code, email))
                    .setJsonObjectBody("")
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            dialog.dismiss();
                            if (e == null) {
                                RawHeaders status = result.getHeaders();
                                // On 200 the body, with its quotes stripped, is the token that
                                // ChangePaswordActivity later sends with the new password.
                                if (status != null && status.getResponseCode() == 200) {
                                    Intent i = new Intent(getApplicationContext(), ChangePaswordActivity.class);
                                    i.putExtra(Change_Password_Token, result.getResult().replace("\"", ""));
                                    i.putExtra(Change_Password_Email, email);
                                    startActivity(i);
                                    // finish removes the recovery screen, so pressing Back on the
                                    // change-password screen does not come back here.
                                    finish();
                                } else if (status != null) {
                                    String error = "";
                                    // After the quotes are stripped, the body is matched against
                                    // Wrong, Expired and NotFound. For example, a body of Wrong in
                                    // quotes gives codeIsWrong, and any other text gives
                                    // error_code_10.
                                    switch (result.getResult().replace("\"", "")) {
                                        case "Wrong":
                                            error = getResources().getString(R.string.codeIsWrong);
                                            break;

                                        case "Expired":
                                            error = getResources().getString(R.string.changePasswordExpired);
                                            break;

                                        case "NotFound":
                                            error = getResources().getString(R.string.usernotfound);
                                            break;
                                        default:
                                            error = getResources().getString(R.string.error_code_10);
                                    }
                                    // The error appears in its own non-cancelable dialog rather
                                    // than in tvError, because the code window is closed at this
                                    // point.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ForgotPasswordActivity.this)
                                            .setTitle("Recover password")
                                            .setMessage(error)
                                            .setCancelable(false)
                                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // OK reopens the code window with a fresh, empty
                                                    // field, so the user can retry without sending a new
                                                    // reset request.
                                                    showInputCodeWindow();
                                                }
                                            });
                                    AlertDialog ad = alertDialog.create();
                                    ad.show();
                                }
                            } else {
                                // A request exception is reported like a missing network, and the
                                // code window is not reopened.
                                Utils.showMessage(ForgotPasswordActivity.this, getString(R.string.err_network));
                            }
                        }
                    });
        } else {
            Utils.showMessage(this,
                    getString(R.string.err_network));
        }
    }
}
