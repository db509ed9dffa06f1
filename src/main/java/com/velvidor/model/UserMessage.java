/*
 * Models a message in an order conversation or an admin and seller conversation. The same object
 * is the request body and, through getMessages, the parsed reply. Factory methods set an order or
 * seller id and the admin flag. getCreateMessageUrl picks the endpoint from those values.
 * postMessage sends the object as JSON with an Authorization header built from the user's login
 * and password. Any messages returned go to the hosting fragment or activity through
 * IMessageCallback. getAllMessages parses groups of messages keyed by seller id.
 */
package com.velvidor.model;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.velvidor.contracts.IMessageCallback;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.util.ArrayList;

public class UserMessage {

	private String message;
	private boolean isFromSeller;

	/**
	 * Kept as the server's string; it is not parsed into a date.
	 */
	private String CreatedDate;
	private boolean isAdminMessage;
	private boolean isUnread;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getIsFromSeller() {
		return isFromSeller;
	}

	public void setIsFromSeller(boolean isFromSeller) {
		this.isFromSeller = isFromSeller;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public void setCreatedDate(String createdDate) {
		CreatedDate = createdDate;
	}

	/**
	 * For messages built by getMessages this holds the item's "Id" value.
	 */
	private int orderId;

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	/**
	 * Leaves sellerId at 0; a positive orderId sends the post to the order endpoint whatever the
	 * admin flag is.
	 */
	public static UserMessage createMessage(int orderId, String msg, boolean isAdminMesage) {
		UserMessage message = new UserMessage();
		message.setOrderId(orderId);
		message.setMessage(msg);
		message.setIsAdminMessage(isAdminMesage);
		return message;
	}
	
	

	/**
	 * orderId stays 0 and the admin flag is true, so getCreateMessageUrl returns the
	 * "AdminMessage/Admin/true" URL.
	 */
	public static UserMessage createAdminMessageToSeller(Seller seller, String msg) {
		UserMessage message = new UserMessage();
		message.setSellerId(seller.ID);
		message.setMessage(msg);
		message.setIsAdminMessage(true);
		return message;
	}

	/**
	 * Reuses the admin builder, then clears the admin flag and marks the sender as seller, so the
	 * post goes to plain "AdminMessage/".
	 */
	public static UserMessage createSellerMessageToAdmin(Seller seller, String msg) {
		UserMessage message = createAdminMessageToSeller(seller, msg);
		message.setIsAdminMessage(false);
		message.isFromSeller = true;
		return message;
	}
	


	/**
	 * Binds the message to a seller rather than an order, so the endpoint depends only on
	 * isAdminMesage.
	 */
	public static UserMessage createMessage(Seller seller, String msg, boolean isAdminMesage) {
		UserMessage message = new UserMessage();
		message.setSellerId(seller.ID);
		message.setMessage(msg);
		message.setIsAdminMessage(isAdminMesage);
		return message;
	}

	public static String getCreateBuyerMessageUrl() {
		return ServiceURL.serverURL.concat("OrderMessage/PostMessage/");
	}

	public static String getCreateSellerMessageToBuyerUrl() {
		// Same path as getCreateBuyerMessageUrl with "false" appended as the final segment.
		return ServiceURL.serverURL.concat("OrderMessage/PostMessage/false");

	}

	public static String getReceiveMessageUrl(Order order) {
		// For example, an order with ID 42 gives serverURL followed by "OrderMessage/42".
		return ServiceURL.serverURL.concat("OrderMessage/").concat(String.valueOf(order.ID));

	}

	public static String getAdminSellerMessageUrl() {
		return ServiceURL.serverURL.concat("AdminMessage/");
	}

	public static String getCreateGlobalAdminSellerMessageUrl() {
		return ServiceURL.serverURL.concat("AdminMessage/Admin/true");
	}
	
	/**
	 * Seller posts to admin use the same URL that getAdminSellerMessageUrl returns.
	 */
	public static String getCreateAdminSellerMessageUrl() {
		return getAdminSellerMessageUrl();
	}

	public static String getAdminSellerMessageUrl(Seller seller) {
		return ServiceURL.serverURL.concat("AdminMessage/Seller/").concat(String.valueOf(seller.ID));
	}

	/**
	 * Return url of where we post message to server.
	 */
	public String getCreateMessageUrl() {
		// The order id is checked first, so an order message is never routed to an admin endpoint.
		// The strings below equal getCreateGlobalAdminSellerMessageUrl and
		// getAdminSellerMessageUrl.
		if (getOrderId() > 0) {
			return UserMessage.getCreateSellerMessageToBuyerUrl();
		} else if (isAdminMessage) {
			return ServiceURL.serverURL.concat("AdminMessage/Admin/true");
		} else {
			return ServiceURL.serverURL.concat("AdminMessage/");
		}
	}


	/**
	 * Every element needs Id, Message, Created, IsFromSeller, IsAdminMessage and IsUnread; Gson's
	 * get returns null for a missing key, so the getAs call then throws NullPointerException.
	 */
	public static ArrayList<UserMessage> getMessages(JsonArray json) {
		ArrayList<UserMessage> list = new ArrayList<UserMessage>();
		for (JsonElement el : json) {
			JsonObject item = el.getAsJsonObject();
			UserMessage message = new UserMessage();
			message.setOrderId(item.get("Id").getAsInt());
			message.setMessage(item.get("Message").getAsString());
			message.setCreatedDate(item.get("Created").getAsString());
			message.setIsFromSeller(item.get("IsFromSeller").getAsBoolean());
			message.setIsAdminMessage(item.get("IsAdminMessage").getAsBoolean());
			message.setUnread(item.get("IsUnread").getAsBoolean());
			// The lowercase "sellerId" key is optional; without it sellerId stays 0.
			if (item.has("sellerId")) {
				message.setSellerId(item.get("sellerId").getAsInt());
			}
			list.add(message);
		}

		return list;
	}

	/**
	 * Parses message groups, each keyed by seller id with its list of messages.
	 */
	public static ArrayList<SellerMessageGroup> getAllMessages(JsonArray json) {

		ArrayList<SellerMessageGroup> list = new ArrayList<SellerMessageGroup>();
		for (JsonElement el : json) {
			JsonObject item = el.getAsJsonObject();
			// Each element pairs a seller id under "Key" with a message array under "Value", in
			// the format getMessages reads.
			ArrayList<UserMessage> messageList = getMessages(item.get("Value").getAsJsonArray());
			SellerMessageGroup sm = new SellerMessageGroup(item.get("Key").getAsInt(), messageList);
			list.add(sm);
		}
		return list;
	}

	public boolean isAdminMessage() {

		return isAdminMessage;
	}

	public void setIsAdminMessage(boolean isAdminMesage) {
		this.isAdminMessage = isAdminMesage;
	}

	private int sellerId;

	public int getSellerId() {
		return sellerId;
	}

	public void setSellerId(int sellerId) {
		this.sellerId = sellerId;
	}

	/**
	 * Runs only when the network is available. The callback fires only if the response passes
	 * isResponseJsonArrayOk and holds at least one message; failures are not reported.
	 */
	public void postMessage(final Fragment fragment, final Seller seller, LocalUser localUser) {

		if (Utils.isNetworkAvailable(fragment.getActivity())) {
			// Gson serializes this object's fields under their field names, so orderId, sellerId
			// and isAdminMessage reach the server as set by the factory methods.
			Ion.with(fragment.getActivity()).load("POST", getCreateMessageUrl())
					.setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
					.setJsonObjectBody(this).asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {

						@Override
						public void onCompleted(Exception e, Response<JsonArray> result) {

							if (HttpResponseHelper.isResponseJsonArrayOk(result)) {
								ArrayList<UserMessage> messages = getMessages(result.getResult());
								if (messages.size() > 0) {
									// The fragment must implement IMessageCallback or this cast
									// throws ClassCastException.
									IMessageCallback callback = (IMessageCallback) fragment;
									callback.callBackWithNewMessage(messages);
								}
							}
						}

					});
		}
	}

	/**
	 * Follows the same flow as the Fragment overload, with the activity as network context and
	 * callback target.
	 */
	public void postMessage(final Activity activity, final Seller userSeller, LocalUser localUser) {

		if (Utils.isNetworkAvailable(activity)) {
			Ion.with(activity).load("POST", getCreateMessageUrl())
					.setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
					.setJsonObjectBody(this).asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {

						@Override
						public void onCompleted(Exception e, Response<JsonArray> result) {

							if (HttpResponseHelper.isResponseJsonArrayOk(result)) {
								ArrayList<UserMessage> messages = getMessages(result.getResult());
								if (messages.size() > 0) {
									IMessageCallback callback = (IMessageCallback) activity;
									callback.callBackWithNewMessage(messages);
								}

							}

						}
					});

		}

	}

	public boolean isUnread() {

		return isUnread;
	}

	public void setUnread(boolean isUnread) {
		this.isUnread = isUnread;

	}

}
