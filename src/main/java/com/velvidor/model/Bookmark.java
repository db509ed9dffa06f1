/*
 * Builds a saved bookmark from JSON, reading its Id and its nested Seller object.
 */
package com.velvidor.model;

import com.google.gson.JsonObject;

public class Bookmark{

    public int id;
    public Seller seller;

    public Bookmark(JsonObject item) {
        this.id = item.get("Id").getAsInt();
        this.seller = new Seller(item.get("Seller").getAsJsonObject());
    }
}
