/*
 * Holds one selectable value of a product attribute: its text, a surcharge in fiat and in bitcoin,
 * and a checked flag that selection code sets and clears. Prices arrive as strings and the string
 * setters turn them into BigDecimal, mapping null or empty to zero.
 */
package com.velvidor.model;

import com.velvidor.helpers.StringHelper;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAttributeValue implements Serializable {




    private int id;
    private String attributeValue;
    private BigDecimal additionalPrice;
    private BigDecimal additionalPriceBTC;

    private boolean isChecked;

    /**
     * Used for values built locally; id stays 0 and the BTC surcharge stays null.
     */
    public ProductAttributeValue(String value, String price) {
        this.setAttributeValue(value);
        this.setAdditionalPrice(price);
    }

    /**
     * Keys are read in order and a missing one skips every later setter. For example, a missing
     * AdditionalPrice leaves both prices null.
     */
    public ProductAttributeValue(JSONObject json){
        try {
            this.setId(json.getInt("Id"));
            this.setAttributeValue(json.getString("AttributeValue"));
            this.setAdditionalPrice(json.getString("AdditionalPrice"));
            this.setAdditionalPriceBTC(json.getString("AdditionalPriceBTC"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


   /**
    * Null or empty gives zero, and "2.50" gives 2.50. A non-numeric string throws
    * NumberFormatException, which the JSON constructor does not catch.
    */
   public void setAdditionalPrice(String price) {
       if (StringHelper.isNullOrEmpty(price))
           this.setAdditionalPrice(new BigDecimal(0));
       else
        this.setAdditionalPrice(new BigDecimal(price));
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public BigDecimal getAdditionalPrice() {

        return additionalPrice;
    }

    public void setAdditionalPrice(BigDecimal additionalPrice) {
        this.additionalPrice = additionalPrice;
    }

    public BigDecimal getAdditionalPriceBTC() {
        return additionalPriceBTC;
    }

    public void setAdditionalPriceBTC(BigDecimal additionalPriceBTC) {
        this.additionalPriceBTC = additionalPriceBTC;
    }
    /**
     * Empty gives zero like the fiat setter; a missing JSON key leaves this null, which the price
     * prompt shows as no surcharge.
     */
    public void setAdditionalPriceBTC(String additionalPriceBTC) {
        if (StringHelper.isNullOrEmpty(additionalPriceBTC))
            this.setAdditionalPriceBTC(new BigDecimal(0));
        else
        this.setAdditionalPriceBTC(new BigDecimal(additionalPriceBTC));
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
