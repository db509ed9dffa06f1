/*
 * Lists the seller's users from sellerUser.getUserSeller().SellerUsers in a ListView. The add
 * button in the custom action bar and a tap on a row both start the details activity with request
 * code 1. A row tap also passes the chosen user as "currentSellerUser_obj", so the details screen
 * opens in edit mode. An OK result carrying "sellerUser_obj" replaces sellerUser and rebuilds the
 * list. A long-press menu deletes a user after a confirmation dialog by sending an HTTP DELETE,
 * and it refuses to delete the user whose ID matches sellerUser's.
 */
package com.velvidor.activities.seller;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.activities.listviewadapters.SellerUserListViewAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.EntityTypes;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

public class SellerUserListActivity extends BaseActionBarProtectedActivity {

	ListView lvUsers;
	SellerUserListViewAdapter listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setActionBar();
	}

	/**
	 * Turns off home and up navigation and inflates the custom view with the action bar's themed
	 * context. DISPLAY_SHOW_CUSTOM is included so that setCustomView is actually displayed.
	 */
	private void setActionBar() {
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle("Users");
		LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(
				R.layout.custom_action_bar_default, null);
		Button btnAddCatalog = (Button) customActionBarView
				.findViewById(R.id.btnAddCatalog);
		btnAddCatalog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// No "currentSellerUser_obj" extra is put here, so the details screen opens in add
				// mode.
				Intent i = new Intent(getApplicationContext(),
						SellerUserDetailsActivity.class);
				i.putExtra("sellerUser_obj", sellerUser);
				startActivityForResult(i, 1);
			}
		});
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(customActionBarView);
	}

	@Override
	protected void init() {
		// The list is filled before it is registered for the context menu and given its click
		// listener.
		lvUsers = (ListView) findViewById(R.id.lvSellerCatalogs);
		initList();
		registerForContextMenu(lvUsers);
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				view.setSelected(true);
				// The row's adapter item is the SellerUser itself, so it can be passed straight
				// through as an extra.
				SellerUser selectedUserSeller = (SellerUser) lvUsers
						.getItemAtPosition(position);
				Intent userDetails = new Intent(SellerUserListActivity.this,
						SellerUserDetailsActivity.class);
				userDetails.putExtra("currentSellerUser_obj",
						selectedUserSeller);
				userDetails.putExtra("sellerUser_obj", sellerUser);
				startActivityForResult(userDetails, 1);
			}
		});
	}

	/**
	 * Builds a new adapter over the user list that sellerUser holds right now, so calling it after
	 * sellerUser is replaced shows the new data.
	 */
	private void initList() {

		listAdapter = new SellerUserListViewAdapter(this,
				R.layout.seller_user_list, sellerUser.getUserSeller().SellerUsers,
				sellerUser);
		lvUsers.setAdapter(listAdapter);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_seller_user_list;
	}

	public void onSellerCatalogBackClick(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK reloads the list; a cancelled or other result leaves
		// it as it was.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				sellerUser = (SellerUser) data
						.getSerializableExtra("sellerUser_obj");
				initList();
			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_seller_user_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// The menu info's position identifies the long-pressed row, and so the user acted on.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final SellerUser su = (SellerUser) lvUsers
				.getItemAtPosition(info.position);
		switch (item.getItemId()) {
		case R.id.menu_user_list_item_delete:
			// A user cannot delete their own account: if the signed-in ID is 7 and the pressed
			// row's ID is also 7, a message_1 toast appears instead of the dialog.
			if (su.ID != sellerUser.ID) {
				AlertDialog diaBox = AskOption(su);
				diaBox.show();
			} else {
				ControlHelper.getToast(this.getApplicationContext(),
						R.string.message_1);
			}
			// Returns true to consume the delete item; any other item is passed to the superclass.
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds the confirmation dialog without showing it; the caller calls show. The final copy
	 * lets the click listener capture the user.
	 */
	private AlertDialog AskOption(SellerUser su) {
		final SellerUser si = su;
		AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this)
				.setTitle("Delete user")
				.setMessage("Are you sure to delete user?")
				.setIcon(R.drawable.ic_media_play)
				.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The confirmation closes before the network check, so the
								// progress dialog or the network message appears on its own.
								dialog.dismiss();
								if (Utils.isNetworkAvailable(SellerUserListActivity.this)) {
									final ProgressDialog progressDialog = ControlHelper
											.showCustomDialog(
													SellerUserListActivity.this,
													R.string.deleting
									);
									// Sends DELETE to the entity URL for this user's ID, with
									// Basic auth from the local login.
									Ion.with(getApplicationContext())
											.load("DELETE",
													ServiceURL.getEntityByIdURL(
															EntityTypes.SellerUser,
															si.ID
											)
									).setHeader(
											"Authorization",
											SecurityHelper.getB64Auth(
													localUser.Login,
													localUser.Password
											)
									).asJsonObject().withResponse()
									.setCallback(
											new FutureCallback<Response<JsonObject>>() {
												@Override
												public void onCompleted(
														Exception e,
														Response<JsonObject> result) {
													progressDialog
															.dismiss();
													if (e != null) {
														ControlHelper
																.getToast(getApplicationContext(),
																		R.string.error_code_14
														);
													} else {
														RawHeaders status = result.getHeaders();
														// HttpResponseHelper.checkUserResponseCode decides
														// success and leads to resfreshUser. A failed check
														// and a transport exception both show the same
														// error_code_14 toast.
														if (HttpResponseHelper.checkUserResponseCode(
																	status,
																	getApplicationContext()
															)
														) {
															resfreshUser();
														} else {
															ControlHelper.getToast(
																getApplicationContext(),
																R.string.error_code_14
															);
														}
													}
												}
											});
								} else {
									Utils.
										showMessage(
												SellerUserListActivity.this,
												getResources().getString(R.string.err_network
										)
								);
								}
							}
		}).setNegativeButton("cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only closes the dialog; no request is sent.
				dialog.dismiss();
			}
		}).create();
		return myQuittingDialogBox;
	}

}
