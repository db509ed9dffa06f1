/*
 * Builds abuse reports against a seller, sends them to the ReportAbuse endpoint with Ion, and can
 * ask the server to withdraw all reports for a seller. The context given to a constructor is used
 * for the network check, the progress dialog and the messages. The JSON and no-argument
 * constructors leave the context null, so their objects cannot send. Each request shows a progress
 * dialog first and dismisses it in the asynchronous callback.
 */
package com.velvidor.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportAbuseModel implements Serializable{
	private int id;
	private int sellerId;
	private String reason;
	Context context;
	
	public ReportAbuseModel(Context context, Seller seller, String reason){
		this.context = context;
		this.setSellerId(seller.ID);
		this.setReason(reason);
	}
	
	public ReportAbuseModel(Context context, Seller seller){
		this.context = context;
		this.setSellerId(seller.ID);
	}
	
	public ReportAbuseModel(){
		
	}
	
	public int getSellerId() {
		return sellerId;
	}
	public void setSellerId(int sellerId) {
		this.sellerId = sellerId;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Reads a report returned by the server. A missing Reason stops parsing before Id is read, and
	 * later fields keep their defaults; the error is only printed.
	 */
	public ReportAbuseModel(JSONObject item){
		try{
			setReason(item.getString("Reason"));
			setId(item.getInt("Id"));
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the reason and seller id as JSON. With no network it shows the network error message
	 * instead and sends nothing.
	 */
	public void makeReport(){
		if(Utils.isNetworkAvailable(context)) {			
			// A fresh copy with only the seller id and reason set is serialized, so the body is
			// built from an object whose context is unset.
			ReportAbuseModel r = new ReportAbuseModel();
			r.setSellerId(this.getSellerId());
			r.setReason(this.getReason());						
			
			final ProgressDialog progressDialog = ControlHelper.showCustomDialog(context, "Sending report...");
			Future<Response<JsonObject>> res = Ion.with(context)
                    .load("POST", ServiceURL.serverURL.concat("ReportAbuse/"))
                    .setJsonObjectBody(r)
                    .asJsonObject()
                    .withResponse();
			
			res.setCallback(new FutureCallback<Response<JsonObject>>() {				
				@Override
				public void onCompleted(Exception e, Response<JsonObject> result) {
					progressDialog.dismiss();
					// Only a transport or parse failure shows the error toast; a reply that
					// arrives is not inspected, whatever its content.
					if (e != null){
						Toast.makeText(context, StringHelper.getErrorMessage(R.string.error_code_10, context), Toast.LENGTH_SHORT).show();
					} 
				}				
			});					
        }
        else {
        	Utils.showMessage(context, context.getResources().getString(R.string.err_network));
        }
	}
	
	/**
	 * Sends a PUT to ReportAbuse/{sellerId} with the seller id as the body and an Authorization
	 * header built from the user's login and password. On completion the dialog is dismissed
	 * whether or not the call failed, and the reply is not read.
	 */
	public void cancelAllReports(LocalUser localUser){
		if(Utils.isNetworkAvailable(context)) {
			final ProgressDialog progressDialog = ControlHelper.showCustomDialog(context, "Cancelling reports ...");
			
			Future<Response<String>> response = Ion.with(context)
					.load("PUT", ServiceURL.serverURL.concat("ReportAbuse/").concat(String.valueOf(this.getSellerId())))
					.setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
					.setStringBody(String.valueOf(this.getSellerId()))
					.asString()
					.withResponse();
			
			response.setCallback(new FutureCallback<Response<String>>() {				
				@Override
				public void onCompleted(Exception e, Response<String> result) {
					progressDialog.dismiss();
				}
			});
		}else{
			Utils.showMessage(context, context.getResources().getString(R.string.err_network));
		}				
	}
}
