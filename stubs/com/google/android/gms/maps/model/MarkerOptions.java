// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Options of a marker.
 */
public final class MarkerOptions {
    /**
     * Unlike the real class, no snippet, anchor or alpha option exists.
     */
    LatLng mPosition;
    BitmapDescriptor mIcon;
    String mTitle;
    float mZIndex = 0.0f;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latlng) {
        mPosition = latlng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        mIcon = iconDescriptor;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
