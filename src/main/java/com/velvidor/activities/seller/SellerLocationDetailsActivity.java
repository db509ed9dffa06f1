/*
 * Edits an existing seller location, or creates a new one when none is passed in, and saves it in
 * the background. init takes the location from the location_obj extra, and onSellerNewLocationSave
 * checks the name and starts AddLocationAsyncTask. On success the updated sellerUser goes back to
 * the caller under sellerUser_obj and the screen closes; cancel returns RESULT_CANCELED.
 */
package com.velvidor.activities.seller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.SellerLocation;

public class SellerLocationDetailsActivity extends BaseActionBarProtectedActivity {
	
	SellerLocation location;
	EditText etLocationName;
	TextView tvAddLocationErrorReg;
	
	TextView tvCreateNewLocationTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		location = (SellerLocation)getIntent().getSerializableExtra("location_obj");
		
		// A passed-in location means edit mode, which shows in the title; otherwise a blank
		// location is created, so the rest of the screen always has one to fill.
		if (location != null) {
			actionBar.setTitle(R.string.editLocation);
		}
		
		if (location == null) {
			location = new SellerLocation(getApplicationContext());
		}
		
		etLocationName = (EditText)findViewById(R.id.etLocationName);
		etLocationName.setText(location.getName());
		
		tvAddLocationErrorReg = (TextView)findViewById(R.id.tvAddLocationErrorReg);
	}
	
	public void onSellerNewLocationSave(View view) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(etLocationName.getWindowToken(), 0);
		
		// An empty name is refused with error_code_5 and nothing is sent; otherwise the name is
		// copied into the location before the task reads it.
		if (!TextUtils.isEmpty(etLocationName.getText().toString())) {
			location.setName(etLocationName.getText().toString());
			new AddLocationAsyncTask(this).execute();
		} else {
			tvAddLocationErrorReg.setText(StringHelper.getErrorMessage(R.string.error_code_5, SellerLocationDetailsActivity.this));
		}
	}
	
	public void onSellerNewLocationCancel(View view) {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}



	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_seller_location_details;
	}
	
	public class AddLocationAsyncTask extends AsyncTask<String, Void, Boolean> {
		ProgressDialog dialog;
		Activity activity;
		
		public AddLocationAsyncTask(Activity hostActivity) {
			activity = hostActivity;
			dialog = new ProgressDialog(activity);
			// The dialog cannot be cancelled, so it stays until onPostExecute dismisses it on
			// either outcome.
			dialog.setCancelable(false);
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// On success the seller, as changed by ManageLocation, goes back to the caller, which
			// rebuilds its list from it; on failure the screen stays open and shows error_code_7.
			if (success) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("sellerUser_obj", sellerUser);
				setResult(RESULT_OK, returnIntent);
				finish();
			} else {
				tvAddLocationErrorReg.setText(StringHelper.getErrorMessage(R.string.error_code_7, activity));
			}
			
			dialog.dismiss();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The seller is filled from the reply only on success; a failed save clears IsInit.
			sellerUser.getUserSeller().ManageLocation(location, localUser);
			return sellerUser.getUserSeller().IsInit;
		}
	}
}
