// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.TileOverlay.
package com.google.android.gms.maps.model;

/**
 * A tile overlay on a GoogleMap stand-in. The stand-in draws no tiles; a test can ask the
 * provider for them.
 */
public final class TileOverlay {
    private final String mId;
    private final TileProvider mTileProvider;
    private final float mTransparency;
    private boolean mRemoved;

    /** Called by the GoogleMap stand-in in addTileOverlay. */
    public TileOverlay(String id, TileOverlayOptions options) {
        mId = id;
        mTileProvider = options.mTileProvider;
        mTransparency = options.mTransparency;
    }

    public String getId() {
        return mId;
    }

    public float getTransparency() {
        return mTransparency;
    }

    /** Stand-in accessor: the provider the overlay was added with. */
    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    /** Removes the overlay from the map. */
    public void remove() {
        mRemoved = true;
    }

    /** Stand-in accessor: true once remove() was called or the map was cleared. */
    public boolean isRemoved() {
        return mRemoved;
    }
}
