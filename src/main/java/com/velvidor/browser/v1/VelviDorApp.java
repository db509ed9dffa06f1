package com.velvidor.browser.v1;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velvidor.helpers.DeviceHelper;
import com.velvidor.model.OrderItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.service.velvidorService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application singleton: device identifiers, the stored push token and the buyer's cart kept per
 * seller while the process lives.
 */
public class VelviDorApp extends Application {
    private static final String PREFS_NAME = "velvidor_app";
    private static final String KEY_TOKEN = "registration_id";

    private static VelviDorApp instance;

    private HashMap<Integer, ArrayList<OrderItem>> savedOrderItems = new HashMap<Integer, ArrayList<OrderItem>>();

    public static VelviDorApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        DeviceHelper.registerDevice(this);

        startService(new Intent(this, velvidorService.class));
    }

    /**
     * The push registration token stored for this device, or empty when there is none.
     */
    public String loadToken() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
    }

    public String imei() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public String uid() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public ArrayList<OrderItem> getSavedOrderItems(int sellerId) {
        ArrayList<OrderItem> items = savedOrderItems.get(sellerId);
        if (items == null) {
            items = new ArrayList<OrderItem>();
            savedOrderItems.put(sellerId, items);
        }
        return items;
    }

    public void addSavedOrderItems(int sellerId, OrderItem item) {
        ArrayList<OrderItem> items = getSavedOrderItems(sellerId);
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void removeSavedOrderItems(int sellerId, OrderItem item) {
        getSavedOrderItems(sellerId).remove(item);
    }

    public void clearSavedOrderItems() {
        savedOrderItems.clear();
    }
}
