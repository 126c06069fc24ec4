/*
 * Holds a rectangle as min and max X and Y values; width and height are max minus min, so reversed
 * bounds give negative sizes.
 */
package com.renveren.mobilemapperfield.Tiles;

public class Envelope {
    double mXmin, mYmin, mXmax, mYmax;

    static Envelope create(double xmin, double ymin, double xmax, double ymax) {
        Envelope env = new Envelope();
        env.mXmin = xmin;
        env.mYmin = ymin;
        env.mXmax = xmax;
        env.mYmax = ymax; return env;
    }

    public double width() {
        return mXmax - mXmin;
    }

    public double height() {
        return mYmax - mYmin;
    }
}
