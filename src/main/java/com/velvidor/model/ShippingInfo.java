/*
 * Holds a shipment record parsed from server JSON: its id, creation time parsed by DateTimeHelper,
 * notes, tracking number and an optional nested carrier built with the ShippingCompany JSON
 * constructor. Apart from that constructor it only has plain getters and setters.
 */
package com.velvidor.model;

import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.JSONHelper;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippingInfo implements Serializable {

	private int id;
	/**
	 * Stays null when the JSON has no "Company" node.
	 */
	private ShippingCompany company;
	private String trackingNumber;
	private String note;
	private Calendar createdDate;

	public ShippingInfo() {

	}

	public ShippingInfo(JSONObject json) {
		// Fields are read in order and any missing key throws, so a missing "Notes" leaves the
		// note, tracking number and company unset; the exception is printed, not rethrown.
		try {
			setId(json.getInt("Id"));
			setCreatedDate(DateTimeHelper.getDateTime(json.getString("Created")));
			setNote(json.getString("Notes"));
			setTrackingNumber(json.getString("TrackingNumber"));
			// The presence check lets a shipment without a carrier still parse, leaving company
			// null.
			if (JSONHelper.IsNodeExist(json, "Company")) {
				JSONObject json_company = json.getJSONObject("Company");
				if (json_company != null) {
					setCompany(new ShippingCompany(json_company));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getTrackingNumber() {
		return trackingNumber;
	}

	public void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;

	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public ShippingCompany getCompany() {
		return company;
	}

	public void setCompany(ShippingCompany company) {
		this.company = company;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Calendar getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Calendar createdDate) {
		this.createdDate = createdDate;
	}
}
