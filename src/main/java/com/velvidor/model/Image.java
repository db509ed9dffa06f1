package com.velvidor.model;

import com.service.ServiceURL;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product image; also sent as the JSON body when it is made default or deleted.
 */
public class Image implements Serializable {
    private int id;
    private String name;
    private boolean isDefault;

    public Image(JSONObject json) {
        try {
            this.id = json.getInt("Id");
            this.name = json.getString("Name");
            this.isDefault = json.getBoolean("IsDefault");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public static String GetUpdateUrl(Image image) {
        return ServiceURL.serverURL.concat("Image/").concat(String.valueOf(image.id)).concat("/");
    }

    public static String GetDeleteUrl() {
        return ServiceURL.serverURL.concat("Image/");
    }
}
