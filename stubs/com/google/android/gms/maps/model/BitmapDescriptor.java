// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptor.
package com.google.android.gms.maps.model;

/**
 * A marker image. The stand-in draws nothing, so it only remembers where the image comes from:
 * kind "defaultMarker" (value: the hue, or null for the default one), "asset" (asset name),
 * "path" (file path) or "resource" (resource id).
 */
public final class BitmapDescriptor {
    private final String mKind;
    private final Object mValue;

    BitmapDescriptor(String kind, Object value) {
        mKind = kind;
        mValue = value;
    }

    /** Stand-in accessor: the kind of source. */
    public String getKind() {
        return mKind;
    }

    /** Stand-in accessor: the hue, asset name, path or resource id the image comes from. */
    public Object getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mKind + ":" + mValue;
    }
}
