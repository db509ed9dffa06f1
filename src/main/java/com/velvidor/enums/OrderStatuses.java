/*
 * Order status values, each with a display name built from the constant name and a text key.
 */
package com.velvidor.enums;

// **********************//
// The P2P Velvidor Network: This is the available list of Order Statuses.
//**********************//
public enum OrderStatuses

{
	Incomplete("incomplete"), All("all"), Unpaid("unpaid"), Paid("paid"), Confirmed("confirmed"), Completed("completed"), Escrow_Paid("Escrow_Paid"), Outstanding("outstanding");

	private String text;

	OrderStatuses(String text)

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


	public static OrderStatuses fromString(String text)

	{
		if (text != null)

		{
			for (OrderStatuses b : OrderStatuses.values())

			{
				// Matches constant names ignoring case, so "escrow_paid" gives Escrow_Paid; the
				// spaced getName form "Escrow Paid" returns null.
				if (text.equalsIgnoreCase(b.name()))

				{
					return b;
				}
			}
		}
		return null;
	}
}
