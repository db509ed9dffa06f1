/*
 * Fee kinds with text keys; fromString matches a key ignoring case, else null.
 */
package com.velvidor.enums;

public enum FeeTypes

{
	Escrow("escrow"),
	Shipping("shipping");

	private String text;

	FeeTypes(String text)

	{
		this.text = text;
	}


	/**
	 * Neither constant name has an underscore, so this returns the bare name.
	 */
	public String getName()
	{
		return this.name().replace("_", " ");
	}


	public String getText()

	{
		return this.text;
	}


	public static FeeTypes fromString(String text)

	{
		if (text != null)

		{
			for (FeeTypes b : FeeTypes.values())

			{
				if (text.equalsIgnoreCase(b.text))

				{
					return b;
				}
			}
		}
		return null;
	}
}
