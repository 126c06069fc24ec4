package com.renveren.mobilemapperfield;

/**
 * Shifts a point by a horizontal bearing and distance on the WGS84 ellipsoid. The result is held
 * until the next apply.
 */
public class PointOffset {

	// degrees to radians
	private static final double TO_RAD = 0.017453292519943295;

	private double mBearing;
	private double mDistance;
	
	private double mLatitude;
	private double mLongitude;
	
	
	
	/**
	 * Latitude and longitude read 0 until apply is called.
	 */
	public PointOffset(double bearing, double distance) {
		
		mLatitude  = 0.0;
		mLongitude = 0.0;
		
		mBearing  = bearing;
		mDistance = distance;
	}
	
	
	
	public double getBearing() {
		return mBearing;
	}

	
	
	public double getDistance() {
		return mDistance;
	}

	
	
	public void setBearing(double bearing) {
		mBearing = bearing;
	}

	
	
	public void setDistance(double distance) {
		mDistance = distance;
	}

	
	
	/**
	 * Bearing is in degrees clockwise from north and distance in metres; bearing 90 gives dEast =
	 * distance and dNorth = 0. The base point is taken at zero height and moved in its local
	 * tangent plane in ECEF, then converted back in one closed-form step. Results are in degrees,
	 * with longitude in (-180, 180].
	 */
	public void apply(double latitude, double longitude) {
	
		double dLambda, i;
		
		// convert bearing and distance to east and north
		
		dLambda = mBearing * TO_RAD;
		
		double dEast  = mDistance * Math.sin(dLambda);
		double dNorth = mDistance * Math.cos(dLambda);
		
		// convert to ecef
		
		double dA = 6378137;           // major radius of ellipsoid
		double dF = 1.0 / 298.257223563; // flattening of ellipsoid		        
		double dE = Math.sqrt(dF * (2.0 - dF));
		
		double sinPhi = Math.sin(latitude  * TO_RAD);
		double cosPhi = Math.cos(latitude  * TO_RAD);
		double sinLam = Math.sin(longitude * TO_RAD);
		double cosLam = Math.cos(longitude * TO_RAD);
		
		// the vertical offset is ignored for now
		double deltaU = 0.0;

		double deltaT = cosPhi * deltaU - sinPhi * dNorth;
		
		double er = dA / (Math.sqrt(1.0 - (dE * dE * sinPhi * sinPhi)));
		
		// rotate the offset into ecef and add it to the base position
		double deltaX = (er + 0) * cosPhi * cosLam + (cosLam * deltaT - sinLam * dEast);
		double deltaY = (er + 0) * cosPhi * sinLam + (sinLam * deltaT + cosLam * dEast);
		double deltaZ = (er * (1 - (dE * dE)) + 0) * sinPhi + (dNorth * cosPhi + sinPhi * deltaU);
		
		// convert back to lat and lon
		
		dA = 6378137.0000;
		dF = 1.0 / 298.257223563;
		double dB = dA * (1.0 - dF);
		double dEp = Math.sqrt(((dA * dA) / (dB * dB)) - 1.0);

		// compute distance from ecef Z axis
		double rho = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		
		// compute preliminary L
		double dL = Math.atan(dA * deltaZ / (dB * rho));
		double dC = Math.cos(dL);
		double dS = Math.sin(dL);
		
		// compute latitude
		double dLam = Math.atan2((deltaZ + dEp * dEp * dB * dS * dS * dS), (rho - dE * dE * dA * dC * dC * dC));
		
		// compute preliminary N
		i = Math.sin(dLam);
		double dN = dA / Math.sqrt(1.0 - dE * dE * i * i);
		
		// compute longitude
		double dP = Math.atan2(deltaY, deltaX);
		int iS = (Math.cos(dLam) > 0.0) ? 1 : (Math.cos(dLam) == 0.0) ? 0 : -1;
		
		mLatitude  = dLam / TO_RAD;
		mLongitude = dP / TO_RAD;
	}
	
	
	
	public double getLatitude() {
		return mLatitude;
	}

	
	
	public double getLongitude() {
		return mLongitude;
	}
}
