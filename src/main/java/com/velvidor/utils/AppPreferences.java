package com.velvidor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * App state kept in its own preferences file: the "this seller only" browsing mode, the last read
 * chat message ids and saved string lists.
 */
public class AppPreferences {
    private static final String PREFS_NAME = "app_preferences";
    private static final String KEY_THIS_SELLER_ONLY = "this_seller_only";
    private static final String KEY_THIS_SELLER_ID = "this_seller_id";
    private static final String KEY_SELLER_READ_ID = "seller_read_id";
    private static final String KEY_BUYER_READ_ID = "buyer_read_id";

    private static AppPreferences instance;

    private Context appContext;
    private SharedPreferences preferences;

    private AppPreferences(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public boolean isThisSellerOnly() {
        return preferences.getBoolean(KEY_THIS_SELLER_ONLY, false);
    }

    public void setIsThisSellerOnly(boolean isThisSellerOnly) {
        preferences.edit().putBoolean(KEY_THIS_SELLER_ONLY, isThisSellerOnly).commit();
    }

    public int getThisSellerId() {
        return preferences.getInt(KEY_THIS_SELLER_ID, -1);
    }

    public void setThisSellerId(int sellerId) {
        preferences.edit().putInt(KEY_THIS_SELLER_ID, sellerId).commit();
    }

    public int getSellerReadId() {
        return preferences.getInt(KEY_SELLER_READ_ID, 0);
    }

    public void setSellerReadId(int id) {
        preferences.edit().putInt(KEY_SELLER_READ_ID, id).commit();
    }

    public int getBuyerReadId() {
        return preferences.getInt(KEY_BUYER_READ_ID, 0);
    }

    public void setBuyerReadId(int id) {
        preferences.edit().putInt(KEY_BUYER_READ_ID, id).commit();
    }

    public ArrayList<String> loadArrayList(String key) {
        ArrayList<String> list = new ArrayList<String>();
        String stored = preferences.getString(key, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void saveArrayList(ArrayList<String> list, String key) {
        JSONArray array = new JSONArray();
        for (String item : list) {
            array.put(item);
        }
        preferences.edit().putString(key, array.toString()).commit();
    }
}
