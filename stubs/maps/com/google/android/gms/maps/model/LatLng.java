// Stands in for Google's LatLng (Maps SDK for Android, not served here):
// just holds a latitude and a longitude in degrees, with no wrapping or clamping.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
