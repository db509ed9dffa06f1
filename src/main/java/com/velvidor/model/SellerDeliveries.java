/*
 * Holds a seller's delivery options parsed from JSON; the fixed-rate option is the only one it
 * carries.
 */
package com.velvidor.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SellerDeliveries implements Serializable {

	private SellerDeliveryFixedRate deliveryFixedRate;
	
	public SellerDeliveries(JSONObject json){
		
		try {
			
			// With no DeliveryFixedRate key, or a value that is not an object, the option stays
			// null and hasDeliveryFixedRate reports false.
			if (json.has("DeliveryFixedRate") && json.getJSONObject("DeliveryFixedRate") != null){
			
				SellerDeliveryFixedRate fixed = new SellerDeliveryFixedRate(json.getJSONObject("DeliveryFixedRate"));
				this.setDeliveryFixedRate(fixed);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public SellerDeliveries(){}
	
	public SellerDeliveryFixedRate getDeliveryFixedRate() {
		return deliveryFixedRate;
	}
	
	public boolean hasDeliveryFixedRate(){
		return deliveryFixedRate != null;
	}
	
	public void setDeliveryFixedRate(SellerDeliveryFixedRate val) {
		this.deliveryFixedRate = val;
	}

}
