// Stands in for Google's GoogleMap (Maps SDK for Android, not served here):
// draws nothing and loads no tiles; it only keeps a camera position (camera moves
// happen at once), the markers added, the my-location flag (which, as in the SDK, throws
// SecurityException unless a location permission is granted) and two click listeners,
// and turns taps on MapFragment's blank view into map or marker clicks using a flat
// scale of 360/(256*2^zoom) degrees a pixel around the camera target.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    /** A tap within this many pixels of a marker's point, in both x and y, clicks the marker. */
    static final double MARKER_HIT_PIXELS = 20.0;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private final List<Marker> markers = new ArrayList<>();
    private final List<LatLng> markerPoints = new ArrayList<>();
    private boolean myLocationEnabled = false;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    /** The context of the map's fragment, set by MapFragment. */
    Context context;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker();
        markers.add(marker);
        markerPoints.add(options.getPosition());
        return marker;
    }

    /**
     * Applies the move at once, unlike the SDK, which animates it over time.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
    }

    /**
     * A tap at (x, y) on a view of the given size: goes to the marker listener if it is
     * within MARKER_HIT_PIXELS of a marker (the last added wins), else to the map listener.
     */
    void tap(float x, float y, int width, int height) {
        LatLng target = cameraPosition.target;
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2.0, cameraPosition.zoom));
        double dx = x - width / 2.0;
        double dy = y - height / 2.0;

        for (int i = markers.size() - 1; i >= 0; i--) {
            LatLng point = markerPoints.get(i);
            if (point == null) {
                continue;
            }
            double markerDx = (point.longitude - target.longitude) / degreesPerPixel;
            double markerDy = (target.latitude - point.latitude) / degreesPerPixel;
            if (Math.abs(markerDx - dx) <= MARKER_HIT_PIXELS
                    && Math.abs(markerDy - dy) <= MARKER_HIT_PIXELS) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(markers.get(i));
                }
                return;
            }
        }

        if (mapClickListener != null) {
            mapClickListener.onMapClick(new LatLng(
                    target.latitude - dy * degreesPerPixel,
                    target.longitude + dx * degreesPerPixel));
        }
    }
}
