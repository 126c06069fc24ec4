/*
 * Loads two gridded correction tables from text files in the app's libdata folder. It returns
 * easting and northing corrections by bilinear interpolation between the four grid nodes around a
 * point. GreekGRS87Grid runs both loads on a background AsyncTask. Each GreekGRS87GridFile reads a
 * five-line header and then the rows of values into an int cache scaled by 100. GetCorrection
 * reads that cache, so it depends on LoadData having filled it, and it returns 0 for points
 * outside the grid.
 */
package com.renveren.mobilemapperfield;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;

public class CoordinateSystemGreekGrid {
    private static final String TAG = "GreekGrid";
    
    /**
     * One instance holds one grid: LoadData fills the counts, origin, step and cache, and
     * GetCorrection only reads them.
     */
    static class GreekGRS87GridFile {

        private FileInputStream fGrid = null;
        private BufferedReader gridReader = null;
        private int m_nRowCount;
        private int m_nColCount;
        private double m_dEastMin;
        private double m_dNorthMin;
        private double m_dStep;

        // Format:
        // Line1: row count:               integer
        // Line2: column count:            integer
        // Line3: step (grid spacing):     real
        // Line4: minimum northing:        real
        // Line5: minimum easting:         real
        // Line6-6+rows: data in columns:  real (space separated)

        private int[][] m_Cache;

        /**
         * Reads exactly five lines in the format order and strips every space before parsing;
         * returns false if the file ends early or either count is below 1. A malformed number
         * throws NumberFormatException, which neither this method nor LoadData catches.
         */
        protected boolean ReadHeader() {

            // Reset so a short or failed read is rejected by the count check below rather than
            // keeping counts from an earlier load.
            m_nRowCount = 0;
            m_nColCount = 0;

            String line;
            try {
                for (int h = 1; h <= 5; ++h) {
                    line = gridReader.readLine();
                    if (line == null) {
                        return false;
                    }
                    line = line.replace(" ", "");

                    switch (h) {
                    case 1:
                        m_nRowCount = Integer.parseInt(line);
                        break;
                    case 2:
                        m_nColCount = Integer.parseInt(line);
                        break;
                    case 3:
                        m_dStep = Double.parseDouble(line);
                        break;
                    case 4:
                        m_dNorthMin = Double.parseDouble(line);
                        break;
                    case 5:
                        m_dEastMin = Double.parseDouble(line);
                        break;
                    }

                }
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }

            if ((m_nRowCount < 1) || (m_nColCount < 1)) {
                return false;
            }

            return true;
        }

        public boolean LoadData(String sGridname) {

            try {
                fGrid = new FileInputStream("/data/data/"
                        + MapActivity.class.getPackage().getName() + "/"
                        + "libdata/" + sGridname);
                gridReader = new BufferedReader(new InputStreamReader(fGrid));

                if (!this.ReadHeader()) {
                    return false;
                }

                // Row index follows northing and column index follows easting, matching the
                // lookups in GetCorrection.
                int[] dim = { m_nRowCount, m_nColCount };

                m_Cache = (int[][]) Array.newInstance(int.class, dim);

                double ph;

                for (int i = 0; i < m_nRowCount; ++i) {
                    String line = gridReader.readLine();
                    if (line == null) {
                        return false;
                    }
                    // Collapses space runs and drops a leading space; the split below then yields
                    // only the numbers, and columns beyond m_nColCount are ignored.
                    line = line.replace("   ", " ");
                    line = line.replace("  ", " ");
                    if (line.indexOf(" ") == 0) {
                        line = line.substring(1);
                    }
                    String[] elements = line.trim().split(" +");
                    if (elements.length < m_nColCount) {
                        return false;
                    }

                    for (int j = 0; j < m_nColCount; ++j) {
                        ph = Double.valueOf(elements[j]);

                        // Stores hundredths rounded half away from zero, e.g. 0.127 → 12.7+0.5 →
                        // 13 and -0.127 → -13; GetCorrection divides by 10000, so a file value of
                        // 12.7 (cached 1270) yields 0.127.
                        m_Cache[i][j] = (int) ((ph > 0.0) ? ph * 100.0 + 0.5
                                : ph * 100.0 - 0.5);
                    }
                }

            } catch (FileNotFoundException e) {
                // A missing grid loads empty and gives no correction.
                Log.d(TAG, e.toString());
            } catch (IOException e) {
                Log.d(TAG, e.toString());
                return false;
            } finally {
                try {
                    if (gridReader != null) {
                        gridReader.close();
                    }
                    if (fGrid != null) {
                        fGrid.close();
                    }
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                }
            }
            return true;
        }

