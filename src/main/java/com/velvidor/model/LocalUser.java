/*
 * Represents the locally stored account. The constructor loads it through DatabaseHandler, Create
 * replaces the stored row, updatePassword rewrites it with a new password, and LogOut clears it.
 * Fields reflect the table at construction time, so later writes do not change an existing
 * instance.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.database.DatabaseHandler;

import java.util.HashMap;

public class LocalUser
{
	public String Address;
	public Boolean IsLoggined;
	public String Login;
	public String Password;
	public String Business;
	private String isAdmin;
	public boolean getIsAdmin()
	{
		// Admin is stored as "1" or "0"; any other value, null included, reads as false.
		return "1".equals(isAdmin) ? true : false;
	}

	public LocalUser(Context context)
	{
		DatabaseHandler db = new DatabaseHandler(context);
		// Any stored row counts as logged in. The fields come from the details keyed name,
		// password, uid, business and isadmin.
		if (db.getRowCount() > 0)
		{
			this.IsLoggined = true;
			HashMap<String, String> user = db.getUserDetails();
			this.Login = user.get("name");
			this.Password = user.get("password");
			this.Address = user.get("uid");
			this.Business = user.get("business");
			this.Business = user.get("business");
			this.isAdmin = user.get("isadmin");

		} else
		{
			this.IsLoggined = false;
		}
	}

	/**
	 * Clears the table before adding, so this user is the only one left stored.
	 */
	public void Create(Context context, String login, String psw, String uid,
			String business, boolean isAdmin)
	{
		DatabaseHandler db = new DatabaseHandler(context);
		db.resetUserTable();
		db.addUser(login, uid, psw, business, isAdmin ? "1" : "0");

	}
	public void Create(Context context, String login, String psw, String uid,
			String business)
	{
		DatabaseHandler db = new DatabaseHandler(context);
		db.resetUserTable();
		db.addUser(login, uid, psw, business, "0");
	}	

	public void updatePassword(String newPassword, Context context)
	{
		DatabaseHandler db = new DatabaseHandler(context);
		db.resetUserTable();
		// Create resets the table again and stores the admin flag as it was.
		Create(context, this.Login, newPassword, this.Address, this.Business, getIsAdmin());
	}

	public void LogOut(Context context)
	{
		DatabaseHandler db = new DatabaseHandler(context);
		db.resetUserTable();
	}

}
