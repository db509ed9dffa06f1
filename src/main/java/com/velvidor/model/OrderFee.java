/*
 * Represents one fee on an order, with its id, type and an amount in both plain and BTC form, read
 * from JSON or set directly.
 */
package com.velvidor.model;

import com.velvidor.enums.FeeTypes;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFee implements Serializable
{
	private int Id;
	private BigDecimal amount;
	private BigDecimal amountBTC;
	private FeeTypes type;

	public OrderFee(JSONObject json)
	{
		try
		{
			this.setId(json.getInt("Id"));
			// Amounts are read as strings into BigDecimal so decimals stay exact. A non-numeric
			// string throws NumberFormatException, which the JSONException catch does not handle.
			this.setAmount(new BigDecimal(json.getString("Amount")));
			this.setAmountBTC(new BigDecimal(json.getString("AmountBTC")));
			this.setType(FeeTypes.fromString(json.getString("Type")));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	

	public OrderFee() {
	}


	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public BigDecimal getAmount()
	{
		return amount;
	}

	public void setAmount(BigDecimal amount)
	{
		this.amount = amount;
	}

	public BigDecimal getAmountBTC()
	{
		return amountBTC;
	}

	public void setAmountBTC(BigDecimal amountBTC)
	{
		this.amountBTC = amountBTC;
	}

	public FeeTypes getType()
	{
		return type;
	}

	public void setType(FeeTypes feeType)
	{
		this.type = feeType;
	}

	/**
	 * Sets amount first, because calculateBTCPrice is given this.amount, and then stores the BTC
	 * amount computed with rate.
	 */
	public void setAmount (BigDecimal price, BigDecimal rate)
	{
		this.setAmount(price);
		this.setAmountBTC(
				Price.calculateBTCPrice(this.amount, rate)
		);
	}
}
