/*
 * Holds a seller's fixed delivery charges: a base rate and a per-item rate for home and for
 * international shipping. It also holds the country and whether international delivery is offered.
 * Amounts are kept as BigDecimal, built from the decimal strings the server sends. The static
 * helpers give the Delivery endpoint URL for updating these settings.
 */
package com.velvidor.model;

import com.velvidor.helpers.StringHelper;
import com.service.ServiceURL;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class SellerDeliveryFixedRate implements Serializable {

	private BigDecimal rate;
	private BigDecimal rateForItem;
	private boolean hasIntenationalDelivery;
	private BigDecimal internationalRate;
	private BigDecimal internationalRateForItem;
	private String country;
	
	public BigDecimal getRate() {
		return this.rate;
	}
	
	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}
	
	/**
	 * Parses text such as "2.50" exactly; text that is not a decimal number throws
	 * NumberFormatException.
	 */
	public void setRate(String rate){
		this.rate = new BigDecimal(rate);
	}
	
	public BigDecimal getRateForItem() {
		return this.rateForItem;
	}
	
	public void setRateForItem(BigDecimal rate) {
		this.rateForItem = rate;
	}
	
	public void setRateForItem(String rate){
		this.rateForItem = new BigDecimal(rate);
	}
	
	public boolean isHasIntenationalDelivery() {
		return hasIntenationalDelivery;
	}

	public void setHasIntenationalDelivery(boolean hasIntenationalDelivery) {
		this.hasIntenationalDelivery = hasIntenationalDelivery;
	}

	public BigDecimal getInternationalRate() {
		return internationalRate;
	}

	public void setInternationalRate(BigDecimal internationalRate) {
		this.internationalRate = internationalRate;
	}
	
	public void setInternationalRate(String internationalRate) {
		this.internationalRate = new BigDecimal(internationalRate);
	}

	public BigDecimal getInternationalRateForItem() {
		return internationalRateForItem;
	}

	public void setInternationalRateForItem(BigDecimal internationalRateForItem) {
		this.internationalRateForItem = internationalRateForItem;
	}
	
	public void setInternationalRateForItem(String internationalRateForItem) {
		this.internationalRateForItem = new BigDecimal(internationalRateForItem);
	}
	
	/**
	 * Reads the keys in a fixed order, and a missing key stops the rest, leaving later fields
	 * unset. Only JSONException is caught, so a non-numeric rate string propagates as
	 * NumberFormatException.
	 */
	public SellerDeliveryFixedRate(JSONObject json){
		try {

			this.setRate(new BigDecimal(json.getString("Rate")));
			this.setRateForItem(new BigDecimal(json.getString("RateForItem")));
			this.setInternationalRate(new BigDecimal(json.getString("InternationalRate")));
			this.setInternationalRateForItem(new BigDecimal(json.getString("InternationalRateForItem")));			
			this.setCountry(json.getString("Country"));
			this.setHasIntenationalDelivery(json.getBoolean("HasIntenationalDelivery"));			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public SellerDeliveryFixedRate(){}

	public String getCountry() {
		return country;
	}

	/**
	 * Null or empty values are ignored and the current country is kept.
	 */
	public void setCountry(String country) {
		if (StringHelper.isNullOrEmpty(country) == false){
			this.country = country;	
		}		
	}
	
	public static String getUpdateURL(){
		return ServiceURL.serverURL.concat("Delivery/");
	}

	/**
	 * For seller 42 this is the server URL followed by Delivery/42.
	 */
	public static String getUpdateURL(int sellerId){
		return ServiceURL.serverURL.concat("Delivery/").concat(String.valueOf(sellerId));
	}	
}
