/*
 * Provides a form that either creates a seller user or edits an existing one. init chooses the
 * mode: when the "currentSellerUser_obj" extra is missing it builds a fresh SellerUser for add
 * mode, otherwise it edits the passed user. loadUser then binds the views and locks the name and
 * email fields in edit mode. In edit mode a password changes only through the reset dialog, which
 * writes it into currentUser. onUserNewSave validates the form, then POSTs or PUTs currentUser as
 * JSON. A 200 or 201 reply returns to the user list, and a 400 reply shows the server's error
 * text.
 */
package com.velvidor.activities.seller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.UserRoles;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.ResponseInfo;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

public class SellerUserDetailsActivity extends BaseActionBarProtectedActivity {

	Button btnUserRoleList;
	Button btnUserSave;
	EditText etUserName;
	EditText etUserEmail;
	EditText etUserPassword;
	LinearLayout llUserPassword;
	TextView tvUserPassword;
	TextView tvError;
	/**
	 * The object sent as the request body; both the reset dialog and onUserNewSave write into it
	 * before sending.
	 */
	SellerUser currentUser;
	/**
	 * True when an existing user was passed in. It decides field locking, password visibility,
	 * which fields are copied on save, and whether the request is a POST or a PUT.
	 */
	boolean isEditMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_seller_user_details;
	}

	/**
	 * Every view field is looked up here, so the fields stay null until init has called this;
	 * onUserNewSave depends on that.
	 */
	private void loadUser(SellerUser user) {
		etUserName = (EditText) findViewById(R.id.etUserName);
		etUserName.setText(user.userName);
		etUserEmail = (EditText) findViewById(R.id.etUserEmail);
		etUserEmail.setText(user.email);
		llUserPassword = (LinearLayout) findViewById(R.id.llUserPassword);
		etUserPassword = (EditText) findViewById(R.id.etUserPassword);
		tvUserPassword = (TextView) findViewById(R.id.tvUserPassword);
		tvError = (TextView) findViewById(R.id.tvError);
		// Add mode shows the password input row and hides the password text view. Edit mode
		// instead makes name and email non-focusable and non-clickable, so they cannot be changed.
		if (!isEditMode) {
			tvUserPassword.setVisibility(View.GONE);
			llUserPassword.setVisibility(View.VISIBLE);
		} else {
			etUserName.setFocusable(false);
			etUserName.setClickable(false);
			etUserEmail.setFocusable(false);
			etUserEmail.setClickable(false);
		}
		btnUserRoleList = (Button) findViewById(R.id.btnUserRoleList);
		// When the user has no role, the button keeps its layout text.
		if (user.role != null) {
			btnUserRoleList.setText(user.role.getName());
		}
		// A final copy is needed because the anonymous listener captures it.
		final SellerUser user2 = user;
		btnUserRoleList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current role name, or "no-select" when there is none, to the
				// drop-down along with the role list and the button.
				String s = "no-select";
				if (user2.role != null) {
					s = user2.role.getName();
				}
				ControlHelper
						.ShowDropDownBase(
								SellerUserDetailsActivity.this,
								"Select User Role",
								SellerUser.getUserRoles(),
								btnUserRoleList,
								0,
								s
						);
			}
		});
	}

	
	@Override
	protected void init() {
		// A missing extra means add mode, and a new SellerUser is created with the application
		// context.
		currentUser = (SellerUser) getIntent().getSerializableExtra(
				"currentSellerUser_obj");
		if (currentUser == null) {
			isEditMode = false;
			currentUser = new SellerUser(this.getApplicationContext());
			actionBar.setTitle("Add New User");
		} else {
			isEditMode = true;
			actionBar.setTitle("User Details");
		}
		loadUser(currentUser);
	}

	public void onClickResetPassword(View v) {
		openDialog();
	}

	/**
	 * Builds the reset dialog in code: a padded LinearLayout wraps one EditText. The dialog only
	 * stores the new value in currentUser; nothing is sent until the user presses save.
	 */
	public void openDialog() {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout.setPadding(30, 0, 30, 0);
		final EditText etNewPassword = new EditText(this);
		etNewPassword.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		etNewPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etNewPassword.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		etNewPassword.setHint("new password");
		etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Reset password");
		linearLayout.addView(etNewPassword);
		dialog.setView(linearLayout);

		dialog.setPositiveButton("Ok",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						// A non-empty entry replaces currentUser.password in memory. An empty
						// entry shows error_code_5 and leaves the password as it was. The keyboard
						// is hidden in both cases.
						if (!StringHelper.isNullOrEmpty(etNewPassword.getText()
								.toString())) {
							currentUser.password = etNewPassword.getText().toString();
						} else {
							setTextViewText(R.id.tvAddproductErrorReg, 
									getResources().getString(
										R.string.error_code_5
									)
								);
						}
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etNewPassword.getWindowToken(), 0);
					}
		});

		// The listener is empty; the dialog closes by itself when a button is pressed.
		dialog.setNegativeButton("Cancel",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.show();
	}

	public void onUserDetailsCancel(View v) {
		finish();
	}

	public void onUserNewSave(View v) {
		// In add mode, the error from the previous attempt is cleared before validation runs
		// again.
		if (!isEditMode) {
			tvError.setText("");

			InputMethodManager inputManager = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			// The window's own token, since no view may hold the focus.
			inputManager.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// The email check runs first, and its error goes to tvError. Missing-field errors go to
		// tvAddproductErrorReg instead, so the two messages appear in different views.
		if (!ControlHelper.isValidEmail(etUserEmail.getText())) {
			tvError.setText(StringHelper.getErrorMessage(
					R.string.error_code_21,
					this
			));
		} else {
			// Name and role text are always required; the password is required only when adding a
			// user.
			if (TextUtils.isEmpty(etUserName.getText().toString())
					|| TextUtils.isEmpty(btnUserRoleList.getText().toString())
					|| (!isEditMode && TextUtils.isEmpty(etUserPassword
							.getText().toString()))) {
				setTextViewText(R.id.tvAddproductErrorReg,
						getResources().getString(R.string.error_code_5));
			} else {
				
				String userRoleItem = btnUserRoleList.getText().toString();
				// The role is parsed from the button's label text, so that text must match a name
				// UserRoles.fromString accepts.
				currentUser.role = UserRoles.fromString(userRoleItem);
				
				// Only add mode copies name, email and password from the fields. In edit mode the
				// locked values stay, and the password comes only from the reset dialog, if it was
				// used.
				if (!isEditMode) {
					currentUser.password = etUserPassword.getText().toString();
					currentUser.userName = etUserName.getText().toString();
					currentUser.email = etUserEmail.getText().toString();
				}
				if (Utils.isNetworkAvailable(this)) {
					String dialogMessage = "Adding user...";
					// For example, in add mode the request is a POST to serverURL + "SellerUser/".
					// Editing user ID 42 sends a PUT to serverURL + "SellerUser/42/".
					String url = ServiceURL.serverURL.concat("SellerUser/");
					String action = "POST";
					if (isEditMode) {
						url = url.concat(String.valueOf(currentUser.ID)).concat("/");
						action = "PUT";
						dialogMessage = "Updating user...";
					}
					final ProgressDialog progressDialog = ControlHelper
							.showCustomDialog(this, dialogMessage);

					// The request authenticates with the local user's login and password and
					// serializes currentUser as the JSON body.
					Ion.with(getApplicationContext()).load(action, url).setHeader(
							"Authorization", 
							SecurityHelper.getB64Auth(
									localUser.Login, 
									localUser.Password
								)
						)
							.setJsonObjectBody(currentUser).asJsonObject()
							.withResponse()
							.setCallback(
									new FutureCallback<Response<JsonObject>>() {
										@Override
										public void onCompleted(Exception e, Response<JsonObject> result) {
											progressDialog.dismiss();
											if (e != null) {
												ControlHelper.getToast(
														getApplicationContext(),
														R.string.error_code_10
												);
											} else {
												RawHeaders status = result.getHeaders();
												// Both 201 and 200 count as success, which covers a
												// POST that creates a user and a PUT that updates
												// one.
												if (status != null
														&& (status.getResponseCode() == 201 ||
														status.getResponseCode() ==  200)) {
													// When the saved user is the signed-in login and
													// carries a password, that password is passed to
													// localUser.updatePassword. Every request here
													// builds its Authorization header from localUser's
													// login and password.
													if (currentUser.userName
															.equals(
																	localUser.Login
															   )
													   && !StringHelper.isNullOrEmpty(currentUser.password)) {
														localUser.updatePassword(
																currentUser.password,
																getApplicationContext());
													}
													Intent returnIntent = new Intent(
															getApplicationContext(),
															SellerUserListActivity.class
													 );
													// FLAG_ACTIVITY_CLEAR_TOP brings an existing list
													// instance in the task to the front and removes the
													// activities above it; this activity also finishes.
													returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(returnIntent);
													finish();
												} else if (status != null
														&& status.getResponseCode() == 400) {
													ResponseInfo response = new ResponseInfo(getApplicationContext());
													response.getError(result.getResult());
													tvError.setText(response.getMessage());
												}
											}
										}
									});
				} else {
					Utils.showMessage(this, getResources().getString(
							R.string.err_network));
				}
			}
		}
	}
}
