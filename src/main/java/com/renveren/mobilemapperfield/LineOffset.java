/*
 * Offsets a point sideways from a line of travel: apply turns the travel bearing 90 degrees toward
 * the chosen side and passes the start point to a PointOffset built with the given distance. The
 * getters then read back that PointOffset's result.
 */
package com.renveren.mobilemapperfield;

public class LineOffset
{
    private PointOffset mPointOffset = null;
    private int mSign = 1;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public LineOffset(int direction, double distance)
    {
        // Any direction other than LEFT gives a sign of +1, so getDirection reports RIGHT for it.
        if (direction == LEFT)
            mSign = -1;
        else
            mSign = 1;

        // create the point offset object
        mPointOffset = new PointOffset(0, distance);
    }

    public void apply(double lat0, double lon0, double bearing)
    {
        // adjust bearing for offset direction
        mPointOffset.setBearing(bearing + mSign * 90);

        // apply offset to point location
        mPointOffset.apply(lat0, lon0);
    }

    public double getLatitude() { return mPointOffset.getLatitude(); }

    public double getLongitude() { return mPointOffset.getLongitude(); }

    public double getDistance() { return mPointOffset.getDistance(); }

    public double getBearing() { return mPointOffset.getBearing(); }

    public int getDirection() { return mSign == -1 ? LEFT : RIGHT; }
}
