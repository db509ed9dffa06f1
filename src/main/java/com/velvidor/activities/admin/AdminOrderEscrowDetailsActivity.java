/*
 * Lets an admin record an escrow transaction for one order and mark the order Escrow_Paid. init
 * reads the order from the intent, fills the ID, date, status and escrow views, and wires the save
 * button. Saving copies the text into the order, changes its status and POSTs the order JSON to
 * the order's admin status URL. On an ok response the screen returns RESULT_OK to its caller and
 * finishes.
 */
package com.velvidor.activities.admin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvidor.activities.base.BaseAdminActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.contracts.ICallBackListener;
import com.velvidor.customControls.OrderStatusCircleTextView;
import com.velvidor.enums.OrderStatuses;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.Order;
import com.velvidor.utils.SecurityHelper;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class AdminOrderEscrowDetailsActivity extends BaseAdminActivity implements ICallBackListener {

	Button btnOrderDetailsSave;
	Order order;
	TextView tvOrderDetailsStatus;
	OrderStatusCircleTextView tvOrderStatusCircle;
	
	TextView etEscrowTx;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void callBack(int code, boolean isSuccess){
		
	}
	
	/**
	 * Reads order_obj only while order is null, so a later call keeps the same, possibly edited,
	 * object. init needs a non-null order after this, because every line that follows dereferences
	 * it.
	 */
	private void initOrder(){
		if(order == null)
			order = (Order) getIntent().getSerializableExtra("order_obj");
	}
	
	@Override
	protected int getLayoutResourceId(){
		return R.layout.activity_admin_order_escrow_details;
	}
	
	@Override
	protected void init() {
		initOrder();
		setTextViewText(R.id.tvOrderDetailsOrderID, 			String.format("Order# %1$s", Integer.toString(order.ID)));
		setTextViewText(R.id.tvOrderDetailsDate, 				DateTimeHelper.getDateTimeStringByFormat(order.CreatedDate, "dd MMM yyyy hh:mm"));
		
		//status area
		tvOrderDetailsStatus = (TextView) findViewById(R.id.tvOrderDetailsStatus);
		tvOrderDetailsStatus.setText(order.Status.StatusName.getName());
		
		tvOrderStatusCircle = (OrderStatusCircleTextView) findViewById(R.id.tvOrderStatusCircle);
		tvOrderStatusCircle.setContent(order);
		
		btnOrderDetailsSave = (Button) findViewById(R.id.btnOrderDetailsSave);
		// Save is hidden once the order is Escrow_Paid or Completed, so a paid or finished order
		// can't be saved again from here; any other status shows it.
		btnOrderDetailsSave.setVisibility(order.Status.StatusName == OrderStatuses.Escrow_Paid || order.Status.StatusName == OrderStatuses.Completed ? View.GONE : View.VISIBLE);
		
		etEscrowTx = (TextView) findViewById(R.id.etEscrowTx);
		etEscrowTx.setText(order.escrowTx);
		
		btnOrderDetailsSave.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							// The order is changed in memory before the request, so the JSON that
							// is sent carries the new transaction text and the Escrow_Paid status.
							order.escrowTx = etEscrowTx.getText().toString();
							order.Status.changeTo(OrderStatuses.Escrow_Paid.getText());
							SaveOrderDetails();
						}
					});
	}
	
	private void SaveOrderDetails(){
		String url = order.getUpdateStatusUrlAdmin(); 
		String action = "POST";
		final ProgressDialog dialog = ControlHelper.showCustomDialog(this, R.string.updatingorder);
		 
		Ion.with(getApplicationContext())
		.load(action, url)
		.setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
		.setJsonObjectBody(order.getJson(getApplicationContext()))
		.asJsonObject()
        .withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {
			
         @Override
         public void onCompleted(Exception e, Response<JsonObject> result) {
        	// Dismissed at the top of the callback, so the dialog closes on success and on failure
        	// alike.
        	dialog.dismiss();
        	if(e == null){
        		result.getHeaders();
        		// Only a request with no exception and an ok JSON body sets RESULT_OK and
        		// finishes. Any other result leaves the screen open with no message.
        		if(HttpResponseHelper.isResponseJsonOk(result)){
        			Intent intent = new Intent();
        			 setResult(RESULT_OK, intent);
        			 finish();
        		}
        	}
         }
        
     });
	}
}
