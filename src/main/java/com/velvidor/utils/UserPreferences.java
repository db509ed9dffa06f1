package com.velvidor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserPreferences {
    private static final String KEY_BITCOIN_UNIT = "bitcoinUnitPref";
    private static final String KEY_DEVICE_REGISTERED = "device_registered";

    public static BitcoinLevel GetBitcoinPreference(Context context) {
        String unit = getPreferences(context).getString(KEY_BITCOIN_UNIT, BitcoinLevel.BTC.name());
        for (BitcoinLevel level : BitcoinLevel.values()) {
            if (level.name().equals(unit)) {
                return level;
            }
        }
        return BitcoinLevel.BTC;
    }

    public static void SetUserPreferences(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getCustomUserPreferences(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static boolean isDeviceRegistered(Context context) {
        return getPreferences(context).getBoolean(KEY_DEVICE_REGISTERED, false);
    }

    public static void registerDevice(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_DEVICE_REGISTERED, true);
        editor.commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
