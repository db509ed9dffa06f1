/*
 * Builds date-range and status query-string fragments for filtering lists, taking the dates from
 * DateTimeUtils. The int and string overloads cover the same six ranges but differ on unknown
 * input: the int version returns an empty string (no date filter), while the string version falls
 * back to a startDate from getOldDate.
 */
package com.velvidor.helpers;

import com.velvidor.utils.DateTimeUtils;

public class QueryStringFilterHelper {
	
	public static String getFilterParamsByDate(int filterOption)
	{
		String ret = "";
		DateTimeUtils dt = new DateTimeUtils();
		// For option 0 and any value outside 1–6 the fragment is empty. Option 1 sets only
		// startDate, and option 2 uses yesterday as both bounds, giving startDate=X&endDate=X.
		switch (filterOption) {
		case 0:
			ret = "";
			break;
		case 1:
			ret = "startDate=" + dt.getToday();
			break;
		case 2:
			ret = "startDate=" + dt.getYesterday() + "&endDate=" + dt.getYesterday();
			break;
		case 3:
			ret = "startDate=" + dt.getFirstDayOfThisWeek() + "&endDate=" + dt.getToday();
			break;
		case 4:
			ret = "startDate=" + dt.getFirstDayOfLastWeek() + "&endDate=" + dt.getLastDayOfLastWeek();
			break;
		case 5:
			ret = "startDate=" + dt.getFirstDayOfThisMonth() + "&endDate=" + dt.getToday();
			break;
		case 6:
			ret = "startDate=" + dt.getFirstDayOfLastMonth() + "&endDate=" + dt.getLastDayOfLastMonth();
			break;
		default:
			ret = "";
			break;
		}
		
		return ret;
	}
	
	public static String getFilterParamsByStatus(String status)
	{
		// The status is appended as given, without URL encoding.
		return "status=" + status;
	}
	
	public static String getFilterParamsByDate(String filterOption)
	{
		String ret = "";
		DateTimeUtils dt = new DateTimeUtils();
		// Lowercasing makes the label match case-insensitively, so "This Week" matches; a null
		// argument throws NullPointerException.
		String param = filterOption.toLowerCase();
		
		if (param.equals("today"))
		{
			ret = "startDate=" + dt.getToday();
		}
		else if (param.equals("yesterday"))
		{
			ret = "startDate=" + dt.getYesterday() + "&endDate=" + dt.getYesterday();
		}
		else if (param.equals("this week"))
		{
			ret = "startDate=" + dt.getFirstDayOfThisWeek() + "&endDate=" + dt.getToday();
		}
		else if (param.equals("last week"))
		{
			ret = "startDate=" + dt.getFirstDayOfLastWeek() + "&endDate=" + dt.getLastDayOfLastWeek();
		}
		else if (param.equals("this month"))
		{
			ret = "startDate=" + dt.getFirstDayOfThisMonth() + "&endDate=" + dt.getToday();
		}
		else if (param.equals("last month"))
		{
			ret = "startDate=" + dt.getFirstDayOfLastMonth() + "&endDate=" + dt.getLastDayOfLastMonth();
		}
		else
		{
			ret = "startDate=" + dt.getOldDate();
		}
		return ret;
	}

}
