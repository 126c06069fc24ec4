// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Dash.
package com.google.android.gms.maps.model;

/**
 * A dash of a stroke pattern, length in pixels.
 */
public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        super(TYPE_DASH, Math.max(length, 0.0f));
        this.length = Math.max(length, 0.0f);
    }

    @Override
    public String toString() {
        return "[Dash: length=" + length + "]";
    }
}
