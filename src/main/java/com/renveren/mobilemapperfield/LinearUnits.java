/*
 * Converts lengths between meters and one chosen display unit, and names that unit. A unit code
 * from set selects a meters-per-unit factor that fromMeters divides by and toMeters multiplies by.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;

public class LinearUnits
{
    /**
     * Stays -1 until set is called. fromMeters and toMeters index factors with it, so set must
     * first be given a code from 0 to 4.
     */
    private int mUnits = -1;
    private Context mContext;

    public static final int METERS = 0;
    public static final int FEET = 1;
    public static final int US_FEET = 2;
    public static final int KILOMETERS = 3;
    public static final int MILES = 4;

    public static final double FEET_TO_METERS = 0.3048;
    public static final double USFEET_TO_METERS = 0.30480060960121924;
    public static final double KILOMETERS_TO_METERS = 1000.;
    public static final double MILES_TO_METERS = 1609.344;
    /**
     * Meters per unit, in the same order as the unit codes, so a unit code is also its index here.
     */
    private static final double[] factors = {1., FEET_TO_METERS, USFEET_TO_METERS, KILOMETERS_TO_METERS, MILES_TO_METERS};

    public LinearUnits(Context c)
    {
        mContext = c;
    }

    public void set(int units)
    {
        mUnits = units;
    }

    public int get()
    {
        return mUnits;
    }

    public double fromMeters(double meters)
    {
        // For example, in FEET, 100 m becomes 100 / 0.3048 ≈ 328.08.
        return meters / factors[mUnits];
    }

    public double toMeters(double units)
    {
        return units * factors[mUnits];
    }

    public String getName()
    {
        switch (mUnits)
        {
            case METERS:
                return mContext.getString(R.string.m);
            case FEET:
            // Both foot variants show the same label even though their factors differ.
            case US_FEET:
                return mContext.getString(R.string.ft);
            case KILOMETERS:
                return mContext.getString(R.string.km);
            case MILES:
                return mContext.getString(R.string.mi);
            default:
                // An unset or unknown unit code gives null rather than a label.
                return null;
        }
    }

    public static double getUnitFactor(int units)
    {
        return factors[units];
    }
}
