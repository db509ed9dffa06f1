/*
 * Carries a fiat price with its bitcoin equivalent and the exchange rate between them. It is
 * parsed from a service JSON object or built from a plain USD amount string, and the
 * rate-available flag is derived from the rate rather than read.
 */
package com.velvidor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class Price implements Serializable {
    public BigDecimal Amount;
    public String Code;
    public String Symbol;
    public BigDecimal AmountBTC;
    public BigDecimal Rate;
    private Boolean isRateAvailable;

    /**
     * Keys are read in order and a missing one ends the parse. For example, a missing Rate leaves
     * Rate, the flag, Symbol and Code unset.
     */
    public Price(JSONObject json) {
        try {
            Amount = new BigDecimal(json.getString("Amount"));
            AmountBTC= new BigDecimal(json.getString("AmountBTC"));
            Rate = new BigDecimal(json.getString("Rate"));
            setIsRateAvailable(Rate.compareTo(BigDecimal.ZERO) != 0);
            Symbol = json.getString("Symbol");
            Code = json.getString("Code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unparsable string gives an amount of zero, and Code is USD either way.
     */
    public Price(String amt) {
        try {
            Amount = new BigDecimal(amt);
            Code = "USD";
        } catch (NumberFormatException e) {
            Amount = BigDecimal.ZERO;
            Code = "USD";
        }
    }

    public Boolean getIsRateAvailable() {
        return isRateAvailable;
    }

    public void setIsRateAvailable(Boolean isRateAvailable) {
        this.isRateAvailable = isRateAvailable;
    }

    /**
     * Divides the fiat amount by the rate, keeping six decimals and rounding up. For example, 10 /
     * 3 gives 3.333334, and a zero rate throws ArithmeticException.
     */
    public static BigDecimal calculateBTCPrice(BigDecimal amount, BigDecimal rate) {
        return amount.divide(rate, 6, RoundingMode.CEILING);
    }
}
