/*
 * Small org.json helpers. IsNodeExist is true only for a key that is present and not JSON null.
 * The two parsers print the stack trace and return null when the text is malformed.
 */
package com.velvidor.helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    public static boolean IsNodeExist(JSONObject json, String nodeName) {
        return json.has(nodeName) && !json.isNull(nodeName);
    }
    public static JSONObject getObjectFromString(String str)
    {
         JSONObject jObj = null;
         try {
            jObj = new JSONObject(str);

        } catch (JSONException e) {
            e.printStackTrace();
        }
         return jObj;
    }
    public static JSONArray getArrayFromString(String str)
    {
         JSONArray jArray = null;
         try {
            jArray = new JSONArray(str);

        } catch (JSONException e) {
            e.printStackTrace();
        }
         return jArray;
    }
 }
