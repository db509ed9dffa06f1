/*
 * Entity kinds, each paired with a lowercase text key that fromString maps back to the constant.
 */
package com.velvidor.enums;

public enum EntityTypes

{
	Seller("seller"),
	Location("location"),
	Product("product"), Catalog("catalog"), Entity("entity"), CatalogCategory("catalogcategory"), Order("order"), SellerUser("selleruser");


	private String text;

	EntityTypes(String text)

	{
		this.text = text;
	}


	public String getText()

	{
		return this.text;
	}


	public static EntityTypes fromString(String text)

	{
		// Null or unmatched text returns null; matching ignores case, so "CATALOG" gives Catalog.
		if (text != null)

		{
			for (EntityTypes b : EntityTypes.values())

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
