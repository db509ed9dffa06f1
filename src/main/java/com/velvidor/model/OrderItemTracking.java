/*
 * Holds one tracking step of an order item: its status, creation time, optional shipping info, and
 * the id of the item it belongs to. Entries come either from server JSON or from code that sets
 * the fields directly, as OrderItem does when it records a step.
 */
package com.velvidor.model;

import com.velvidor.enums.OrderItemTrackingStatus;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.JSONHelper;
import com.service.ServiceURL;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemTracking implements Serializable
{

	private Calendar createdDate;
	private OrderItemTrackingStatus status;
    private int orderItemId;
    private int id;

	private ShippingInfo shippingInfo;

	/**
	 * Reads "Id", "Created" and "Status" in turn; a JSONException stops there and leaves the later
	 * fields unset, and shipping info is attached only when its node exists.
	 */
	public OrderItemTracking(JSONObject json) {
        try {
            setId(json.getInt("Id"));
            setCreatedDate(DateTimeHelper.getDateTime(json.getString("Created")));
			setStatus(OrderItemTrackingStatus.fromString(json.getString("Status")));

            if(JSONHelper.IsNodeExist(json, "ShippingInfo")) {
                JSONObject json_shipping = json.getJSONObject("ShippingInfo");
                if(json_shipping != null) {
                    shippingInfo = new ShippingInfo(json_shipping);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public OrderItemTracking() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Calendar getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Calendar _createdDate) {
		this.createdDate = _createdDate;
	}

	public OrderItemTrackingStatus getStatus() {
		return status;
	}

	public void setStatus(OrderItemTrackingStatus status) {
		this.status = status;
	}

    /**
     * Copies only the item's ID, so an unsaved item with ID 0 gives 0.
     */
    public void setOrderItem(OrderItem oi) {
        this.setOrderItemId(oi.ID);
    }

    public int getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(int orderItemId) {
        this.orderItemId = orderItemId;
    }




	/**
	 * Base service URL with "OrderItemTracking/" appended.
	 */
	public static String getPostNewTrackURL() {
		return ServiceURL.serverURL.concat("OrderItemTracking/");
	}

	public ShippingInfo getShippingInfo() {
		return shippingInfo;
	}

	public void setShippingInfo(ShippingInfo shippingInfo) {
		this.shippingInfo = shippingInfo;
	}
}
