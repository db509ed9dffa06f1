/*
 * Holds one status record of a whole order, parsed from server JSON. A JSONException ends parsing
 * and leaves the later fields at their defaults. changeTo updates the status name.
 */
package com.velvidor.model;

import com.velvidor.enums.OrderStatuses;
import com.velvidor.helpers.DateTimeHelper;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatus implements Serializable
{
    public OrderStatuses StatusName;
    public Calendar CreatedDate;
    public String Created;
    public String Reason;
    public boolean IsCurrent;
    public int ID;


    public OrderStatus(JSONObject pJsonObject)
    {
        try
        {
            this.ID = Integer.parseInt(pJsonObject.getString("ID"));
            this.CreatedDate = DateTimeHelper.getDateTime(pJsonObject.getString("StatusCreated"));
            this.Reason = pJsonObject.getString("Reason");
            this.IsCurrent = pJsonObject.getBoolean("IsCurrent");
            this.StatusName = OrderStatuses.fromString(pJsonObject.getString("StatusName"));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void changeTo(String status)
    {
        // StatusName must be set before this call; a differing name is looked up with spaces
        // turned into underscores, e.g. "A B" becomes "A_B".
        if (!status.equals(StatusName.getText()))
            StatusName = OrderStatuses.fromString(status.replace(" ", "_"));
    }
}
