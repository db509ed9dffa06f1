// Stand-in for outside code that is not served here (Google Play services Maps): only the
// members this project calls. It keeps what the update asks for so a map stand-in can apply it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The new camera target: the given point, or the centre of the given bounds.
     */
    public LatLng getTarget() {
        return bounds != null ? bounds.getCenter() : target;
    }

    /**
     * The new zoom, or null when the update keeps the current zoom.
     */
    public Float getZoom() {
        return zoom;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }
}
