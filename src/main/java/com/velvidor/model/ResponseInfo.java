/*
 * Holds the success flag, error code and message parsed from a service reply, preferring a
 * localized string resource for the code over the server's own text.
 */
package com.velvidor.model;

import android.content.Context;

import com.google.gson.JsonObject;

public class ResponseInfo {

	private int success;
	private int code;
	private String message;
	private Context context;
	
	public ResponseInfo(Context context){
		this.context = context;
	}
	
	/**
	 * Requires the Success and Error keys. Code 9 looks up a resource named error_code_9; if no
	 * such string exists, getIdentifier gives 0, getText throws, and the server's ErrorMsg is used
	 * instead.
	 */
	public void getError(JsonObject item){
		success = item.get("Success").getAsInt();
		code = item.get("Error").getAsInt();
		
		try{
    		int id = context.getResources().getIdentifier("error_code_" + String.valueOf(code), "string", context.getPackageName());
    		message = (String) context.getResources().getText(id);
    	}catch(Exception e){
    		message = item.get("ErrorMsg").getAsString();
    	}
	}
	public int getSuccess() {
		return success;
	}
	public void setSuccess(int success) {
		this.success = success;
	}
	public int getMessageCode() {
		return code;
	}
	public void setMessageCode(int messageCode) {
		this.code = messageCode;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String msg) {
		this.message = msg;
	}
}
