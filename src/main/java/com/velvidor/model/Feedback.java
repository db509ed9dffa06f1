/*
 * Feedback record for a product: rating, product name, id, optional Order, type, and an ordered
 * list of comments. It is built from an org.json object, or from a Gson JsonObject by converting
 * it to text and reparsing it. Comments follow a fixed order: index 0 is the buyer's comment, and
 * index 1 is the seller's answer, counted only when the list holds exactly two. getFeedbacks turns
 * a Gson array into a list of these records.
 */
package com.velvidor.model;

import com.velvidor.enums.FeedbackTypes;
import com.velvidor.helpers.JSONHelper;
import com.velvidor.helpers.StringHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.service.ServiceURL;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback implements Serializable
{
	private int rating;
	private int id;
	/**
	 * Created empty by the no-arg constructor, so parsing and addComment can append right away;
	 * setComments may replace it with null.
	 */
	private ArrayList<FeedbackComment> comments;
	private Order order;
	private FeedbackTypes type;
	private String productName;
	
	public boolean hasComments()
	{
		return comments != null && comments.size() > 0;
	}
	
	public Feedback(JSONObject json)
	{
		// Runs the no-arg constructor first so comments exists before the loop below adds to it.
		this();
		// A JSONException stops parsing at the failing key. Fields read before it keep their
		// values and the rest stay at their defaults.
		try
		{
			this.setSummaryRating(json.getInt("Rating"));
			this.setProductName(json.getString("ProductName"));
			this.setId(json.getInt("ID"));
			// Order is optional and parsed only when the node is present.
			if (JSONHelper.IsNodeExist(json, "Order"))
			{
				JSONObject json_order = json.getJSONObject("Order");
				if(json_order != null)
				{
					this.setOrder(new Order(json_order, true));
				}
			}
			this.setType(FeedbackTypes.fromString(json.getString("FeedbackType")));
			if (JSONHelper.IsNodeExist(json, "Comments"))
			{
				JSONArray json_comments = json.getJSONArray("Comments");	
				for (int i = 0; i < json_comments.length(); i++)
				{
					JSONObject item = json_comments.getJSONObject(i);
					FeedbackComment comment = new FeedbackComment(item);
					 comments.add(comment);
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public Feedback()
	{
		comments = new ArrayList<FeedbackComment>();
	}
	
	/**
	 * Converts the Gson object to text and reparses it as org.json, so both JSON libraries share
	 * the parsing above.
	 */
	public Feedback(JsonObject result)
	{
		this(JSONHelper.getObjectFromString(result.toString()));
	}
	
	public int getSummaryRating()
	{
		return rating;
	}
	
	public void setSummaryRating(int summaryRating)
	{
		rating =summaryRating;
	}
	
	public ArrayList<FeedbackComment> getComments()
	{
		return comments;
	}				
	public String getBuyerComment()
	{
		String cmt = "";
		if(getComments() != null)
		{
			if(getComments().size() > 0)
			{
				cmt = comments.get(0).getComment();
			}
		}
		return cmt;
	}
	/**
	 * Returns the second comment only when there are exactly two; with one or three comments it
	 * returns "".
	 */
	public String getSellerAnswer()
	{
		String cmt = "";
		if(getComments() != null)
		{
			if(getComments().size() == 2)
			{
				cmt = comments.get(1).getComment();
			}
		}
		return cmt;
	}
	public boolean hasAnswer()
	{
		if(getComments() != null)
		{
			return getComments().size() == 2;
		}
		return false;
	}	
	
	public void setComments(ArrayList<FeedbackComment> comments)
	{
		this.comments = comments;
	}
	/**
	 * Null or empty text is ignored and adds nothing.
	 */
	public void addComment(String comment, boolean fromSeller)
	{
		if (!StringHelper.isNullOrEmpty(comment))
		{
			FeedbackComment newComment = new FeedbackComment();
			newComment.setComment(comment);
			newComment.setIsSellerComment(fromSeller);
			// Appends to the list, so the buyer comment stays first and the seller answer second.
			if (comments == null) comments = new ArrayList<FeedbackComment>();
			comments.add(newComment);
		}
	}
	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}	
	
	public static ArrayList<Feedback> getFeedbacks(JsonArray result)
	{
		ArrayList<Feedback> feedbacksShortList = new ArrayList<Feedback>();
		try
		{
			// A null array yields an empty list. If an element is not an object, the loop stops
			// and the feedbacks built so far are returned.
			if (result != null)
			{
				JSONArray json = JSONHelper.getArrayFromString(result.toString());
				for (int i = 0; i < json.length(); i++)
				{	
					JSONObject item = json.getJSONObject(i);
					Feedback feedback = new Feedback(item);
					feedbacksShortList.add(feedback);
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}	
		return feedbacksShortList;
	}
	
	public Order getOrder()
	{
		return order;
	}

	public void setOrder(Order order)
	{
		this.order = order;
	}	
	
	public FeedbackTypes getType()
	{
		return type;
	}

	public void setType(FeedbackTypes type)
	{
		this.type = type;
	}

	/**
	 * Both URL builders return the same string; for example, id 7 becomes serverURL followed by
	 * "Feedback/7".
	 */
	public String getPostFeedbackURL()
	{
		return ServiceURL.serverURL.concat("Feedback/").concat(String.valueOf(this.getId()));
	}
	public String getFeedbackURL()
	{
		return ServiceURL.serverURL.concat("Feedback/").concat(String.valueOf(this.getId()));
	}
	public void setProductName(String productName)
	{
		this.productName = productName;
	}
	public String getProductName()
	{
		return productName;
	}
}
