/*
 * Stores one day's opening schedule as minutes since midnight. The setters take hours and minutes,
 * init reads minute counts from JSON, and the getters format the stored values back into 12-hour
 * text.
 */
package com.velvidor.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WeekDay implements Serializable {

	/**
	 * Minutes since midnight; 8:00 is stored as 480.
	 */
	public int openHours;
	public String dayname;
	public int closedHours;
	public boolean isClosed;

	public WeekDay(String name) {
		dayname = name;
	}

	public void setIsClosed(boolean close) {
		isClosed = close;
	}

	public boolean getIsClosed() {
		return isClosed;
	}

	public void setOpenHours(int hours, int minute) {
		// For example, (9, 30) gives 9 * 60 + 30 = 570.
		openHours = (hours * 60) + minute;
	}

	public void setClosetHours(int hours, int minute) {
		closedHours = (hours * 60) + minute;

	}

	/**
	 * 1080 gives hour 18, shifted to 6 with " PM", producing "6 : 00 PM"; 750 keeps hour 12,
	 * producing "12 : 30 PM"; minutes under 10 are zero-padded, so 5 becomes "05".
	 */
	private String getFormatedTime(int minutes) {

		int hour = minutes / 60;
		int min = minutes % 60;
		String am_pm = "";
		if (hour >= 12) {
			if (hour > 12) {
				hour -= 12;
			}
			am_pm = " PM";
		} else {
			am_pm = " AM";
		}
		String hourStr = String.valueOf(hour);
		String minStr = (min < 10) ? "0".concat(String.valueOf(min)).concat(am_pm) : String.valueOf(min).concat(am_pm);

		return hourStr.concat(" : ").concat(minStr);
	}

	public String getOpenHours() {

		return getFormatedTime(openHours);
	}

	public String getClosedHours() {
		return getFormatedTime(closedHours);
	}

 
	/**
	 * Convert json to week day object.
	 * 
	 * <pre>
	 * { "OpenHours": "480", "ClosedHours": "1080", "IsClosed": false}
	 * </pre>
	 */
	public void init(JSONObject json) {
		try {
			// The values arrive as strings and are parsed here; a non-numeric value throws
			// NumberFormatException, which leaves the later fields unchanged and is only printed.
			this.openHours = Integer.parseInt(json.getString("OpenHours"));
			this.closedHours = Integer.parseInt(json.getString("ClosedHours"));
			isClosed = json.getBoolean("IsClosed");

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
