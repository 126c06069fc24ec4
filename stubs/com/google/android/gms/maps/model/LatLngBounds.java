// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.LatLngBounds.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. When southwest.longitude > northeast.longitude the rectangle
 * crosses the 180th meridian.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
