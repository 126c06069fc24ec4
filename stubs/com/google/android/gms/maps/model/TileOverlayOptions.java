// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.TileOverlayOptions.
package com.google.android.gms.maps.model;

/**
 * Options of a tile overlay: its provider and transparency (0 opaque, 1 invisible).
 */
public final class TileOverlayOptions {
    TileProvider mTileProvider;
    float mTransparency = 0.0f;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        mTransparency = transparency;
        return this;
    }
}
