/*
 * Holds one status record of an order item, either from a status name alone or parsed from server
 * JSON. A JSONException during parsing leaves the later fields at their defaults. changeTo swaps
 * the status name, turning spaces into underscores before the lookup.
 */
package com.velvidor.model;

import com.velvidor.enums.OrderItemStatuses;
import com.velvidor.helpers.DateTimeHelper;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemStatus implements Serializable {
    public OrderItemStatuses StatusName;
    public Calendar CreatedDate;
    public String Created;
    public String Reason;
    public boolean IsCurrent;
    public int ID;

    public OrderItemStatus() {
    }

    public OrderItemStatus(OrderItemStatuses pStatusName) {
        StatusName = pStatusName;
    }

    public OrderItemStatus(JSONObject pJsonObject) {
        try {
            this.ID = Integer.parseInt(pJsonObject.getString("ID"));
            this.CreatedDate = DateTimeHelper.getDateTime(pJsonObject.getString("StatusCreated"));
            this.Reason = pJsonObject.getString("Reason");
            this.IsCurrent = pJsonObject.getBoolean("IsCurrent");
            this.StatusName = OrderItemStatuses.fromString(pJsonObject.getString("StatusName"));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void changeTo(String status)
    {
        // Lookup happens only when there is no name yet or the text differs, e.g. "A B" is looked
        // up as "A_B".
        if (StatusName == null || !status.equals(StatusName.getText()))
        {
            StatusName = OrderItemStatuses.fromString(status.replace(" ", "_"));
        }
    }



}
