/*
 * Represents a catalog category with an ID, name and sort number, built from plain values or from
 * a JSON node, and builds the URL used to update its sorting.
 */
package com.velvidor.model;

import com.velvidor.enums.EntityTypes;
import com.service.ServiceURL;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogCategory extends Entity implements Serializable
{
	public String Name;
	public Integer SortNumber;
	public String Sorting;
	
	//constructor with id
	public CatalogCategory(int id, String name)
	{
		ID = id;
		Name = name;
	}
	//constructor with name
	public CatalogCategory(String name)
	{
		Name = name;
	}
	//constructor with JSON
    public CatalogCategory(JSONObject json) {
    	// Parse errors are swallowed, so fields read before the failure stay set; a missing
    	// SortNumber leaves ID and Name filled and SortNumber null.
    	try
    	{
    		ID = Integer.parseInt(json.getString("ID"));
    		Name = json.getString("Name");
    		SortNumber = Integer.parseInt(json.getString("SortNumber"));
        } catch (NumberFormatException e) {}
        catch (JSONException e) {}
	}


    public static String getUpdateSortingUrl(CatalogCategory category) {
        return ServiceURL.serverURL
                .concat(EntityTypes.CatalogCategory.getText())
                .concat("/")
                .concat(String.valueOf(category.ID))
                .concat("/");
    }
}
