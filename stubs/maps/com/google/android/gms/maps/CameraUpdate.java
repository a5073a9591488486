// Stands in for Google's CameraUpdate (Maps SDK for Android, not served here):
// a camera move made by CameraUpdateFactory, which the stand-in GoogleMap applies at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    // Either a whole position, or a target and zoom that keep the current bearing and tilt.
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(CameraPosition position) {
        this.position = position;
        this.target = null;
        this.zoom = 0f;
    }

    CameraUpdate(LatLng target, float zoom) {
        this.position = null;
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera position this update gives when applied to {@code current}. */
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition.Builder()
                .bearing(current.bearing)
                .tilt(current.tilt)
                .target(target)
                .zoom(zoom)
                .build();
    }
}
