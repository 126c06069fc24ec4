/*
 * One calibration point: raster x/y plus longitude and latitude; the constructor takes lon before
 * lat.
 */
package com.renveren.mobilemapperfield.Raster;

class GCPPoint {
    GCPPoint(double x, double y, double lon, double lat) {
        mX = x;
        mY = y;
        mLat = lat;
        mLon = lon;
    }

    int mId;
    double mX;
    double mY;
    String mDescription;

    double mLat;
    double mLon;
}
