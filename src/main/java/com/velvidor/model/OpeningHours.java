/*
 * Weekly opening hours, with one WeekDay per day. Every day starts as a default WeekDay, and the
 * JSON constructor overwrites a day only when its capitalised key, such as "Monday", is present.
 * isDisabled defaults to false and is not read from JSON.
 */
package com.velvidor.model;

import com.velvidor.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OpeningHours implements Serializable
{
	public WeekDay monday;
	public WeekDay tuesday;
	public WeekDay wednesday;
	public WeekDay thursday;
	public WeekDay friday;
	public WeekDay saturday;
	public WeekDay sunday;
	public boolean isDisabled = false;

	public OpeningHours()
	{
		init();
	}

	/**
	 * Both constructors call this, so each day field is set before any JSON is applied.
	 */
	private void init()
	{
		monday = new WeekDay("monday");
		tuesday = new WeekDay("tuesday");
		wednesday = new WeekDay("wednesday");
		thursday = new WeekDay("Thursday");
		friday = new WeekDay("Friday");
		saturday = new WeekDay("Saturday");
		sunday = new WeekDay("Sunday");
	}

	public OpeningHours(JSONObject json)
	{
		init();
		try
		{
			// Days are read Monday to Sunday. A JSONException, such as a day given as something
			// other than an object, ends reading there, so later days keep their defaults.
			if (JSONHelper.IsNodeExist(json, "Monday"))
			{
				monday.init(json.getJSONObject("Monday"));
			}
			if (JSONHelper.IsNodeExist(json, "Tuesday"))
			{
				tuesday.init(json.getJSONObject("Tuesday"));
			}
			if (JSONHelper.IsNodeExist(json, "Wednesday"))
			{
				wednesday.init(json.getJSONObject("Wednesday"));
			}
			if (JSONHelper.IsNodeExist(json, "Thursday"))
			{
				thursday.init(json.getJSONObject("Thursday"));
			}
			if (JSONHelper.IsNodeExist(json, "Friday"))
			{
				friday.init(json.getJSONObject("Friday"));
			}
			if (JSONHelper.IsNodeExist(json, "Saturday"))
			{
				saturday.init(json.getJSONObject("Saturday"));
			}
			if (JSONHelper.IsNodeExist(json, "Sunday"))
			{
				sunday.init(json.getJSONObject("Sunday"));
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

}
