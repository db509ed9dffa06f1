// Stand-in for outside code that is not served here (android-maps-extensions): only the members
// this project calls. Markers are made by GoogleMap.addMarker and are never clusters here.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Marker {
    private final MarkerOptions options;
    private Object data;

    Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isCluster() {
        return false;
    }

    /**
     * The markers inside a cluster; null for a plain marker.
     */
    public List<Marker> getMarkers() {
        return null;
    }
}
