/*
 * Locates a point from its measured distances to two known points by intersecting two circles in a
 * local frame along the baseline. apply must succeed before the bearing getters are used, because
 * they read the offsets and baseline it stores.
 */
package com.renveren.mobilemapperfield;

import android.location.Location;

public class TwoDistanceOffset {
	/**
	 * Picks which of the two circle intersections to use: LEFT keeps mY positive and RIGHT negates
	 * it.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	
	/**
	 * mX is the distance along the baseline from the first point, and mY is the signed
	 * perpendicular offset.
	 */
	private double mX = 0;
	private double mY = 0;
	private double mDistance;
	private double mDistance1;
	private double mDistance2;
	private double mBearing;
	
	public TwoDistanceOffset(double distance1, double distance2) {
		mDistance1 = distance1;
		mDistance2 = distance2;
	}
	
	public boolean apply(double lat1, double lon1, double lat2, double lon2, int side) {
		// Calculate the baseline distance
		float[] results = new float[2];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		mDistance = results[0];
		mBearing = results[1];
		
		// Calculate the perpendicular offset
		double d = (mDistance1*mDistance1 - mDistance2*mDistance2 + mDistance*mDistance)/(2*mDistance);
		double h0 = mDistance1*mDistance1 - d*d;
		// The negated test also rejects NaN, which appears when both points coincide and the two
		// distances are equal.
		if (!(h0 >= 0)) // Cannot solve
			return false;
		
		// Otherwise, coordinates can be computed
		mX = d;
		mY = Math.sqrt(h0);
		if (side == RIGHT)
			mY = -mY;
		return true;
	}
	
	public double getBearing1() {
		// With mX 4 and mY 3, atan is 53.13, giving baseline bearing − 36.87. No wrapping is
		// applied, so the result can fall outside ±180.
		double atan = Math.atan2(mX, mY)/Math.PI*180;
		return mBearing - 90 + atan;
	}

	public double getBearing2() {
		// Takes the same angle measured from the second point, which lies mDistance − mX from the
		// foot of the perpendicular.
		double atan = Math.atan2(mDistance - mX, mY)/Math.PI*180;
		return mBearing - 90 - atan;
	}
}
