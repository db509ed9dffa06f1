/*
 * Fetches admin dashboard counters from the server and hands them back to the dashboard screen.
 * init starts an asynchronous Ion GET against the AdminDashboard endpoint with an Authorization
 * header built from the user's login and password. Gson fills a Statistics object whose field
 * names match the JSON keys. The callback either reports a failure with a toast or stores the
 * result in currentStatistics and notifies the activity, so callers should read currentStatistics
 * only after that notification.
 */
package com.velvidor.model;

import android.content.Context;
import android.widget.Toast;

import com.velvidor.activities.admin.AdminDashboardActivity;
import com.velvidor.utils.SecurityHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.service.ServiceURL;

public class AdminDashboard {
	public class Statistics {
		private String AllSellers;
		private String LastAddedSeller;
		private String LastAddedSellerDate;
		private String AllEscrowOrders;
		
		public String AllOrders;
		
		public String getAllSellers() {
			return AllSellers;
		}
		public void setAllSellers(String allSellers) {
			AllSellers = allSellers;
		}
		public String getLastAddedSeller() {
			return LastAddedSeller;
		}
		public void setLastAddedSeller(String lastAddedSeller) {
			LastAddedSeller = lastAddedSeller;
		}
		public String getLastAddedSellerDate() {
			return LastAddedSellerDate;
		}
		public void setLastAddedSellerDate(String lastAddedSellerDate) {
			LastAddedSellerDate = lastAddedSellerDate;
		}
		public String getAllEscrowOrders() {
			return AllEscrowOrders;
		}
		public void setAllEscrowOrders(String allEscrowOrders) {
			AllEscrowOrders = allEscrowOrders;
		}
		
		public String getAllOrders() {
			return AllOrders;
		}
		public void setAllOrders(String allOrders) {
			AllOrders = allOrders;
		}


	}
	
	/**
	 * Stays null until the first successful response; a failed request leaves it unchanged.
	 */
	public Statistics currentStatistics;

	public void init(final Context context, LocalUser currentUser) throws Exception {
		Ion.with(context)
		.load(ServiceURL.serverURL.concat("AdminDashboard/"))
		.setHeader("Authorization", SecurityHelper.getB64Auth(currentUser.Login, currentUser.Password))
		.as(new com.google.gson.reflect.TypeToken<Statistics>() {})
		.setCallback(new FutureCallback<Statistics>() {
		    @Override
		    public void onCompleted(Exception e, Statistics resObj) {
		    	if (e != null) {
		    		Toast.makeText(context, "Server Error", Toast.LENGTH_LONG).show();
		    		return;
		    	}
		    	currentStatistics = resObj;
		    	((AdminDashboardActivity) context).callBack(0, true);
		    }
		});
		
	}
}
