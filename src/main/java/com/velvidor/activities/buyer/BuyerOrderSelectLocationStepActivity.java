/*
 * Lets the buyer set where an order goes before confirming it. The buyer can pick one of the
 * seller's named locations, scan a code that the seller model resolves on a background thread,
 * open the add-address screen, or skip straight to payment. A picked or scanned location is
 * written into the shared location field, stored in the order, and the order is passed on to the
 * confirmation step.
 */
package com.velvidor.activities.buyer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvidor.activities.base.BaseBuyerActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.DialogHelper;
import com.velvidor.helpers.IntentHelper;
import com.velvidor.model.OrderLocation;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/*
 * Buyer: select location, check if scanned location is registered one
 */
public class BuyerOrderSelectLocationStepActivity extends BaseBuyerActivity {

    OrderLocation location;
    Button btLocationAddAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The add-address button is hidden when the seller has no shipping, and the location area
        // when the seller has no locations.
        if (!order.Seller.hasShippingEnabled()) {
        	btLocationAddAddress = (Button) findViewById(R.id.btLocationAddAddress);
        	btLocationAddAddress.setVisibility(View.GONE);
        }
        LinearLayout llLocationHolder = (LinearLayout)findViewById(R.id.llLocationHolder);
        llLocationHolder.setVisibility( !order.Seller.hasLocations() ? View.GONE : View.VISIBLE);        
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_buyer_select_location_step;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // parseActivityResult yields null for results that did not come from the scanner; any
            // exception while reading the scan is printed and the screen stays.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                DoWorkAfterScan(scanResult.getContents().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void btnLocationSkip(View v) {
		// Skipping passes the order on to payment without a location.
		startActivity(IntentHelper.getPaymentIntent(getApplicationContext(), order));
    }
    
    public void btnAddLocation (View v) {
        Intent i = new Intent(getApplicationContext(),BuyerOrderLocationStepActivity.class);
        i.putExtra("order_obj", order);
        startActivity(i);
    }

    public void btnLocationSelect(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.selectlocation)
                .setItems(order.Seller.getLocationsAsStringArray(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        location = new OrderLocation();
                        // which indexes a freshly built array of names, and the location is then
                        // looked up by that name; for example which 1 picks the second name shown.
                        location.SellerLocation = order.Seller.FindLocationByName(order.Seller.getLocationsAsStringArray()[which]);
                        locationFound(location);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void btnLocationScan(View v) {
        ShowScanner();
    }

    private void locationFound(OrderLocation loc) {
        // The location is stored in the order before the order is put into the intent, so the
        // confirmation step receives it.
        order.setOrderShippingLocation(loc);        
        Intent i = new Intent(getApplicationContext(),BuyerOrderConfirmationStepActivity.class);
        i.putExtra("order_obj", order);

		startActivity(i);
    }

    private void DoWorkAfterScan(String addr) {
        new ScanLocation(this, addr).execute();
    }
    
	/**
	 * Resolves a scanned address off the main thread; the constructor resets the shared location
	 * field before the lookup fills it.
	 */
	public class ScanLocation extends AsyncTask<String, Void, Boolean> {
        ProgressDialog dialog;
        Activity activity;
        String address;

        public ScanLocation(Activity _activity, String _address) {
            activity = _activity;
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            address = _address;
            location = new OrderLocation();
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A lookup error shows an alert and keeps the buyer on this screen; otherwise the flow
            // goes on as for a picked location.
            if (location.SellerLocation.HasError()) {
                dialog.dismiss();
                DialogHelper.ShowScanAlertError(activity, location.SellerLocation.getErrorMessage());
            } else {
                locationFound(location);
            }
            dialog.dismiss();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Runs on the background thread; the result is always true, and success is read from
            // the error state of SellerLocation.
            location.SellerLocation = order.Seller.getLocation(address, getApplicationContext());
            return true;
        }

    }


}
