/*
 * Holds application settings as a string-keyed map, parsed with Gson from the "Settings" member of
 * a server reply. The escrow payment address is one entry in it, and getSettingsString flattens
 * every entry to text.
 */
package com.velvidor.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.service.ServiceURL;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GlobalAppSettings
{
	private String escrowAddress = "EscrowPaymentAddress";
	private String[] settingsString;

	public GlobalAppSettings(JsonObject json)
	{
		if(json != null)
		{
			JsonObject json_settings = json.getAsJsonObject("Settings");
			// Replaces the empty map from the field initializer. Gson returns null for an absent
			// Settings member, which is why the getters test settings for null.
			settings = new Gson().fromJson(json_settings, new TypeToken<HashMap<String, Object>>()
			{
			}.getType());
		}
	}

	public Map<String, Object> settings = new HashMap<String, Object>();
	public String getEscrowPaymentAddress()
	{
		// Returns "" when the map is null or lacks the key.
		return settings != null && settings.containsKey("EscrowPaymentAddress") ? (String) settings.get(escrowAddress) : "";
	}

	public void setEscrowPaymentAddress(String escrowPaymentAddress)
	{
		settings.put(escrowAddress, escrowPaymentAddress);
	}

	public static String getURL()
	{
		return ServiceURL.serverURL.concat("AppSettings/");
	}

	public static String updateSettingURL()
	{
		return ServiceURL.serverURL.concat("AppSettings/");
	}

	/**
	 * Each entry becomes "key:::value", in HashMap iteration order. Gson reads JSON numbers into
	 * Object as Double, so {"Fee": 5} gives "Fee:::5.0". With a null map, the previous array, or
	 * null, is returned.
	 */
	public String[] getSettingsString()
	{
		if(settings != null)
		{
			settingsString = new String[settings.size()];
			Iterator<Map.Entry<String, Object>> it = settings.entrySet().iterator();
			int i = 0;
			while (it.hasNext())
			{
				Map.Entry<String, Object> pair = it.next();
				settingsString[i] = pair.getKey() + ":::" + pair.getValue();
				i++;
			}
		}
		return this.settingsString;
	}

	public void setSettingsString(String settingsString)
	{
	}

}
