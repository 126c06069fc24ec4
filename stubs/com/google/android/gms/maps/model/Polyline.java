// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline on a GoogleMap stand-in. It keeps the values it was given so that a test can read
 * what the app drew.
 */
public final class Polyline {
    private final String mId;
    private List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private final float mZIndex;
    private final boolean mGeodesic;
    private final boolean mClickable;
    private final List<PatternItem> mPattern;
    private Object mTag;
    private boolean mRemoved;

    /** Called by the GoogleMap stand-in in addPolyline. */
    public Polyline(String id, PolylineOptions options) {
        mId = id;
        mPoints = new ArrayList<>(options.mPoints);
        mWidth = options.mWidth;
        mColor = options.mColor;
        mZIndex = options.mZIndex;
        mGeodesic = options.mGeodesic;
        mClickable = options.mClickable;
        mPattern = options.mPattern;
    }

    public String getId() {
        return mId;
    }

    /** @return a copy of the vertices; change it and pass it to setPoints to change the line. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /** Removes the polyline from the map. */
    public void remove() {
        mRemoved = true;
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isGeodesic() {
        return mGeodesic;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public List<PatternItem> getPattern() {
        return mPattern;
    }

    /** Stand-in accessor: true once remove() was called or the map was cleared. */
    public boolean isRemoved() {
        return mRemoved;
    }

    @Override
    public String toString() {
        return "Polyline{" + mId + " " + mPoints + "}";
    }
}
