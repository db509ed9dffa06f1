/*
 * Holds one comment on a feedback: its text, its creation time, and whether the seller wrote it.
 * It is built from the JSON keys Created, Comment and IsSeller, or filled through setters.
 */
package com.velvidor.model;

import com.velvidor.helpers.DateTimeHelper;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackComment implements Serializable
{
	private String comment;
	private Calendar created;
	private boolean isSellerComment;
	
	public FeedbackComment(JSONObject json)
	{
		// A missing or mistyped key stops reading at that point, leaving later fields at null or
		// false.
		try
		{
			this.setCreated(DateTimeHelper.getDateTime(json.getString("Created")));
			this.setComment(json.getString("Comment"));
			this.setIsSellerComment(json.getBoolean("IsSeller"));

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public FeedbackComment()
	{

	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public Calendar getCreated()
	{
		return created;
	}

	public void setCreated(Calendar created)
	{
		this.created = created;
	}

	public boolean getIsSellerComment()
	{
		return isSellerComment;
	}

	public void setIsSellerComment(boolean isSellerComment)
	{
		this.isSellerComment = isSellerComment;
	}	
}
