/*
 * Holds a raster's calibration: a WKT string plus points that pair raster x/y with longitude and
 * latitude. These are kept in a text file at path + ".ref". The first line is the WKT, and each
 * following line is one point as "x y lon lat", read until a blank line or the end of the file.
 * Every change to the points rewrites the whole file.
 */
package com.renveren.mobilemapperfield.Raster;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

class Calibration {
    private final static String TAG = "Raster.Calibration";

    private String mPath;
    private String mWkt;

    private ArrayList<GCPPoint> mPoints = new ArrayList<>(10);

    Calibration(String file) {
        mPath = file + ".ref";

        try (BufferedReader reader = new BufferedReader(new FileReader(mPath))) {
            mWkt = reader.readLine();
            if (mWkt != null && !mWkt.isEmpty()) {
                String item = reader.readLine();
                while (item != null && !item.isEmpty()) {
                    mPoints.add( readPoint(item));
                    item = reader.readLine();
                }
            }
        } catch (IOException|NumberFormatException ex) {
            mWkt = null;
            mPoints.clear();
        }
    }

    private GCPPoint readPoint(String item) throws NumberFormatException {
        String[] values = item.split("\\s+");

        float x = Float.parseFloat(values[0].trim());
        float y = Float.parseFloat(values[1].trim());
        double lon = Double.parseDouble(values[2].trim());
        double lat = Double.parseDouble(values[3].trim());
        return new GCPPoint(x,y,lon,lat);
    }

    boolean hasData() {
        return mPoints.size()>0;
    }

    public void setWkt(String wkt) {
        mWkt = wkt;
    }

    public String getWkt() {
        return mWkt;
    }

    public int count() {
        return mPoints.size();
    }

    private void save() {
        try (PrintWriter writer = new PrintWriter(mPath)) {
            writer.println(mWkt);
            for (GCPPoint p : mPoints) {
                // Locale.ENGLISH forces a dot decimal separator so readPoint can parse the line
                // back. Pixel values keep 2 decimals and coordinates keep 16.
                writer.format(Locale.ENGLISH, "%.2f %.2f %.16f %.16f\n", p.mX, p.mY, p.mLon, p.mLat);
            }
        } catch (IOException ex) {
            // A failed write is only logged, and the in-memory points keep the change.
            Log.d(TAG, ex.toString());
        }
    }

    public void addPoint(float x, float y, double lon, double lat) {
        mPoints.add(new GCPPoint(x,y,lon,lat));
        save();
    }

    GCPPoint getPoint(int index) {
        return mPoints.get(index);
    }

    /**
     * Takes lat before lon, the reverse of addPoint, and changes only the geographic coordinates,
     * not the raster position.
     */
    void setPoint(int index, double lat, double lon) {
        GCPPoint p = mPoints.get(index);
        p.mLon = lon;
        p.mLat = lat;
        save();
    }

    void removePoint(int index) {
        mPoints.remove(index);
        save();
    }
}
