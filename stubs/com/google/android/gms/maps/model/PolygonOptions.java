// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.PolygonOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Options of a polygon (outline only).
 */
public final class PolygonOptions {
    /**
     * Unlike the real class, this stub has no addAll, addHole or strokePattern.
     */
    final List<LatLng> mPoints = new ArrayList<>();
    float mStrokeWidth = 10.0f;
    int mStrokeColor = 0xff000000;
    int mFillColor = 0x00000000;
    float mZIndex = 0.0f;
    boolean mGeodesic = false;
    boolean mClickable = false;

    public PolygonOptions() {
    }

    public PolygonOptions add(LatLng... points) {
        Collections.addAll(mPoints, points);
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public PolygonOptions geodesic(boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
