/*
 * User roles whose text keys equal their constant names.
 */
package com.velvidor.enums;

public enum UserRoles

{
	Global_Admin("Global_Admin"), Admin("Admin"), Orders_Only("Orders_Only"), Products_Only("Products_Only");

	private String text;

	UserRoles(String text)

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


	public static UserRoles fromString(String text)

	{
		if (text != null)

		{
			for (UserRoles b : UserRoles.values())

			{
				// Spaces become underscores before matching, so getName output such as "Global
				// Admin" maps back to Global_Admin, ignoring case.
				if (text.replace(" ", "_").equalsIgnoreCase(b.text))

				{
					return b;
				}
			}
		}
		return null;
	}
}
