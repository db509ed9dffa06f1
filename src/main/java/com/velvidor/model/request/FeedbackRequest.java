/*
 * Plain request body for rating an order item with an optional comment.
 */
package com.velvidor.model.request;

public class FeedbackRequest {

    public int orderId;
    public int orderItemId;
    public int rating;
    public String comment;
    public String deviceId;

}
