/*
 * Keeps the raw JSON of the current catalog in a private shared-preferences file so it can later
 * be rebuilt as a Catalog. The file name and the key inside it are the same string.
 */
package com.velvidor.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogGlobal {
    private static final String PREF_CURRENT_CATALOG = "current_catalog_json";

    public static void setCurrentCatalog(Context context, JSONObject catalog_json){
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_CURRENT_CATALOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(PREF_CURRENT_CATALOG, catalog_json.toString());
        // commit writes synchronously before returning.
        editor.commit();
    }
    /**
     * Returns null when nothing is stored or the text fails to parse; a rebuilt Catalog has an
     * empty product list and no seller.
     */
    public static Catalog getCurrentCatalog(Context context){
        String catalog_json = context.getSharedPreferences(PREF_CURRENT_CATALOG, Context.MODE_PRIVATE).getString(PREF_CURRENT_CATALOG, "");
        JSONObject obj;
        Catalog catalog = null;
        if(catalog_json != ""){
            try {
                obj = new JSONObject(catalog_json);
                catalog = new Catalog(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return catalog;
    }
}
