/*
 * Groups the messages of one order thread, with order id 0 standing for the admin thread. It
 * counts the unread messages that reached the seller from the other side.
 */
package com.velvidor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SellerMessageGroup implements Serializable {
	private int orderId;
	private ArrayList<UserMessage> messages;
	
	public SellerMessageGroup(int oid, ArrayList<UserMessage> m){
		setOrderId(oid);
		setMessages(m);
	}
	
	/**
	 * Counts unread messages that came from the admin or not from the seller. For three unread
	 * messages, one from the seller, one from a buyer and one from the admin, the count is 2.
	 */
	public int getSellerUnreadMessageCount() {
		int unreadCount = 0;
		if (messages != null && messages.size() > 0) {
			for (UserMessage item : messages) {
				if (!item.isUnread()) {
					continue;
				}
				
				if (item.isAdminMessage() || !item.getIsFromSeller()) {
					unreadCount++;
				}
			}
		}
		return unreadCount;
	}
	
	/**
	 * Linear search that returns the first group with this id, or null if none matches.
	 */
	public static SellerMessageGroup findGroupById(ArrayList<SellerMessageGroup> groups, int orderId){
		for(SellerMessageGroup group : groups){
			if(group.getOrderId() == orderId){
				return group;
			}
		}
		return null;
	}
	
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public ArrayList<UserMessage> getMessages() {
		return messages;
	}
	public void setMessages(ArrayList<UserMessage> messages) {
		this.messages = messages;
	}
	
	public void addMessage(UserMessage message){
		if(messages == null){
			messages = new ArrayList<UserMessage>();
		}
		messages.add(message);
	}
	
	public boolean hasMessage(UserMessage message){
		if(this.messages != null && this.messages.contains(message)){
			return true;
		}
		return false;
	}
	
	/**
	 * Requires a non-empty message list; with null or empty messages it throws.
	 */
	public UserMessage getLastMessage(){
		return this.getMessages().get(this.getMessages().size() - 1);
	}
	
	public String getMessageListTitle(){
		// An id of 15 gives "Order 15". Zero or a negative id gives the admin title, though
		// isFromAdmin is true only for zero.
		return getOrderId() > 0 ? String.format("Order %1s", String.valueOf(getOrderId())) : "VelviDor Admin";
	}
	
	public boolean isFromAdmin(){
		return getOrderId() == 0;
	}
}
