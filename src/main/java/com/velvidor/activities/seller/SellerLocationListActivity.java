/*
 * Lists the seller's locations and lets the user add, edit or delete them. Both add (from the
 * action bar or onSellerLocationAddClick) and a tap on a row open SellerLocationDetailsActivity
 * with request code 1; a tap also passes the row's location, so it opens in edit mode. A RESULT_OK
 * reply carries an updated sellerUser, from which onActivityResult rebuilds the adapter. Delete
 * runs from the long-press context menu as an HTTP DELETE and calls resfreshUser on an OK reply.
 */
package com.velvidor.activities.seller;

import android.app.ActionBar;
import android.app.ProgressDialog;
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
import com.velvidor.activities.listviewadapters.LocationListAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.SellerLocation;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.SecurityHelper;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

public class SellerLocationListActivity extends BaseActionBarProtectedActivity {
	ListView lvSellerLocations;

	LocationListAdapter locationListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBar();

		// lvSellerLocations is only assigned in init, so setting this listener needs init to have
		// run within super.onCreate.
		lvSellerLocations
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						view.setSelected(true);

						SellerLocation location = (SellerLocation) lvSellerLocations
								.getItemAtPosition(position);

						Intent locationDetails = new Intent(
								SellerLocationListActivity.this,
								SellerLocationDetailsActivity.class);
						locationDetails.putExtra("location_obj", location);
						locationDetails.putExtra("sellerUser_obj", sellerUser);
						startActivityForResult(locationDetails, 1);

					}
				});

		registerForContextMenu(lvSellerLocations);
	}

	@Override
	protected void init() {
		lvSellerLocations = (ListView) findViewById(R.id.lvSellerLocations);

		initLocationList();
	}

	private void setActionBar() {

		// Home and up are turned off, and the custom view places the add button next to the title.
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle("Locations");

		LayoutInflater inflator = (LayoutInflater) actionBar
				.getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflator.inflate(
				R.layout.custom_action_bar_default, null);

		Button btnAddCatalog = (Button) customActionBarView
				.findViewById(R.id.btnAddCatalog);
		btnAddCatalog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No location_obj is passed, so the details screen starts a new location.
				Intent i = new Intent(getApplicationContext(),
						SellerLocationDetailsActivity.class);
				i.putExtra("sellerUser_obj", sellerUser);
				startActivityForResult(i, 1);
			}

		});

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setCustomView(customActionBarView);
	}

	private void initLocationList() {
		// The adapter is built on the seller's Locations list together with the seller itself.
		locationListAdapter = new LocationListAdapter(SellerLocationListActivity.this, R.layout.location_list_item, sellerUser.getUserSeller().Locations,sellerUser.getUserSeller());
		
		lvSellerLocations.setAdapter(locationListAdapter);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_seller_location_list;
	}
	
	public void onSellerLocationBackClick(View view) {
		finish();
	}
	
	public void onSellerLocationAddClick(View view) {
		Intent i = new Intent(this, SellerLocationDetailsActivity.class);
		
		i.putExtra("sellerUser_obj", sellerUser);
		
		startActivityForResult(i, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Only a saved result is handled; a cancelled details screen leaves sellerUser and the
		// list unchanged. The returned seller replaces the held one, and a new adapter is set over
		// its Locations.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			sellerUser = (SellerUser)data.getSerializableExtra("sellerUser_obj");
			locationListAdapter = new LocationListAdapter(this, R.layout.location_list_item, sellerUser.getUserSeller().Locations, sellerUser.getUserSeller());
			lvSellerLocations.setAdapter(locationListAdapter);			
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_location_list_item, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    
	    // info.position indexes the list view, the same position a tap uses.
	    SellerLocation location = (SellerLocation) lvSellerLocations
				.getItemAtPosition(info.position);
	    
	    switch (item.getItemId()) {
		    case R.id.menu_location_list_item_delete:
		    	final ProgressDialog dialog = ControlHelper.showCustomDialog(this, R.string.deleting);
		    	
		    	// The request carries an Authorization header built from localUser's login and
		    	// password. The dialog closes on any outcome, and only an OK JSON reply leads to
		    	// resfreshUser, so a failed delete leaves the list as shown.
		    	Ion.with(getApplicationContext()).load("DELETE", ServiceURL.serverURL.concat("/Location/").concat(String.valueOf(location.ID)))
		    	.setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password)).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
		            @Override
		            public void onCompleted(Exception e, Response<JsonObject> result) {
		            	dialog.dismiss();
		            
		            	if (HttpResponseHelper.isResponseJsonOk(result)) {
		            		resfreshUser();
		            	}
		            }
		        });
				
		    	// Returning true marks the delete item as consumed; any other menu item goes to
		    	// the base handling.
		    	handled = true;
		        break;
		    default:
		        handled = super.onContextItemSelected(item);
	    }
	    
	    return handled;
	}
}
