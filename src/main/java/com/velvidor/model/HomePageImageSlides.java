/*
 * Represents one carousel slide. It shows either a drawable resource id, when isImageFromResources
 * is true, or an image path from the server, and it also carries an optional seller address and a
 * display delay.
 */
package com.velvidor.model;

import com.velvidor.helpers.StringHelper;
import com.google.gson.JsonObject;

public class HomePageImageSlides
{
	private String sellerAddress;
	private boolean isImageFromResources;
	private int imageResourcePath;
	private String imagePath;
	private int slideDelay;

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public String getSellerAddress()
	{
		return sellerAddress;
	}

	public void setSellerAddress(String sellerAddress)
	{
		this.sellerAddress = sellerAddress;
	}

	public boolean getIsImageFromResources()
	{
		return isImageFromResources;
	}

	public void setIsImageFromResources(boolean isImageFromResources)
	{
		this.isImageFromResources = isImageFromResources;
	}

	public int getImageResourcePath()
	{
		return imageResourcePath;
	}

	public void setImageResourcePath(int imageResourcePath)
	{
		this.imageResourcePath = imageResourcePath;
	}

	public int getSlideDelay()
	{
		return slideDelay;
	}

	public void setSlideDelay(int slideDelay)
	{
		this.slideDelay = slideDelay;
	}

	public HomePageImageSlides(JsonObject item)
	{
		this();
		// SellerAddress is copied only when the member exists, is not JSON null and its text is
		// non-empty; otherwise sellerAddress stays null.
		if (item.get("SellerAddress") != null && !item.get("SellerAddress").isJsonNull() && !StringHelper.isNullOrEmpty(item.get("SellerAddress").toString()))
		{
			this.setSellerAddress(item.get("SellerAddress").getAsString());
		}
		// This constructor requires ImageName, and it marks server slides as not coming from
		// resources.
		this.setImagePath(item.get("ImageName").getAsString());
		this.setIsImageFromResources(false);
	}
	
	/**
	 * Leaves every field at its default (null, false or 0); HomePage fills the advert slide
	 * through setters.
	 */
	public HomePageImageSlides()
	{
		
	}

}
