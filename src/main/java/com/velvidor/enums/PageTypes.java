/*
 * Page kinds Orders, Spend and Products, each with a lowercase text key.
 */
package com.velvidor.enums;

public enum PageTypes

{
	Orders("orders"), Spend("spend"), Products("products");

	private String text;

	PageTypes(String text)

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


	public static PageTypes fromString(String text)

	{
		if (text != null)

		{
			for (PageTypes b : PageTypes.values())

			{
				// Matches constant names ignoring case, and here these equal the text keys.
				if (text.equalsIgnoreCase(b.name()))

				{
					return b;
				}
			}
		}
		return null;
	}
}
