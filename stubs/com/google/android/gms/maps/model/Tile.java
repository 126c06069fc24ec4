// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Tile.
package com.google.android.gms.maps.model;

/**
 * A tile image: its size in pixels and the encoded image bytes (PNG, JPEG...).
 */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
