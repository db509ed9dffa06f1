package com.velvidor.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

/**
 * App-wide constants: page sizes, polling intervals (ms), folders, and the screen orientation
 * setting.
 */
public class AppSettings {
    public static int catalogListPageSize = 20;
    public static int feedbackPageSize = 20;
    public static int listDefaultPageSize = 20;
    public static int orderListPageSize = 20;

    public static int sellerOrderListrefreshInterval = 30000;
    public static int sellerOrderListUpdateInterval = 60000;

    public static boolean debugMode = false;

    public static String pdfFolder = "/VelviDor/PDF";

    private static final String donateAddress = "175tWpb8K1S7NmH4Zx6rewF9WQrcZv245W";

    public static String getDonateAddress() {
        return donateAddress;
    }

    public static void setOrientation(Activity activity) {
        String orientation = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("screenOrientationPref", "Portrait (Default)");

        if (orientation.equals("Landscape")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation.equals("Auto Rotate")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
