/*
 * Supported coins with short text keys; getOrigin gives the raw constant name and getName a spaced
 * form.
 */
package com.velvidor.enums;

public enum SupportedAltcoins

{
	Bitcoin("btc"), Litecoin("ltc"), Bitcoin_Cash("bch"), Potcoin("pot");

	private String text;

	SupportedAltcoins(String text)

	{
		this.text = text;
	}


	public String getName()
	{
		return this.name().replace("_", " ");
	}


	public String getText()

	{
		return this.text.replace("_", " ");
	}


	public String getOrigin()

	{
		return this.name();
	}


	public static SupportedAltcoins fromString(String text)

	{
		if (text != null)

		{
			for (SupportedAltcoins b : SupportedAltcoins.values())

			{
				// Compares with the spaced name, so "bitcoin cash" gives Bitcoin_Cash while
				// "Bitcoin_Cash" or "bch" returns null.
				if (text.equalsIgnoreCase(b.getName()))

				{
					return b;
				}
			}
		}
		return null;
	}

}
