// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon on a GoogleMap stand-in. It keeps the values it was given so that a test can read
 * what the app drew.
 */
public final class Polygon {
    private final String mId;
    private final List<LatLng> mPoints;
    private final float mStrokeWidth;
    private final int mStrokeColor;
    private final int mFillColor;
    private final float mZIndex;
    private final boolean mGeodesic;
    private final boolean mClickable;
    private Object mTag;
    private boolean mRemoved;

    /** Called by the GoogleMap stand-in in addPolygon. */
    public Polygon(String id, PolygonOptions options) {
        mId = id;
        mPoints = new ArrayList<>(options.mPoints);
        mStrokeWidth = options.mStrokeWidth;
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
        mZIndex = options.mZIndex;
        mGeodesic = options.mGeodesic;
        mClickable = options.mClickable;
    }

    public String getId() {
        return mId;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /** Removes the polygon from the map. */
    public void remove() {
        mRemoved = true;
    }

    /** @return a copy of the outline vertices. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getFillColor() {
        return mFillColor;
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

    /** Stand-in accessor: true once remove() was called or the map was cleared. */
    public boolean isRemoved() {
        return mRemoved;
    }

    @Override
    public String toString() {
        return "Polygon{" + mId + " " + mPoints + "}";
    }
}
