/*
 * Lets a seller enter shipping company, tracking number and notes for each item of an order and
 * posts them as Shipped tracking records. init takes the order from the intent and, on first run,
 * starts loading shipping companies; the list is built by initOrderItems only once callBack
 * reports that load succeeded. Each row is drawn by the inner adapter, which can copy the first
 * row's entries to the others. onClickSaveTracking reads the rows back into order.Items, posts the
 * result and finishes with RESULT_OK on success.
 */
package com.velvidor.activities.seller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.contracts.ICallBackListener;
import com.velvidor.enums.OrderItemTrackingStatus;
import com.velvidor.enums.UserRoles;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;
import com.velvidor.model.OrderItemTracking;
import com.velvidor.model.ShippingCompany;
import com.velvidor.model.ShippingInfo;
import com.velvidor.utils.SecurityHelper;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class SellerOrderTrackingActivity extends BaseActionBarProtectedActivity implements ICallBackListener {
	/**
	 * Shipping companies offered by each row's company dropdown; loadAll receives this activity,
	 * and callBack reacts to its result code.
	 */
	ShippingCompany shippingCompany;
	ListView lvOrderItems;
	Order order;
	private SellerOrderItemsTrackingAdapter orderItemsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cntx = this;
	}

	@Override
	protected void init() {

		// Order passed in as a serializable extra under "order_obj"; kept if init runs again.
		if (order == null)
			order = (Order) getIntent().getSerializableExtra("order_obj");

		lvOrderItems = (ListView) findViewById(R.id.lvOrderItems);

		// The items wait for the company list: on a failed load callBack does nothing and the list
		// stays empty.
		if (shippingCompany == null) {
			shippingCompany = new ShippingCompany();
			shippingCompany.loadAll(SellerOrderTrackingActivity.this);
		} else {
			initOrderItems();
		}

	}

	private void initOrderItems() {
		TextView tvOrderDetailsLocation = (TextView) findViewById(R.id.tvOrderDetailsLocation);
		// A buyer location wins over a seller location; with neither the view keeps its layout
		// text.
		if (order.hasBuyerLocation()) {
			tvOrderDetailsLocation.setText(Html.fromHtml(order.OrderLocation.getBuyerLocationMultiRowString()));
		}
		else if (order.hasSellerLocation()){
			tvOrderDetailsLocation.setText(order.OrderLocation.SellerLocation.getName());
		}
		orderItemsAdapter = new SellerOrderItemsTrackingAdapter(this, order.Items);
		lvOrderItems.setAdapter(orderItemsAdapter);
		Button btnOrderSentConfirm = (Button) findViewById(R.id.btnOrderSentConfirm);
		// A global admin gets no confirm button; for others, an order whose items are all shipped
		// gets the update label instead.
		if (sellerUser.IsInRole(UserRoles.Global_Admin)) {
			btnOrderSentConfirm.setVisibility(View.GONE);
		} else if (order.isAllShipped()) {
			btnOrderSentConfirm.setText(getResources().getString(R.string.updateOrderSent));
		}

	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_seller_order_tracking;
	}

	/**
	 * Walks the items and reads each one's row view, which only rows on screen have; items whose
	 * row is scrolled off are left as they are.
	 */
	public void onClickSaveTracking(View view) {
		View v;
		for (int i = 0; i < lvOrderItems.getCount(); i++) {
			// Child views are indexed from the first visible row, so item i is child i minus that
			// position; e.g. with row 3 at the top, item 5 is child 2 and item 1 gives -2, for
			// which getChildAt returns null.
			v = lvOrderItems.getChildAt(i - lvOrderItems.getFirstVisiblePosition());
			if (v == null)
				continue;
			EditText etTrackingNumber = (EditText) v.findViewById(R.id.etTrackingNumber);
			Button btnCompanyName = (Button) v.findViewById(R.id.btnCompanyName);
			EditText etShippingNotes = (EditText) v.findViewById(R.id.etShippingNotes);
			// The button shows the placeholder string until a company is picked; that text is sent
			// as an empty company.
			String s = (!btnCompanyName.getText().toString().equals(getResources().getString(R.string.shippingService))) ? btnCompanyName.getText().toString() : "";
			// Each visible item is marked Shipped with whatever its fields hold, empty ones
			// included.
			order.Items.get(i).setTracking(OrderItemTrackingStatus.Shipped,
					s,
					etTrackingNumber.getText().toString(), etShippingNotes.getText().toString());
		}
		ArrayList<OrderItemTracking> tracking = order.getTracking(OrderItemTrackingStatus.Shipped);
		// Nothing is posted when no item carries Shipped tracking.
		if (tracking.size() > 0) {

			final ProgressDialog progressDialog = ControlHelper.showCustomDialog(SellerOrderTrackingActivity.this, getResources().getString(R.string.updating));
			Ion.with(SellerOrderTrackingActivity.this)
					.load("POST", OrderItemTracking.getPostNewTrackURL())
					.setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
					.setJsonObjectBody(tracking)
					.asJsonObject()
					.withResponse()
					.setCallback(new FutureCallback<Response<JsonObject>>() {
						@Override
						public void onCompleted(Exception e, Response<JsonObject> result) {
							// The dialog is dismissed on every outcome; on an error or rejected
							// response the screen stays open with the entries kept.
							progressDialog.dismiss();
							if (e == null) {
								result.getHeaders();
								if (HttpResponseHelper.isResponseJsonOk(result)) {
									Intent intent = new Intent();
									setResult(RESULT_OK, intent);
									finish();
								}
							}
						}
					});
		}

	}

	@Override
	public void callBack(int code, boolean isSuccess) {
		// Only a successful shipping company load builds the list; other codes are ignored.
		if (code == ShippingCompany.CALLBACK_SHIPPING_COMPANY) {
			if (isSuccess) {
				initOrderItems();
			}
		}
	}

	/**
	 * Row adapter over order.Items; values is the same list the save loop indexes.
	 */
	public class SellerOrderItemsTrackingAdapter extends ArrayAdapter<OrderItem> {
		List<OrderItem> values;

		public SellerOrderItemsTrackingAdapter(Context cntx, List<OrderItem> list) {
			super(cntx, R.layout.seller_order_tracking_item, list);

			values = list;
		}

		/**
		 * Fills rows from index 1 onward, leaving the first row as the source; like saving, it
		 * reaches only rows on screen, using the same first-visible offset.
		 */
		private void copyTrackingToAllItems(String company, String trackNumber, String notes) {
			View v;
			//copy tracking number to all views on screen
			for (int i = 1; i < lvOrderItems.getCount(); i++) {
				v = lvOrderItems.getChildAt(i - lvOrderItems.getFirstVisiblePosition());
				if (v == null)
					continue;
				EditText etTrackingNumber = (EditText) v.findViewById(R.id.etTrackingNumber);
				etTrackingNumber.setText(trackNumber);
				Button btnCompanyName = (Button) v.findViewById(R.id.btnCompanyName);
				btnCompanyName.setText(company);
				EditText etShippingNotes = (EditText) v.findViewById(R.id.etShippingNotes);
				etShippingNotes.setText(notes);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			LayoutInflater mInflater = SellerOrderTrackingActivity.this.getLayoutInflater();
			// A fresh row is inflated on every call and convertView is not reused, so typed text
			// lives only in the view currently on screen.
			View view = mInflater.inflate(R.layout.seller_order_tracking_item, container, false);

			final OrderItem orderItem = values.get(position);
			ImageView imgProductListImage = (ImageView) view.findViewById(R.id.imgProductDefaultImage);
			final EditText etShippingNotes = (EditText) view.findViewById(R.id.etShippingNotes);
			TextView txtName = (TextView) view.findViewById(R.id.tvOrderItemProductName);
			final EditText etTrackingNumber = (EditText) view.findViewById(R.id.etTrackingNumber);
			final CheckBox chUseForOther = (CheckBox) view.findViewById(R.id.chUseForOther);
			TextView tvShipDate = (TextView) view.findViewById(R.id.tvShipDate);
			TextView tvReceivedDate = (TextView) view.findViewById(R.id.tvReceivedDate);
			final Button btnCompanyName = (Button) view.findViewById(R.id.btnCompanyName);

			txtName.setText(orderItem.ProductName);
			// Shipped items show their saved data and dates; items not yet shipped start blank.
			if (orderItem.hasStatus(OrderItemTrackingStatus.Shipped)) {
				ShippingInfo shippingInfo = orderItem.findShippingInfo();
				if (shippingInfo != null) {
					etTrackingNumber.setText(shippingInfo.getTrackingNumber());
					etShippingNotes.setText(shippingInfo.getNote());
					btnCompanyName.setText((shippingInfo.getCompany() != null) ? shippingInfo.getCompany().CompanyName : "");
					tvShipDate.setVisibility(View.VISIBLE);
					tvShipDate.setText("Shipped on ".concat(DateTimeHelper.getDateTimeStringByFormat(shippingInfo.getCreatedDate(), "dd MMM yyyy hh:mm")));
				}
				OrderItemTracking received = orderItem.findTrackingItem(OrderItemTrackingStatus.Received);
				if (received != null) {
					tvReceivedDate.setVisibility(View.VISIBLE);
					tvReceivedDate.setText("Received on ".concat(DateTimeHelper.getDateTimeStringByFormat(received.getCreatedDate(), "dd MMM yyyy hh:mm")));
				}
			} else {
				// Only the first row of a multi-item order offers copying its entries; checking
				// the box copies once, and unchecking changes nothing.
				if (position == 0 && order.Items.size() > 1) {
					chUseForOther.setVisibility(View.VISIBLE);

					chUseForOther.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (chUseForOther.isChecked()) {
								copyTrackingToAllItems((!btnCompanyName.getText().toString().equals(getResources().getString(R.string.shippingService))) ? btnCompanyName.getText().toString() : "",
										etTrackingNumber.getText().toString(), etShippingNotes.getText().toString());
							}
						}
					});
				}
			}

			btnCompanyName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is passed as the dropdown's target; save and copy read the chosen
					// company back from its text.
					ControlHelper.ShowDropDown(SellerOrderTrackingActivity.this, "Shipping Company", shippingCompany.getNames(), btnCompanyName, 3, "no-select");

				}
			});

			// Items with an image load a list thumbnail asynchronously; others show the no-image
			// drawable.
			if (orderItem.hasImage()) {
				Ion.with(getContext())
						.load(ImageHelper.getImageURLThumbList(orderItem.ImageName))
						.withBitmap()
						.intoImageView(imgProductListImage);
			} else {
				imgProductListImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_no_image_available));
			}

			return view;
		}
	}
}
