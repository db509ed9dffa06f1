/*
 * Describes one altcoin a seller accepts at checkout: which coin, the address to pay to, and
 * whether checkout with it is available. The fields are filled from the server's JSON.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.enums.SupportedAltcoins;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SellerCheckoutAltcoin extends Entity implements Serializable{

	private SupportedAltcoins name;
	private String paymentAddress;
	private boolean checkoutAvailable;
	
	/**
	 * Passes no context to Entity, so Entity's no-argument constructor runs before parsing.
	 */
	public SellerCheckoutAltcoin(JSONObject item){
		InitFromJSON(item);		
	}
	
	public SellerCheckoutAltcoin(Context cntx){
		super(cntx);
	}
	
	public SellerCheckoutAltcoin(){}
	
	/**
	 * Keys are read in the order Name, PaymentAddress, CheckoutAvailable. A missing key keeps the
	 * values already set and leaves the rest at their defaults, and the error is only printed.
	 */
	@Override
	public void InitFromJSON(JSONObject json) {
		
		try {
			setName(SupportedAltcoins.fromString(json.getString("Name")));
			setPaymentAddress(json.getString("PaymentAddress"));
			setCheckoutAvailable(json.getBoolean("CheckoutAvailable"));	
		} catch (JSONException e) {
			e.printStackTrace();			
		}	
	}
	
	public SupportedAltcoins getName() {
		return name;
	}
	public void setName(SupportedAltcoins name) {
		this.name = name;
	}
	public String getPaymentAddress() {
		return paymentAddress;
	}
	public void setPaymentAddress(String paymentAddress) {
		this.paymentAddress = paymentAddress;
	}
	public boolean isCheckoutAvailable() {
		return checkoutAvailable;
	}
	public void setCheckoutAvailable(boolean checkoutAvailable) {
		this.checkoutAvailable = checkoutAvailable;
	}
}
