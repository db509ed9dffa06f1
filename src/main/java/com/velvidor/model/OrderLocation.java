/*
 * Holds the buyer's delivery address and the seller's location for an order. The JSON constructor
 * fills the buyer fields and also fills locationDetails. getBuyerLocationMultiRowString joins the
 * non-empty buyer fields into one HTML string, using the location field as scratch space that each
 * call resets.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.helpers.JSONHelper;
import com.velvidor.helpers.StringHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderLocation implements Serializable {

    private String buyerAddress1;
    private String buyerAddress2;
    private String buyerCity;
    private String buyerState;
    private String buyerCountry;
    private String buyerZip;
    private String buyerTel;
    private String buyerEmail;
    private String buyerOtherInfo;
    private String buyerNames;
    public SellerLocation SellerLocation;
    public String[] locationDetails;

    public OrderLocation() {

    }

    /**
     * Creates the seller location on first use, then sets its name, keeping any other data already
     * on an existing one.
     */
    public void setSellerLocation(Context activity, String name) {
        if(this.SellerLocation==null)
            this.SellerLocation = new SellerLocation(activity);
        this.SellerLocation.setName(name);
    }

    /**
     * Each key is read with getString, so a missing key throws, and the empty catch ends parsing
     * silently; the fields after it stay null and locationDetails stays null.
     */
    public OrderLocation(JSONObject json) {
        try {
            this.setBuyerNames(StringHelper.getStringOrEmpty(json.getString("BuyerNames")));
            this.setBuyerAddress1(StringHelper.getStringOrEmpty(json.getString("BuyerAddress")));
            this.setBuyerAddress2(StringHelper.getStringOrEmpty(json.getString("BuyerAddress2")));
            this.setBuyerCity(StringHelper.getStringOrEmpty(json.getString("BuyerCity")));
            this.setBuyerCountry(StringHelper.getStringOrEmpty(json.getString("BuyerCountry")));
            this.setBuyerZip(StringHelper.getStringOrEmpty(json.getString("BuyerZip")));
            this.setBuyerTel(StringHelper.getStringOrEmpty(json.getString("BuyerTel")));
            this.setBuyerEmail(StringHelper.getStringOrEmpty(json.getString("BuyerEmail")));
            this.setBuyerState(StringHelper.getStringOrEmpty(json.getString("BuyerState")));
            this.setBuyerCity(StringHelper.getStringOrEmpty(json.getString("BuyerCity")));
            this.setBuyerOtherInfo(StringHelper.getStringOrEmpty(json.getString("BuyerOtherInfo")));

            if(JSONHelper.IsNodeExist(json, "SellerLocation")) {
                JSONObject json_location = json.getJSONObject("SellerLocation");
                this.SellerLocation = new SellerLocation(json_location);
            }

            locationDetails = new String[7];
            locationDetails[0] = getBuyerNames();
            locationDetails[1] = getBuyerAddress1();
            locationDetails[2] = getBuyerAddress2();
            locationDetails[3] = getBuyerCity();
            locationDetails[4] = getBuyerState();
            locationDetails[5] = getBuyerZip();
            locationDetails[6] = getBuyerCountry();

        } catch (JSONException e) {
        }
    }

    /**
     * Scratch buffer for getBuyerLocationMultiRowString; each call clears it first, so the text is
     * rebuilt from the current fields every time.
     */
    String location = "";

    public String getBuyerLocationMultiRowString() {
        location = "";
        if(!StringHelper.isNullOrEmpty(getBuyerAddress1())) {
            addToMultuRowAddressString(getBuyerNames(), true);
            addToMultuRowAddressString(getBuyerAddress1(), true);
            addToMultuRowAddressString(getBuyerAddress2(), true);
            addToMultuRowAddressString(getBuyerCity(), true);
            addToMultuRowAddressString(getBuyerState(), false);
            addToMultuRowAddressString(getBuyerZip(), true);
            addToMultuRowAddressString(getBuyerCountry(), true);
            addToMultuRowAddressString(getBuyerTel(), true);
            addToMultuRowAddressString(getBuyerEmail(), true);
            addToMultuRowAddressString(getBuyerOtherInfo(), true);
        }
        return location;
    }
    /**
     * No separator goes before the first piece; every later piece starts with "<br />", or with a
     * space when it stays on the same row.
     */
    private String getLocationRowSeparator(String location, boolean newRow) {
        if(StringHelper.isNullOrEmpty(location)) {
            return "";
        }
        if(newRow) {
            return "<br />";
        } else {
            return " ";
        }
    }
    /**
     * Appends a non-empty piece together with its separator and ignores empty or null ones, so
     * there are never blank rows.
     */
    private void addToMultuRowAddressString(String location, boolean newRow) {
        if(!StringHelper.isNullOrEmpty(location))
            this.location += getLocationRowSeparator(this.location, newRow) + location;
    }

    /**
     * Swaps in another seller location object, unlike setSellerLocation, which keeps the existing
     * one and changes its name.
     */
    public void changeTo(SellerLocation sl) {
        SellerLocation = sl;
    }

    public String getBuyerAddress1() {
        return buyerAddress1;
    }

    public void setBuyerAddress1(String buyerAddress1) {
        this.buyerAddress1 = buyerAddress1;
    }

    public String getBuyerAddress2() {
        return buyerAddress2;
    }

    public void setBuyerAddress2(String buyerAddress2) {
        this.buyerAddress2 = buyerAddress2;
    }

    public String getBuyerCity() {
        return buyerCity;
    }

    public void setBuyerCity(String buyerCity) {
        this.buyerCity = buyerCity;
    }

    public String getBuyerCountry() {
        return buyerCountry;
    }

    public void setBuyerCountry(String buyerCountry) {
        this.buyerCountry = buyerCountry;
    }

    public String getBuyerZip() {
        return buyerZip;
    }

    public void setBuyerZip(String buyerZip) {
        this.buyerZip = buyerZip;
    }

    public String getBuyerTel() {
        return buyerTel;
    }

    public void setBuyerTel(String buyerTel) {
        this.buyerTel = buyerTel;
    }

    public String getBuyerEmail() {
        return buyerEmail;
    }

    public void setBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    public String getBuyerOtherInfo() {
        return buyerOtherInfo;
    }

    public void setBuyerOtherInfo(String buyerOtherInfo) {
        this.buyerOtherInfo = buyerOtherInfo;
    }

    public String getBuyerNames() {
        return buyerNames;
    }

    public void setBuyerNames(String buyerNames) {
        this.buyerNames = buyerNames;
    }

    public String getBuyerState() {
        return buyerState;
    }

    public void setBuyerState(String buyerState) {
        this.buyerState = buyerState;
    }
}
