// Stands in for Google's OnMapReadyCallback (Maps SDK for Android, not served here):
// the callback MapFragment.getMapAsync hands its GoogleMap to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
