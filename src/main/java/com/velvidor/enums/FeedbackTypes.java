package com.velvidor.enums;

// **********************//
// The P2P Velvidor Network: This is the available list of Feedback type.
//**********************//
public enum FeedbackTypes

{

	Seller("seller"),
	Product("product");

	private String text;

	FeedbackTypes(String text)

	{
		this.text = text;
	}


	public String getText()

	{
		return this.text;
	}


	/**
	 * Lookup uses the text value ignoring case; a null argument or unmatched text yields null
	 * rather than throwing.
	 */
	public static FeedbackTypes fromString(String text)

	{
		if (text != null)

		{
			for (FeedbackTypes b : FeedbackTypes.values())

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
