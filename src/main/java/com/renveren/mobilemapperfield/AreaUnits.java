/*
 * Converts areas between square meters and one selected unit, whose code 0 to 6 indexes the
 * factors array of square meters per unit; getName gives that unit's label from string resources.
 * The code starts at -1, so set must be called first. Until then fromSquareMeters and
 * toSquareMeters throw ArrayIndexOutOfBoundsException, and getName returns null for any code
 * outside 0 to 6.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;

public class AreaUnits
{
    public static final int SQUARE_METERS = 0;
    public static final int SQUARE_KILOMETERS = 1;
    public static final int HECTARES = 2;
    public static final int ACRES = 3;
    public static final int SQUARE_FEET = 4;
    public static final int SQUARE_YARDS = 5;
    public static final int SQUARE_MILES = 6;
    
    public static final double HECTARES_TO_SQUARE_METERS = 10000.0;
    public static final double SQUARE_KILOMETERS_TO_SQUARE_METERS = 1e6;
    public static final double ACRES_TO_SQUARE_METERS = 4046.8564224000006;
    public static final double SQUARE_FEET_TO_SQUARE_METERS = 0.09290341161327487;
    public static final double SQUARE_YARDS_TO_SQUARE_METERS = 0.83612736;
    public static final double SQUARE_MILES_TO_SQUARE_METERS = 2.589988110336e6;
    public static final double YARDS_TO_METERS = 0.9144;

    /**
     * Order must follow the unit constants above, since each constant is used directly as an
     * index.
     */
    private static final double[] factors = { 1, SQUARE_KILOMETERS_TO_SQUARE_METERS, HECTARES_TO_SQUARE_METERS, ACRES_TO_SQUARE_METERS, 
                                              SQUARE_FEET_TO_SQUARE_METERS, SQUARE_YARDS_TO_SQUARE_METERS, SQUARE_MILES_TO_SQUARE_METERS };

    private Context mContext;
    private int mUnits = -1;

    public AreaUnits(Context context)
    {
        mContext = context;
    }

    public void set(int which)
    {
        mUnits = which;
    }

    public int get()
    {
        return mUnits;
    }

    /**
     * Example: with HECTARES selected, 25000 square meters gives 25000 / 10000 = 2.5.
     */
    public double fromSquareMeters(double value)
    {
        return value / factors[mUnits];
    }

    /**
     * Example: with ACRES selected, 3 gives 3 * 4046.856... ≈ 12140.57 square meters.
     */
    public double toSquareMeters(double value)
    {
        return value * factors[mUnits];
    }
    
    public String getName() 
    {
        String name = null;

        switch (mUnits) {
            case SQUARE_METERS:  
                name = mContext.getString(R.string.sqm);
                break;
            case SQUARE_KILOMETERS:
                name = mContext.getString(R.string.sqkm);
                break;
            case HECTARES:
                name = mContext.getString(R.string.ha);
                break;
            case ACRES:
                name = mContext.getString(R.string.ac);
                break;
            case SQUARE_FEET:
                name = mContext.getString(R.string.sqft);
                break;
            case SQUARE_YARDS:
                name = mContext.getString(R.string.sqyd);
                break;
            case SQUARE_MILES:
                name = mContext.getString(R.string.sqmi);
                break;
        }
        return name;
    }

    /**
     * Needs no instance or selected unit; a code outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static double getUnitFactor(int units)
    {
        return factors[units];
    }
}
