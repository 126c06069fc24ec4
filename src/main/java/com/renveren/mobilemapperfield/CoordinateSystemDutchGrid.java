package com.renveren.mobilemapperfield;

/**
 * RD correction grid of the Dutch RD system. The projection alone gives pseudo-RD coordinates;
 * the grid holds, every 1000 m from (-8000, 288000), the x and y corrections in meters (310
 * columns eastwards, 343 rows northwards from the south edge, one file per axis) at pseudo-RD
 * positions, and RD = pseudo-RD - correction. Corrections are interpolated bilinearly.
 * Files, in the libdata folder: {@code <version>_x2c.grd} and {@code <version>_y2c.grd}, e.g.
 * RD2004_x2c.grd. Outside the grid, with a blank node, or without the files, the correction is 0.
 */
class CoordinateSystemDutchGrid {
    private static final double X_MIN = -8000.0;
    private static final double Y_MIN = 288000.0;
    private static final double STEP = 1000.0;
    /** Values from here up are blank nodes (Surfer blanks are 1.70141e38). */
    private static final float BLANK = 1.0e38f;
    private static final int INVERSE_ITERATIONS = 3;

    private final DutchGridFile mGridX;
    private final DutchGridFile mGridY;

    CoordinateSystemDutchGrid(String version) {
        mGridX = new DutchGridFile(version + "_x2c.grd");
        mGridY = new DutchGridFile(version + "_y2c.grd");
    }

    /**
     * Pseudo-RD (projected, meters) to RD.
     * @return {x, y}
     */
    double[] coordProjToProjGrid(double x, double y) {
        double[] d = getCorrection(x, y);
        return new double[] {x - d[0], y - d[1]};
    }

    /**
     * RD to pseudo-RD. The corrections are given at pseudo-RD positions, so the position is
     * refined a few times; they change by well under a millimeter per meter.
     * @return {x, y}
     */
    double[] coordProjGridToProj(double x, double y) {
        double xPseudo = x;
        double yPseudo = y;
        for (int i = 0; i < INVERSE_ITERATIONS; i++) {
            double[] d = getCorrection(xPseudo, yPseudo);
            xPseudo = x + d[0];
            yPseudo = y + d[1];
        }
        return new double[] {xPseudo, yPseudo};
    }

    private double[] getCorrection(double x, double y) {
        double[] d = {0.0, 0.0};
        double col = (x - X_MIN) / STEP;
        double row = (y - Y_MIN) / STEP;
        int c = (int) Math.floor(col);
        int r = (int) Math.floor(row);
        // The +1 neighbours must be inside the grid too.
        if (!mGridX.IsInFile(r, c) || !mGridX.IsInFile(r + 1, c + 1))
            return d;
        double[] dx = interpolate(mGridX, r, c, col - c, row - r);
        double[] dy = interpolate(mGridY, r, c, col - c, row - r);
        if (dx == null || dy == null)
            return d;
        d[0] = dx[0];
        d[1] = dy[0];
        return d;
    }

    /**
     * @return the bilinear value, or null when a node is blank or could not be read.
     */
    private static double[] interpolate(DutchGridFile grid, int r, int c, double fx, double fy) {
        float v00 = grid.GetRecord(r, c);
        float v01 = grid.GetRecord(r, c + 1);
        float v10 = grid.GetRecord(r + 1, c);
        float v11 = grid.GetRecord(r + 1, c + 1);
        // A failed read leaves the cache unloaded.
        if (!grid.bCacheLoaded || v00 >= BLANK || v01 >= BLANK || v10 >= BLANK || v11 >= BLANK)
            return null;
        return new double[] {v00 * (1 - fx) * (1 - fy) + v01 * fx * (1 - fy)
                + v10 * (1 - fx) * fy + v11 * fx * fy};
    }
}