        /**
         * Upper bounds are strict and one step short of the last node, so the cell's far corner
         * (row+1, col+1) exists in m_Cache; the lower bounds keep offsets non-negative so the int
         * casts in GetCorrection act as floor.
         */
        protected boolean IsInFile(double easting, double northing) {
            if ((easting >= m_dEastMin)
                    && (easting < m_dEastMin + (m_nColCount - 1) * m_dStep)
                    && (northing >= m_dNorthMin)
                    && (northing < m_dNorthMin + (m_nRowCount - 1) * m_dStep)) {
                return true;
            } else {
                return false;
            }
        }

        public double GetCorrection(double easting, double northing) {

            double dCorrection = 0.0;

            if (!IsInFile(easting, northing)) {
                return dCorrection;
            }

            // Example with step 2000 and minimum 0: easting 6500 gives dX 3.25, so column 3 with
            // fraction 0.25 toward column 4.
            double dX = (easting - m_dEastMin) / m_dStep;
            int xInt = (int) dX;
            double dxKom = dX - xInt;

            double dY = (northing - m_dNorthMin) / m_dStep;
            int yInt = (int) dY;
            double dyKom = dY - yInt;

            double[] dC = { 0.0, 0.0, 0.0, 0.0 };

            // dC[1] and dC[3] are one row north, dC[2] and dC[3] one column east; each corner is
            // weighted by the area of the opposite sub-rectangle, so the weights sum to 1.
            dC[0] = m_Cache[yInt][xInt];

            dC[1] = m_Cache[yInt + 1][xInt];

            dC[2] = m_Cache[yInt][xInt + 1];

            dC[3] = m_Cache[yInt + 1][xInt + 1];

            dCorrection = (dC[0] * (1 - dxKom) * (1 - dyKom) + dC[1]
                    * (1 - dxKom) * dyKom + dC[2] * dxKom * (1 - dyKom) + dC[3]
                    * dxKom * dyKom) / 10000.0;

            return dCorrection;
        }
    }
    
    /**
     * Loads both grids off the UI thread; bLoadGrid keeps the result of the last load.
     */
    static class GreekGRS87Grid extends AsyncTask<Void, Void, Boolean> {

        private GreekGRS87GridFile m_Xfile = new GreekGRS87GridFile();
        private GreekGRS87GridFile m_Yfile = new GreekGRS87GridFile();
        protected boolean bLoadGrid = false; 

        private static final String estingGridName = "dE_2km_V1-0.grd";
        private static final String northingGridName = "dN_2km_V1-0.grd";
        
        @Override
        protected Boolean doInBackground(Void... params) {
            bLoadGrid = LoadData();
            return bLoadGrid;
        }

        /**
         * Loads the easting grid first and stops if it fails, leaving the northing grid unloaded;
         * a missing file still counts as success, because GreekGRS87GridFile.LoadData returns true
         * for it.
         */
        public boolean LoadData() {

            if (!m_Xfile.LoadData(estingGridName)) {
                return false;
            }

            if (!m_Yfile.LoadData(northingGridName)) {
                return false;
            }

            return true;
        }

        /**
         * m_Xfile holds the easting grid and m_Yfile the northing grid, and both are queried with
         * the same easting/northing pair.
         */
        public double GetEastingCorrection(double easting, double northing) {
            return m_Xfile.GetCorrection(easting, northing);
        }

        public double GetNorthingCorrection(double easting, double northing) {
            return m_Yfile.GetCorrection(easting, northing);
        }
    }
}
