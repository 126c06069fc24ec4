package com.renveren.mobilemapperfield.Gis;

/**
 * This class represents the view bounds and basic bounds operations.
 */

public class Bounds {
	
	/** Positions. */
	private double mMinX, mMinY, mMaxX, mMaxY;
	
	/** Center position and radius. */
	private double mCenterX, mCenterY;
	private double mRadius;

	private static final double EARTH_RADIUS = 6378137;

	/**
	 * Set the bounds limits.
	 * @param minX Minimum longitude.
	 * @param minY Minimum latitude.
	 * @param maxX Maximum longitude.
	 * @param maxY Maximum latitude.
	 */
	public void set(double minX, double minY, double maxX, double maxY) {
		mMinX = minX;
		mMinY = minY;
		mMaxX = maxX;
		mMaxY = maxY;
		mCenterX = (mMinX + mMaxX) / 2.0;
		mCenterY = (mMinY + mMaxY) / 2.0;
		double dy = lat2Meters(mMaxY) - lat2Meters(mMinY);
		double dx = lon2Meters(mMaxX) - lon2Meters(mMinX);
		mRadius = Math.sqrt(dx * dx + dy * dy)/2.0;	
	}

	/**
	 * get the minimum latitude value.
	 * @return latitude
	 */
	public double minLat() {
		return mMinY;
	}

	/**
	 * get the minimum longitude value
	 * @return longitude
	 */
	public double minLon() {
		return mMinX;
	}

	/**
	 * Get the maximum latitude value.
	 * @return latitude
	 */
	public double maxLat() {
		return mMaxY;
	}

	/**
	 * Get the maximum longitude value.
	 * @return longitude
	 */
	public double maxLon() {
		return mMaxX;
	}

	/**
	 * Get the bounds center latitude.
	 * @return latitude.
	 */
	public double getCenterLat() {
		return mCenterY;
	}

	/**
	 * Get the center position longitude.
	 * @return longitude
	 */
	public double getCenterLon() {
		return mCenterX;
	}

	private double lat2Meters(double lat){
		return Math.log(Math.tan(Math.toRadians(lat)/2.0 + Math.PI/4.0))*EARTH_RADIUS;
	}
	private double lon2Meters(double lon){
		return Math.toRadians(lon)*EARTH_RADIUS;
	}

	public double getRadius() {
		return mRadius;
	}
}
