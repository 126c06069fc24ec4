// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.CameraPosition.
package com.google.android.gms.maps.model;

/**
 * An immutable camera position: target, zoom level, tilt (degrees from nadir) and bearing
 * (degrees clockwise from north, kept in [0, 360)).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        // Unlike the SDK, a null target or a tilt outside 0 to 90 is accepted here, where the SDK
        // throws.
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        if (bearing <= 0.0f) {
            bearing = bearing % 360.0f + 360.0f;
        }
        this.bearing = bearing % 360.0f;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt
                + ", bearing=" + bearing + "}";
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;
        private float mTilt;
        private float mBearing;

        public Builder() {
        }

        public Builder target(LatLng location) {
            mTarget = location;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            mTilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            mBearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
        }
    }
}
