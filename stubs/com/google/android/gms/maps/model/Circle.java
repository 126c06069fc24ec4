// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Circle.
package com.google.android.gms.maps.model;

/**
 * A circle on a GoogleMap stand-in. It keeps the values it was given so that a test can read what
 * the app drew.
 */
public final class Circle {
    private final String mId;
    private LatLng mCenter;
    private double mRadius;
    private final int mStrokeColor;
    private boolean mRemoved;

    /** Called by the GoogleMap stand-in in addCircle. */
    public Circle(String id, CircleOptions options) {
        mId = id;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mStrokeColor = options.mStrokeColor;
    }

    public String getId() {
        return mId;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    /** Removes the circle from the map. */
    public void remove() {
        mRemoved = true;
    }

    /** Stand-in accessor: true once remove() was called or the map was cleared. */
    public boolean isRemoved() {
        return mRemoved;
    }

    @Override
    public String toString() {
        return "Circle{" + mId + " " + mCenter + " r=" + mRadius + "}";
    }
}
