// Stands in for Google's MarkerOptions (Maps SDK for Android, not served here):
// only records the point a marker is to be put at.
package com.google.android.gms.maps.model;

/**
 * Only the position is kept, unlike the SDK's title, snippet and icon options.
 */
public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Read by the stand-in GoogleMap when the marker is added. */
    public LatLng getPosition() {
        return position;
    }
}
