/*
 * Builds server URLs from a single base address. The public static fields append fixed paths to
 * that base once, when the class loads. The entity methods fill the (entity) and (id) placeholders
 * of a template with an entity type's text and an id. The direct link is built from string
 * resources instead and always uses http.
 */
package com.service;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.velvidor.browser.v1.R;
import com.velvidor.enums.EntityTypes;
import com.velvidor.model.Entity;

public class ServiceURL 
{
	private static String base_url = "203.0.113.4";
	
	/**
	 * A set system property replaces the whole base, including the scheme. Otherwise, devices
	 * below API 22 get http and newer ones get https.
	 */
	private static String getBaseUrl()
	{
		if (System.getProperty("velvidor.server") != null)
			return System.getProperty("velvidor.server");
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) ? "http://" + base_url : "https://" + base_url;
	}
	
	private static String entityByID = getBaseUrl().concat("/Web/api/(entity)/(id)");
	public static String serverURL = getBaseUrl().concat("/Web/api/");
	public static String productIconsURL = getBaseUrl().concat("/Images/ProductIcons/");
	public static String altcoinsIconsURL = getBaseUrl().concat("/Images/Altcoins/");
	public static String sellerIconsURL = getBaseUrl().concat("/Images/SellerIcons/");
	public static String productDownloadURL = getBaseUrl().concat("/Images/ProductDownloads/");
	
	public static String KEY_ID = "id";
	public static String KEY_ADDRESS = "address";
	
	public static String getEntityByIdURL(EntityTypes type, int id)
	{
		return getEntityByIdURL(type, Integer.toString(id));
	}
	
	public static String getSubEntityByIdURL(EntityTypes type, String id, EntityTypes subType, String subID)
	{
		// The %1s, %2s and %3s specifiers only set a minimum width of one to three characters. The
		// result is the entity URL followed by /subtype-text/subID.
		return String.format("%1s/%2s/%3s", getEntityByIdURL(type, id), subType.getText(), subID);
	}
	
	public static String getEntityByIdURL(EntityTypes type, String id)
	{
		// An empty or null id is replaced with nothing, leaving a URL that ends in /api/<entity>/.
		// Checking first keeps a null id from reaching replace.
		if(!TextUtils.isEmpty(id))
			return entityByID.replace("(entity)", type.getText()).replace("(id)", id);
		else
			return entityByID.replace("(entity)", type.getText()).replace("(id)", "");
	}
	
	public static String getDirectLink(Entity entity, Context context)
	{
		return "http://".concat(context.getResources().getString(R.string.directLinkURL)).concat(context.getResources().getString(R.string.directLinkPrefix)).concat(entity.Type.getText()).concat("/").concat(entity.Address);
	}
}
