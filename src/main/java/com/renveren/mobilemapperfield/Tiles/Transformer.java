package com.renveren.mobilemapperfield.Tiles;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;

/**
 * Maps Web Mercator tiles to raster pixel/line coordinates of a dataset georeferenced in spherical
 * Mercator, through the inverse of its geotransform.
 */
class Transformer {
    private final WebMercatorTile mTile;
    private final double[] mInvGeoTransform;

    Transformer(Dataset dataset, int tileSize) {
        mTile = new WebMercatorTile(tileSize);
        mInvGeoTransform = gdal.InvGeoTransform(dataset.GetGeoTransform());
    }

    /**
     * Bounds of tile x, y at zoom z in raster coordinates. Corners are converted one by one: the
     * south-west corner gives mXmin and mYmin, the north-east corner mXmax and mYmax. For a
     * north-up raster mYmin is therefore the line of the south edge, larger than mYmax.
     */
    Envelope getTileRasterBounds(int x, int y, int z) {
        Envelope bounds = mTile.tileBounds(x, y, z);
        double[] pixel = new double[1];
        double[] line = new double[1];

        Envelope env = new Envelope();
        gdal.ApplyGeoTransform(mInvGeoTransform, bounds.mXmin, bounds.mYmin, pixel, line);
        env.mXmin = pixel[0];
        env.mYmin = line[0];
        gdal.ApplyGeoTransform(mInvGeoTransform, bounds.mXmax, bounds.mYmax, pixel, line);
        env.mXmax = pixel[0];
        env.mYmax = line[0];

        return env;
    }
}
