/*
 * Turns a JSON array of entity objects into model instances, choosing the model class from each
 * object's EType field through EntityTypes.
 */
package com.velvidor.factories;

import android.content.Context;

import com.velvidor.contracts.IEntity;
import com.velvidor.enums.EntityTypes;
import com.velvidor.helpers.JSONHelper;
import com.velvidor.model.Catalog;
import com.velvidor.model.Product;
import com.velvidor.model.Seller;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class EntityFactory

{

	/**
	 * Used only when building Catalog entities.
	 */
	Context context;


	public EntityFactory(Context cntx)

	{
		context = cntx;
	}


	public ArrayList<IEntity> GetEntites(JsonArray j)

	{
		ArrayList<IEntity> entities = new ArrayList<IEntity>();
		for (JsonElement el : j)
		{
			JsonObject item = el.getAsJsonObject();
			// EType must be present and match an EntityTypes text, or this step or the switch
			// throws.
			EntityTypes type = EntityTypes.fromString(item.get("EType").getAsString());

			// Only Seller, Product and Catalog produce entities; any other type, such as Order, is
			// skipped.
			switch (type)

			{
				case Seller : entities.add(new Seller(JSONHelper.getObjectFromString(item.toString()), false));

					break;

				case Product : entities.add(new Product(JSONHelper.getObjectFromString(item.toString()), false));

					break;

				case Catalog : entities.add(new Catalog(JSONHelper.getObjectFromString(item.toString()), context, true));

					break;

			}
		}
		return entities;
	}
}
