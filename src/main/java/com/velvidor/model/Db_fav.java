/*
 * Stages one favourite place's details and writes them to, or deletes them from, the favourites
 * table through DBAdapter. All fields are static, so every instance reads and writes the same
 * values. setSellerDetails or the individual setters fill them, then setData inserts a row or
 * DeleteData removes by title.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.database.DBAdapter;

public class Db_fav {
	
	public static String title,description,website,callnumber,lat,lng,email,image,address;
	 
	public  String  getTitle()
	{
		return title;
	}
	public void setTitle(String newtitle)
	{
		title=newtitle;
	}
	
	public  String  getDescription()
	{
		return description;
	}
	public void setDescription(String newdescription)
	{
		description=newdescription;
	}
	public  String  getwebsite()
	{
		return website;
	}
	public void setwebsite(String newwebsite)
	{
		website=newwebsite;
	}
	
	public  String  getcallnumber()
	{
		return callnumber;
	}
	public void setcallnumber(String newcallnumber)
	{
		callnumber=newcallnumber;
	}
	
	public  String  getlat()
	{
		return lat;
	}
	public void setlat(String newlat)
	{
		lat=newlat;
	}
	
	
	public  String  getlng()
	{
		return lng;
	}
	public void setlng(String newlng)
	{
		lng=newlng;
	}
	
	
	public  String  getemail()
	{
		return email;
	}
	public void setemail(String newemail)
	{
		email=newemail;
	}
	
	public  String  getimage()
	{
		return image;
	}
	public void setimage(String image)
	{
		Db_fav.image=image;
	}
	
	public  String  getaddress()
	{
		return address;
	}
	public void setaddress(String newaddress)
	{
		address=newaddress;
	}

	
	public void setData(Context ctx)
	{
		// Opens the adapter before the insert and closes it afterwards on each call.
		DBAdapter dba=new DBAdapter(ctx);
		dba.open();
		DBAdapter.insert_table_velvidor_fav("tbl_velvidor_fav",getTitle(),getDescription(), getwebsite(), getcallnumber() , getlat() , getlng(),getaddress(), getemail(), getaddress(), getimage());
		dba.close();
		
	}
	
	public void DeleteData(Context ctx)
	{
		
		DBAdapter dba=new DBAdapter(ctx);
		dba.open();
		// Deletion is keyed on the currently staged title.
		dba.delete_fav(getTitle());
		dba.close();
	} public void setSellerDetails(Seller seller) {
    setTitle(seller.Name);
    setDescription(seller.Description);
    setwebsite(seller.Website);
    setcallnumber(seller.Phone);
    setlat(seller.getLatitude());

    setlng(seller.getLongitude());

    setemail(seller.Email);

    setaddress(seller.Address);

    // The static image is passed back to its own setter, so the image stays as it was last set;
    // the seller supplies none here.
    setimage(image);
}
	
	
}
