/*
 * Shows the admin dashboard. init creates an AdminDashboard and starts it with this activity as
 * listener and the local user, and callBack later writes its statistics into three buttons. The
 * click handlers open the seller list or the order list, passing the seller user; for orders they
 * also pass an escrow_filter flag that AdminOrderListActivity turns into its escrow filter.
 */
package com.velvidor.activities.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velvidor.activities.base.BaseAdminActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.contracts.ICallBackListener;
import com.velvidor.model.AdminDashboard;

public class AdminDashboardActivity extends BaseAdminActivity implements ICallBackListener {

	AdminDashboard dashboard;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_admin_dashboard;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action; every other item goes to the base class.
		return id == R.id.action_settings ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void init() {
		dashboard = new AdminDashboard();
		// A throw while starting the dashboard is reported only as a toast, and the screen stays
		// open.
		try {
			dashboard.init(this, localUser);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Server Error", Toast.LENGTH_LONG).show();
		}
	}	
	
	 public void showSellers(View v){
			Intent i = new Intent(this, AdminSellerListActivity.class);
			i.putExtra("sellerUser_obj", sellerUser);
			startActivity(i);
	 }
	 
	public void onClickEscrow(View v){
		Intent i = new Intent(this, AdminOrderListActivity.class);
		i.putExtra("sellerUser_obj", sellerUser);
		// True makes the order list add the escrow filter; false in onClickAllOrders removes any
		// escrow filter left in the list's static filters.
		i.putExtra("escrow_filter", true);
		startActivity(i);
	}
	 
	public void onClickAllOrders(View v){
		Intent i = new Intent(this, AdminOrderListActivity.class);
		i.putExtra("sellerUser_obj", sellerUser);
		i.putExtra("escrow_filter", false);
		startActivity(i);
	}

	@Override
	public void callBack(int code, boolean isSuccess) {
		if(dashboard != null && dashboard.currentStatistics != null){
			
			Button btnSellers = (Button) findViewById(R.id.btnSellers);
			btnSellers.setText(String.format("%1$s SELLERS \nLast added %2$s - %3$s", 
					dashboard.currentStatistics.getAllSellers(),
					dashboard.currentStatistics.getLastAddedSellerDate(),
					dashboard.currentStatistics.getLastAddedSeller()
					));
			
			Button btnEscrowOrders = (Button) findViewById(R.id.btnEscrowOrders);
			btnEscrowOrders.setText(String.format("Escrow orders \nToday: %1$s", 
					dashboard.currentStatistics.getAllEscrowOrders()));
			
			Button btnAllOrders = (Button) findViewById(R.id.btnAllOrders);
			btnAllOrders.setText(String.format("All Orders \nToday: %1$s", 
					dashboard.currentStatistics.getAllOrders()));
		}
	}
}
