package com.renveren.mobilemapperfield;

import java.util.HashMap;
import java.util.Map;

/**
 * Correction between the projected coordinates of a Danish area system and the local grid, read
 * from two grid files per area in the libdata folder: {@code DK<area>_dE.grd} (easting) and
 * {@code DK<area>_dN.grd} (northing), in the text format of the Greek grid files (rows, columns,
 * step, minimum northing, minimum easting, then the rows of values in centimeters, interpolated
 * bilinearly). A missing file gives no correction.
 */
class CoordinateSystemDenmarkGrid {
    /** Easting and northing grid of each area, loaded on first use. */
    private final Map<Integer, CoordinateSystemGreekGrid.GreekGRS87GridFile[]> mGrids = new HashMap<>();

    CoordinateSystemDenmarkGrid() {
    }

    /**
     * @param north northing in meters
     * @param east easting in meters
     * @param areaId area number, the last digit of the PROJCS name
     * @param direction 1 adds the correction (towards the local grid), 0 subtracts it (back
     *                  towards WGS 84); both look it up at the given position.
     * @return {east, north}
     */
    double[] tcts_u(double north, double east, int areaId, int direction) {
        CoordinateSystemGreekGrid.GreekGRS87GridFile[] grids = mGrids.get(areaId);
        if (grids == null) {
            grids = new CoordinateSystemGreekGrid.GreekGRS87GridFile[] {
                    new CoordinateSystemGreekGrid.GreekGRS87GridFile(),
                    new CoordinateSystemGreekGrid.GreekGRS87GridFile()};
            // A grid that fails to load part way is dropped, as a missing one, so no partly read
            // grid is used.
            if (!grids[0].LoadData("DK" + areaId + "_dE.grd"))
                grids[0] = new CoordinateSystemGreekGrid.GreekGRS87GridFile();
            if (!grids[1].LoadData("DK" + areaId + "_dN.grd"))
                grids[1] = new CoordinateSystemGreekGrid.GreekGRS87GridFile();
            mGrids.put(areaId, grids);
        }

        double dEast = grids[0].GetCorrection(east, north);
        double dNorth = grids[1].GetCorrection(east, north);
        if (direction == 1)
            return new double[] {east + dEast, north + dNorth};
        return new double[] {east - dEast, north - dNorth};
    }
}
