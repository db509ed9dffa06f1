/*
 * Seller permissions, each carrying a numeric code as a string.
 */
package com.velvidor.enums;

public enum PermissionListValue

{
	Can_Add_Users("1"),
	Can_Add_Products("2"),
	Can_Change_Seller_Settings("3");

	private String text;

	PermissionListValue(String text)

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


	public static PermissionListValue fromString(String text)

	{
		if (text != null)

		{
			for (PermissionListValue b : PermissionListValue.values())

			{
				// Matches constant names, not the codes, so "can_add_users" gives Can_Add_Users
				// and "1" returns null; input must use underscores.
				if (text.equalsIgnoreCase(b.name()))

				{
					return b;
				}
			}
		}
		return null;
	}
}
