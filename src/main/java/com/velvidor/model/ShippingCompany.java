/*
 * Represents one shipping carrier parsed from JSON, and also loads and holds the full carrier
 * list. loadAll fetches the list asynchronously with Ion, stores it in allCompanies and then
 * notifies the Context, which is cast to ICallBackListener, with CALLBACK_SHIPPING_COMPANY and a
 * success flag. getAllCompanies and getNames read that stored list, so they only see data after
 * that callback has fired.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.contracts.ICallBackListener;
import com.velvidor.helpers.StringHelper;
import com.velvidor.utils.Utils;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.service.ServiceURL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippingCompany  implements Serializable {

	/**
	 * Set only by loadAll's callback; stays null before then and after a failed request.
	 */
	private List<ShippingCompany> allCompanies;
	public int Id;
	public String CompanyName;
	public String TrackingUrl;

	/**
	 * Passed to the listener so it can tell this load's callback apart from others.
	 */
	public static int CALLBACK_SHIPPING_COMPANY = 2;

	public ShippingCompany() {
	}

	/**
	 * Keys are read in order; a missing key throws, so fields after it keep their defaults and the
	 * exception is only printed.
	 */
	public ShippingCompany(JSONObject json) {
		try {
			Id = json.getInt("Id");
			CompanyName = json.getString("CompanyName");
			TrackingUrl = json.getString("TrackingUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<ShippingCompany> getAllCompanies() {

		return allCompanies;
	}

	public void loadAll(final Context context) {
		// With no network, no request is made and the listener is never called.
		if (Utils.isNetworkAvailable(context)) {
			String url = ServiceURL.serverURL.concat("ShippingCompany/");
			// The anonymous TypeToken subclass keeps the generic list type so Gson can parse the
			// response body into ShippingCompany objects.
			Ion.with(context).load(url).as(new TypeToken<List<ShippingCompany>>() {
			}).setCallback(new FutureCallback<List<ShippingCompany>>() {
				@Override
				public void onCompleted(Exception e, List<ShippingCompany> resObj) {
					// On error resObj is null, so the listener receives false; the context must
					// implement ICallBackListener or the cast throws ClassCastException.
					allCompanies = resObj;
					ICallBackListener listener = (ICallBackListener) context;
					listener.callBack(CALLBACK_SHIPPING_COMPANY, (allCompanies != null));
				}
			});
		}
	}

	/**
	 * Returns an empty list until loadAll has succeeded; names keep the server's order.
	 */
	public List<String> getNames() {
		List<String> ret = new ArrayList<String>();
		if (allCompanies != null) {
			for (ShippingCompany item : allCompanies) {
				ret.add(item.CompanyName);
			}
			return ret;
		}

		return ret;
	}

	public String getCompanyLink(String trackNumber) {
		if (StringHelper.isNullOrEmpty(TrackingUrl)) {
			return CompanyName;
		}
		// The tracking number is appended directly to TrackingUrl, so a URL ending in "?num=" with
		// "123" links to "...?num=123", with CompanyName as the link text.
		return String.format("<a href='%1$s'>%2$s</a>", TrackingUrl.concat(trackNumber), CompanyName);
	}

}
