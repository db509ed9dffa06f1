package com.velvidor.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class GeoHelper {

    /**
     * Last known fix of the first enabled provider that has one, as {latitude, longitude};
     * {0, 0} when there is none.
     */
    public static double[] getlocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);

        Location l = null;

        for (int i = 0; i < providers.size(); i++) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null)
                break;
        }

        double[] gps = new double[2];
        if (l != null) {
            gps[0] = l.getLatitude();
            gps[1] = l.getLongitude();
        }
        return gps;
    }
}
