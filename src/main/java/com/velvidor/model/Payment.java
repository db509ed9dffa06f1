/*
 * Holds one payment record with an amount, transaction id, confirmation count and numeric id. It
 * is filled by setters, from an org.json object through the constructor, or from a Gson object
 * through Init. isInit treats any id above zero as loaded. A record whose parse failed before the
 * id was read therefore still reports itself as not initialised.
 */
package com.velvidor.model;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment implements Serializable {

    BigDecimal amount;
    String transactionId;
    Calendar Created;
    int id;
    int confirmations;

    public Payment(){}

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * A string that BigDecimal cannot parse is ignored, so the previous amount stays; on a fresh
     * object that is null.
     */
    public void setAmount(String val) {
        try {
            this.amount = new BigDecimal(val);
        }
        catch(Exception ex) {}
    }

    public String getTranactionId() {
        return transactionId;
    }

    public void setTransactionId(String val) {
        this.transactionId = val;
    }

    public void setConfirmations(int val) {
        this.confirmations = val;
    }

    public int getConfirmations(){
        return confirmations;
    }

    public boolean isInit() {
        if (id > 0) {
            return true;
        }
        return false;
    }

    public void setId(int val) {
        id = val;
    }

    /**
     * Every field arrives as a string and is parsed here. The first missing key or bad number
     * stops the parse, and fields already read are kept. For example, a bad Amount leaves id and
     * transactionId set and confirmations at zero.
     */
    public Payment(JSONObject result){
        if (result != null) {
            try {
                id = Integer.parseInt(result.getString("ID"));
                transactionId = result.getString("TransactionId");
                amount = new BigDecimal(result.getString("Amount"));
                confirmations = Integer.parseInt(result.getString("Confirmations"));

            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gson reads typed values directly and nothing is caught here. A missing key makes get return
     * null, so the chained call throws.
     */
    public void Init(JsonObject result){
        if (result != null) {
            id = result.get("ID").getAsInt();
            transactionId = result.get("TransactionId").getAsString();
            this.amount = result.get("Amount").getAsBigDecimal();
            this.confirmations =  result.get("Confirmations").getAsInt();
        }
    }
}
