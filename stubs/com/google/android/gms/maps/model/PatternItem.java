// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.PatternItem.
package com.google.android.gms.maps.model;

/**
 * One element of a stroke pattern: a dash or a gap of a length in pixels.
 */
public class PatternItem {
    static final int TYPE_DASH = 0;
    static final int TYPE_GAP = 2;

    private final int mType;
    private final Float mLength;

    public PatternItem(int type, Float length) {
        mType = type;
        mLength = length;
    }

    @Override
    public String toString() {
        return "[PatternItem: type=" + mType + " length=" + mLength + "]";
    }
}
