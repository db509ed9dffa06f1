package com.velvidor.utils;

import android.util.Base64;

public class SecurityHelper {

    /**
     * Value of the Authorization header for HTTP Basic authentication.
     */
    public static String getB64Auth(String login, String password) {
        String source = login + ":" + password;
        return "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
    }
}
