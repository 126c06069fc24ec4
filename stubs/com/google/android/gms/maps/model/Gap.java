// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Gap.
package com.google.android.gms.maps.model;

/**
 * A gap of a stroke pattern, length in pixels.
 */
public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        super(TYPE_GAP, Math.max(length, 0.0f));
        this.length = Math.max(length, 0.0f);
    }

    @Override
    public String toString() {
        return "[Gap: length=" + length + "]";
    }
}
