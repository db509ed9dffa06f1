/*
 * addMessageActivity builds an activity of type Message for an order. It then posts that activity
 * as JSON to the SellerActivity endpoint, using the credentials of the locally stored user.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.enums.ActivityTypes;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.koushikdutta.ion.Ion;
import com.service.ServiceURL;

import java.io.Serializable;

public class SellerActivity implements Serializable{
	private int entityId;
	private ActivityTypes activityType;
	private int activityTypeId;
	
	public SellerActivity(){
		
	}
	
	/**
	 * The request's result is never observed. With no network nothing is sent and nothing is
	 * reported.
	 */
	private void addActivity(Context context){
		LocalUser _user = new LocalUser(context);
		if(Utils.isNetworkAvailable(context)){
			Ion.with(context)
			   .load("POST", ServiceURL.serverURL.concat("SellerActivity"))
			   .setHeader("Authorization", SecurityHelper.getB64Auth(_user.Login, _user.Password))
			   .setJsonObjectBody(this)
			   .asJsonObject();
		}
	}
	
	public static void addMessageActivity(Context context, int orderId){
		SellerActivity sellerActivity = new SellerActivity();
		sellerActivity.setEntityId(orderId);
		sellerActivity.setActivityType(ActivityTypes.Message);
		sellerActivity.addActivity(context);
	}
	
	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public ActivityTypes getActivityType() {
		return activityType;
	}
	/**
	 * Keeps the numeric type id in step with the enum, which is why the id setter is private. A
	 * null type throws before either field changes.
	 */
	public void setActivityType(ActivityTypes activityType) {
		this.setActivityTypeId(activityType.getValue());
		this.activityType = activityType;
	}
	public int getActivityTypeId() {
		return activityTypeId;
	}
	private void setActivityTypeId(int activityTypeId) {
		this.activityTypeId = activityTypeId;
	}
}
