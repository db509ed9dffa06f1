/*
 * Order item statuses with lowercase text keys.
 */
package com.velvidor.enums;

public enum OrderItemStatuses

{
	Created("created"),
	Highlight("highlight");

	private String text;

	OrderItemStatuses(String text)

	{
		this.text = text;
	}

	public String getText()

	{
		return this.text;
	}

	public static OrderItemStatuses fromString(String text)

	{
		if (text != null)

		{
			for (OrderItemStatuses b : OrderItemStatuses.values())

			{
				// Matches the constant name, not the text; both are equal ignoring case, so
				// "created" gives Created.
				if (text.equalsIgnoreCase(b.name()))

				{
					return b;
				}
			}
		}
		return null;
	}
}
