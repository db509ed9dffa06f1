/*
 * Interprets Ion responses by their HTTP status. It offers boolean checks with different sets of
 * success codes and maps a server error field to a string resource. The checkUserResponseCode
 * overloads also toast a message on failure, and all of them pass into the three-argument form.
 */
package com.velvidor.helpers;

import android.content.Context;

import com.velvidor.browser.v1.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Response;
import com.service.ServiceResponse;

import org.apache.http.HttpStatus;

public class HttpResponseHelper {
    /**
     * 200, 201 and 204 count as success. 401 and 300 always toast their own message, even when
     * showError is false. Any other failure, including null headers, toasts the generic message
     * only when showError is true.
     */
    public static boolean checkUserResponseCode(RawHeaders status, Context context, boolean showError) {
        boolean result =false;
        if (status != null  && (status.getResponseCode() == HttpStatus.SC_OK ||
                status.getResponseCode() == HttpStatus.SC_CREATED ||
                status.getResponseCode() == HttpStatus.SC_NO_CONTENT)){
            result =true;
        } else if (status != null && status.getResponseCode() == HttpStatus.SC_UNAUTHORIZED) {
                ControlHelper.getToast(context, R.string.error_code_12);
        } else if(status != null && status.getResponseCode() == HttpStatus.SC_MULTIPLE_CHOICES) {
            ControlHelper.getToast(context, R.string.error_code_13);
        } else if (showError) {
                ControlHelper.getToast(context, R.string.error_code_10);
            }
        return result;
    }

    public static boolean checkUserResponseCode(RawHeaders status, Context context) {
        return checkUserResponseCode(status, context, true);
    }

    /**
     * Reads the error field as an int. Only code 15 has its own message; a missing field or any
     * other code maps to the generic error_code_10.
     */
    public static int getErrorFromResponse(JsonObject json) {
        JsonElement el = json.get(ServiceResponse.KEY_ERROR);
        if(el != null) {
            int errorCode = el.getAsInt();
            switch (errorCode) {
                case 15:
                        return R.string.error_code_15;
            }
        }
        return R.string.error_code_10;
    }

    public static boolean checkUserResponseCode(Response<JsonObject> result, Context applicationContext) {
        RawHeaders status = result.getHeaders();
        return checkUserResponseCode(status, applicationContext);
    }

    /**
     * Accepts 200 or 201 but not 204, unlike checkUserResponseCode. The array check below accepts
     * only 200.
     */
    public static boolean isResponseJsonOk(Response<JsonObject> jsonResponse) {
        RawHeaders status = jsonResponse.getHeaders();
        return  (status != null && (status.getResponseCode() == HttpStatus.SC_OK ||
                status.getResponseCode() == HttpStatus.SC_CREATED));
    }

    public static boolean isResponseJsonArrayOk(Response<JsonArray> jsonResponse) {
        RawHeaders status = jsonResponse.getHeaders();
        return  (status != null && status.getResponseCode() == HttpStatus.SC_OK);
    }

    public static boolean isResponseOk(Response<String> result) {
        return (result != null && result.getHeaders().getResponseCode() == HttpStatus.SC_OK);
    }
}
