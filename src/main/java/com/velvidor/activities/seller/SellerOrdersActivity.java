/*
 * Runs the seller's orders screen: a list fragment sits in one container, a filter fragment can
 * replace it, and a scanned QR code fetches one order from the server and opens its details. init
 * adds the list fragment as the first back-stack entry. onClickFilterOrders pushes the filter
 * fragment on top of it, and onBackPressed pops that fragment or finishes the activity. The public
 * static fields hold filter selections on the class rather than the instance, so they outlive any
 * single activity instance; onCreate resets only the two boolean flags.
 */
package com.velvidor.activities.seller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.velvidor.activities.base.BaseSellerTabActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.callback.FragmentCallBack;
import com.velvidor.enums.PageTypes;
import com.velvidor.fragments.FilterOrdersFragment;
import com.velvidor.fragments.SellerOrdersFragment;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.IntentHelper;
import com.velvidor.model.Order;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class SellerOrdersActivity extends BaseSellerTabActivity implements
		FragmentCallBack {

	/**
	 * Static, so the value stays across activity instances; onCreate does not clear it.
	 */
	public static String dateFilterParams = "";
	private FragmentManager fManager;
	/**
	 * Static selection indexes; like dateFilterParams, they are not reset in onCreate.
	 */
	public static int StatusSelectedIndex = 0;
	public static int TimeSelectedIndex = 0;
	public static boolean isFilterChage = false;
	/**
	 * Set when the filter fragment is pushed and cleared when it is popped, so repeated filter
	 * clicks cannot stack several filter fragments.
	 */
	public static boolean isFilterFragment = false;
	protected int refreshInterval = AppSettings.sellerOrderListrefreshInterval;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageType = PageTypes.Orders;
		// Static flags can still hold values from an earlier instance, and a stale true in
		// isFilterFragment would block the filter button, so both are reset here.
		isFilterChage = false;
		isFilterFragment = false;
	}

	@Override
	protected void init(boolean isRefresh) {
		// The list fragment is added with a back-stack entry, so the count is 1 while only the
		// list shows; onBackPressed relies on this.
		fManager = this.getSupportFragmentManager();
		FragmentTransaction ft = fManager.beginTransaction();

		SellerOrdersFragment fragment = new SellerOrdersFragment();
		ft.addToBackStack(null);
		ft.add(R.id.fragment_container, fragment);

		ft.commit();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_seller_orders;
	}

	/**
	 * Opens the seller's payment address on an external block-explorer page through ACTION_VIEW,
	 * so whichever app handles web links shows it.
	 */
	public void onClickGoBlochain(View view) {
		Uri url = Uri.parse("https://insight.bitpay.com/address/"
				.concat(sellerUser.getUserSeller().PaymentAddress));
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		startActivity(intent);
	}

	public void onClickScanOrder(View view) {
		// The scanner runs as a separate activity, and its result comes back through
		// onActivityResult.
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
	}

	public void onClickFilterOrders(View view) {
		if (!isFilterFragment) {
			isFilterFragment = true;
			// replace with a back-stack entry removes the list fragment, and popping that entry
			// brings the list back.
			FragmentTransaction ft = fManager.beginTransaction();
			FilterOrdersFragment fragment = new FilterOrdersFragment();
			ft.setCustomAnimations(R.anim.enter_from_right,
					R.anim.exit_to_left);
			ft.addToBackStack(null);
			ft.replace(R.id.fragment_container, fragment);
			ft.commit();
		}
	}

	@Override
	public void onProgress(boolean isloading) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		try {
			// parseActivityResult returns null for results that do not belong to the scanner, so
			// other activity results are ignored here; any exception, for example from reading the
			// contents, is only printed.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(
					requestCode, resultCode, intent);
			if (scanResult != null) {
				findOrder(scanResult.getContents().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the network and shows a progress dialog, then GETs the order with Basic auth built
	 * from the local login. On an OK JSON response it opens the details screen; on any other
	 * response it shows message_2. When the callback gets a non-null exception, the dialog is
	 * dismissed and nothing else happens.
	 */
	private void findOrder(String orderAddress) {
		if (Utils.isNetworkAvailable(this)) {
			final ProgressDialog dialog = ControlHelper.showCustomDialog(this,
					R.string.loadingOrder);
			Ion.with(getApplicationContext()).load(Order.getOrderURL(orderAddress)).setHeader("Authorization",
					SecurityHelper.getB64Auth(localUser.Login, localUser.Password)).asJsonObject()
					.withResponse()
					.setCallback(new FutureCallback<Response<JsonObject>>() {
						@Override
						public void onCompleted(final Exception e,
								Response<JsonObject> result) {
							// Dismissed first, so the progress dialog closes on every outcome.
							dialog.dismiss();
							if (e == null) {
								if (HttpResponseHelper.isResponseJsonOk(result)) {
									Order order = new Order(
											result.getResult(), false);
									// An order parsed with an ID of zero or less opens no screen
									// and shows no message.
									if (order.ID > 0) {
										IntentHelper.openSellerOrderDetails(
												SellerOrdersActivity.this,
												order,
												sellerUser);
									}
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											SellerOrdersActivity.this);
									builder.setMessage(R.string.message_2);
									builder.setPositiveButton(
											"Ok",
											new android.content.DialogInterface.OnClickListener() {
												// The handler is empty; the button only closes the
												// alert.
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}

											});

									AlertDialog alertDialog = builder.create();
									alertDialog.show();
								}
							}
						}
					});
		} else {
			Utils.showMessage(this,
					getResources().getString(R.string.err_network));
		}
	}
	
	@Override
	public void onBackPressed()
	{
	    // A count of 2 means the filter fragment is on top of the list, so it is popped and the
	    // flag cleared. At 1, the activity finishes instead of popping the list fragment, which
	    // would leave the container empty.
	    if (fManager.getBackStackEntryCount() > 1)
	    {
	    	isFilterFragment = false;
	    	fManager.popBackStack();
	    }
	    else
	    {
	        finish();
	    }
	}
}
