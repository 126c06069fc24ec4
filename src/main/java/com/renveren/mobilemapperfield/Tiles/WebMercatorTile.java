package com.renveren.mobilemapperfield.Tiles;

/**
 * Implementation for Web Mercator tile calculations
 *
 */

public class WebMercatorTile {
    final private double mEarthRadius; // Earth radius in meters
    final private double mOriginShift; // half of the Equator length in meters

    private final int mTileSize;
    private final double mResolution;

    public WebMercatorTile(int tileSize) {
        mEarthRadius = 6378137;
        // Half the equator, about 20037508.34 m.
        mOriginShift = 2 * Math.PI * mEarthRadius / 2;
        mTileSize = tileSize;
        // Meters per pixel at zoom 0; for 256-pixel tiles this is about 156543.03.
        mResolution = 2 * Math.PI * mEarthRadius / mTileSize;
    }

    /**
     * Resolution (meters per pixel) for given zoom level (measured at Equator)
     *
     * @param zoom given zoom level
     * @return res
     */
    private double getResolution(int zoom) {
        return mResolution / Math.pow(2, zoom);
    }

    private double pixelsToMeters(int p, int zoom) {
        double res = getResolution(zoom);
        // Takes the pixel offset from the west or south edge and shifts it so the projection
        // origin is at 0.
        return p * res - mOriginShift;
    }

    /**
     * Returns bounds of the given tile in the SphericalMercator projection.
     *
     * @param tx   tile x
     * @param ty   tile y
     * @param zoom map zoom
     * @return Tile bounds in meters (double) format
     */
    public Envelope tileBounds(int tx, int ty, int zoom) {
        // The map counts tile rows from the north, and this flips them to count from the south.
        // For example, at zoom 1, tile (0,0) gives new_ty = 1, with x from -20037508.34 to 0 and y
        // from 0 to 20037508.34: the north-west quarter.
        int new_ty = (int) (Math.pow(2, zoom) - ty - 1);

        Envelope bounds = new Envelope();

        bounds.mXmin = pixelsToMeters(tx * mTileSize, zoom);
        bounds.mYmin = pixelsToMeters(new_ty * mTileSize, zoom);
        bounds.mXmax = pixelsToMeters((tx + 1) * mTileSize, zoom);
        bounds.mYmax = pixelsToMeters((new_ty + 1) * mTileSize, zoom);

        return bounds;
    }
}
