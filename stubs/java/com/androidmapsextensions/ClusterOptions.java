// Stand-in for outside code that is not served here (android-maps-extensions): only the members
// this project calls.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private BitmapDescriptor icon;

    public ClusterOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
