/*
 * Tracks the device location in the background and copies it into Share's static coordinates every
 * 30 seconds. onCreate picks a fine-accuracy provider, registers this service as its listener and
 * starts the timer. onLocationChanged stores each non-null fix in the location field, which the
 * timer task reads. Until a fix arrives, the getters fall back to the last known GPS location.
 * onDestroy removes the listener and cancels the task.
 */
package com.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.velvidor.activities.buyer.Share;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class velvidorService extends Service implements  LocationListener {

    TimerTask task;
    String lat;
    String lng;

    LocationUtil locationUtil;
    Location location;

    String bestProvider;

    private final IBinder mBinder = new LocalBinder();
    LocationManager lm;

    public class LocalBinder extends Binder {
        velvidorService getService() {
            // Gives bound clients access to this service instance
            return velvidorService.this;
        }
    }

    public void onCreate() {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria crta = new Criteria();
        crta.setAccuracy(Criteria.ACCURACY_FINE);
        // Passing false lets disabled providers be chosen too, so a provider name can come back
        // even when it is switched off.
        bestProvider = lm.getBestProvider(crta, false);
        startListening();
        task = new MyTimer();
        Timer t = new Timer();
        // The first run happens immediately, then repeats every 30,000 ms on the Timer's
        // background thread.
        t.scheduleAtFixedRate(task, new Date(), 30 * 1000);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public void onDestroy() {
        stopListening();
        task.cancel();
    }

    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Publishes the current position to Share on every tick
    public class MyTimer extends TimerTask {

        @Override
        public void run() {
            // With no fix and no last known GPS location, the getters throw on a null location.
            // The catch logs the error and leaves Share's values unchanged for that tick.
            try {
                lat = String.valueOf(getLatitude());
                lng = String.valueOf(getLogitude());
                Share.cur_lat = Double.parseDouble(lat);
                Share.cur_lng = Double.parseDouble(lng);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public double getLogitude() {
        if (location == null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        return location.getLongitude();
    }

    public double getLatitude() {
        if (location == null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return location.getLatitude();
    }

    private void stopListening() {
        if (lm != null)
            lm.removeUpdates(this);
    }

    private void startListening() {
        // Requests updates no more often than every 20,000 ms, with no minimum distance between
        // them.
        lm.requestLocationUpdates(bestProvider, 20000, 0, this);
    }

    @Override
    public void onLocationChanged(Location l) {
        if (l != null)
            location = l;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
