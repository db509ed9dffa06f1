/*
 * Shipment tracking states; getName gives a spaced display form and fromString reads the text key.
 */
package com.velvidor.enums;

public enum OrderItemTrackingStatus

{
	Shipped("shipped"), Received("received"), Not_Shipped("notshipped"), Part_Shipped("shipped_partial");

	private String text;

	OrderItemTrackingStatus(String text)

	{
		this.text = text;
	}


	public String getName()
	{
		return this.name().replace("_", " ");
	}


	public String getText()

	{
		return this.text;
	}


	public static OrderItemTrackingStatus fromString(String text)

	{
		if (text != null)

		{
			for (OrderItemTrackingStatus b : OrderItemTrackingStatus.values())

			{
				// Matches the text key, so "shipped_partial" gives Part_Shipped, while the display
				// form "Not Shipped" returns null.
				if (text.equalsIgnoreCase(b.text))

				{
					return b;
				}
			}
		}
		return null;
	}
}
