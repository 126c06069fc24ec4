// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a GoogleMap stand-in. It keeps the values it was given so that a test can read
 * what the app drew.
 */
public final class Marker {
    private final GoogleMap mMap;
    private final String mId;
    private LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final String mTitle;
    private final float mZIndex;
    private float mAlpha = 1.0f;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1.0f;
    private float mInfoWindowAnchorU = 0.5f;
    private float mInfoWindowAnchorV = 0.0f;
    private Object mTag;
    private boolean mRemoved;

    /** Called by the GoogleMap stand-in in addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        mMap = map;
        mId = id;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mTitle = options.mTitle;
        mZIndex = options.mZIndex;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latlng) {
        mPosition = latlng;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        mInfoWindowAnchorU = anchorU;
        mInfoWindowAnchorV = anchorV;
    }

    /** Shows the info window of this marker, built by the map's InfoWindowAdapter. */
    public void showInfoWindow() {
        if (!mRemoved) {
            mMap.showInfoWindow(this);
        }
    }

    /** Removes the marker from the map. */
    public void remove() {
        mRemoved = true;
    }

    public String getTitle() {
        return mTitle;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public float getZIndex() {
        return mZIndex;
    }

    /** Stand-in accessor: the icon the marker was added with (null: default marker). */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    /** Stand-in accessor: horizontal anchor of the icon. */
    public float getAnchorU() {
        return mAnchorU;
    }

    /** Stand-in accessor: vertical anchor of the icon. */
    public float getAnchorV() {
        return mAnchorV;
    }

    /** Stand-in accessor: horizontal anchor of the info window. */
    public float getInfoWindowAnchorU() {
        return mInfoWindowAnchorU;
    }

    /** Stand-in accessor: vertical anchor of the info window. */
    public float getInfoWindowAnchorV() {
        return mInfoWindowAnchorV;
    }

    /** Stand-in accessor: true once remove() was called or the map was cleared. */
    public boolean isRemoved() {
        return mRemoved;
    }

    @Override
    public String toString() {
        return "Marker{" + mId + " " + mPosition + " title=" + mTitle + " icon=" + mIcon + "}";
    }
}
