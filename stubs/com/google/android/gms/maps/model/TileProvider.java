// Stand-in for the Google Maps SDK interface com.google.android.gms.maps.model.TileProvider.
package com.google.android.gms.maps.model;

/**
 * Supplies the tile images of a tile overlay. getTile returns NO_TILE when there is no image for
 * the tile, or null when the tile cannot be had now.
 */
public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
