// Stands in for Google's CameraPosition (Maps SDK for Android, not served here):
// a plain value holding bearing, target, tilt and zoom, built by its Builder;
// unset Builder values are 0 (target 0,0).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final float bearing;
    public final LatLng target;
    public final float tilt;
    public final float zoom;

    private CameraPosition(float bearing, LatLng target, float tilt, float zoom) {
        this.bearing = bearing;
        this.target = target;
        this.tilt = tilt;
        this.zoom = zoom;
    }

    public static final class Builder {
        private float bearing = 0f;
        private LatLng target = new LatLng(0, 0);
        private float tilt = 0f;
        private float zoom = 0f;

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(bearing, target, tilt, zoom);
        }
    }
}
