/*
 * Parses a seller location reply into an Entity with a name, and marks it initialized only when
 * the reply reports success.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.browser.v1.R;
import com.velvidor.enums.EntityTypes;
import com.service.ServiceResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SellerLocation extends Entity implements Serializable{
	
	private String name;

	public SellerLocation(JSONObject item, Context cntx){
		super(cntx);
		InitFromJSON(item);
	}
	
	public SellerLocation(JSONObject item){
		InitFromJSON(item);
	}
	
	public SellerLocation(Context cntx){
		super(cntx);
	}
	
	@Override
	public void InitFromJSON(JSONObject json) {
		try {
			// Success must be the string "1". Any other value records error_code_9 and leaves
			// IsInit as it was.
			if (json.getString(ServiceResponse.KEY_SUCCESS) != null && json.getString(ServiceResponse.KEY_SUCCESS).equals("1") ){
				
				Type = EntityTypes.fromString(json.getString("EType"));
				Address = json.getString("Address");
				this.setName(json.getString("Name"));
				ID = Integer.parseInt(json.getString("ID"));					
				IsInit = true;
				}
			else{
				setErrorCode(R.string.error_code_9);								
				}
		} catch (JSONException e) {
			// A missing key or malformed JSON marks the entity uninitialized and records
			// error_code_2. Fields read before the failure keep their new values.
			e.printStackTrace();
			IsInit = false;
			setErrorCode(R.string.error_code_2);			
		}	
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
