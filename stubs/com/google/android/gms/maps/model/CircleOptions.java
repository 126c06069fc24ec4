// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.CircleOptions.
package com.google.android.gms.maps.model;

/**
 * Options of a circle: center, radius in metres and outline colour.
 */
public final class CircleOptions {
    LatLng mCenter;
    double mRadius = 0.0;
    int mStrokeColor = 0xff000000;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }
}
