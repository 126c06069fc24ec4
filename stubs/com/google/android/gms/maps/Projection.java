// Stand-in for the Google Maps SDK class com.google.android.gms.maps.Projection.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between screen pixels of the map view and geographic coordinates, for the camera at the
 * time the projection was taken. Web Mercator: at zoom z the world is 256 * 2^z dp wide; the
 * camera target is at the view center and the map is turned by the camera bearing (tilt is not
 * modelled).
 */
public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;
    private final double mCos;
    private final double mSin;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        double bearing = Math.toRadians(camera.bearing);
        mCos = Math.cos(bearing);
        mSin = Math.sin(bearing);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * mWorldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        // Clamped so the poles stay finite.
        sin = Math.max(-0.9999999, Math.min(0.9999999, sin));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * mWorldSize;
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - mWidth / 2.0;
        double sy = point.y - mHeight / 2.0;
        double dx = sx * mCos - sy * mSin;
        double dy = sx * mSin + sy * mCos;
        double x = worldX(mCamera.target.longitude) + dx;
        double y = worldY(mCamera.target.latitude) + dy;
        double longitude = x / mWorldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / mWorldSize))));
        return new LatLng(latitude, longitude);
    }

    /**
     * The screen location of the point, taking the copy of the world nearest to the camera target.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(mCamera.target.longitude);
        if (dx > mWorldSize / 2.0) {
            dx -= mWorldSize;
        } else if (dx < -mWorldSize / 2.0) {
            dx += mWorldSize;
        }
        double dy = worldY(location.latitude) - worldY(mCamera.target.latitude);
        double sx = dx * mCos + dy * mSin;
        double sy = -dx * mSin + dy * mCos;
        return new Point((int) Math.round(mWidth / 2.0 + sx), (int) Math.round(mHeight / 2.0 + sy));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
        LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
        double south = Math.min(Math.min(nearLeft.latitude, nearRight.latitude),
                Math.min(farLeft.latitude, farRight.latitude));
        double north = Math.max(Math.max(nearLeft.latitude, nearRight.latitude),
                Math.max(farLeft.latitude, farRight.latitude));
        // East-west extent of the corners in world pixels from the target, not wrapped, so a view
        // across the 180th meridian gives southwest.longitude > northeast.longitude.
        double west = 0.0;
        double east = 0.0;
        int[][] corners = {{0, mHeight}, {mWidth, mHeight}, {0, 0}, {mWidth, 0}};
        for (int[] corner : corners) {
            double sx = corner[0] - mWidth / 2.0;
            double sy = corner[1] - mHeight / 2.0;
            double dx = sx * mCos - sy * mSin;
            west = Math.min(west, dx);
            east = Math.max(east, dx);
        }
        LatLngBounds bounds;
        if (east - west >= mWorldSize) {
            // The whole width of the world is in view.
            bounds = new LatLngBounds(new LatLng(south, -180.0),
                    new LatLng(north, Math.nextDown(180.0)));
        } else {
            double target = mCamera.target.longitude;
            bounds = new LatLngBounds(new LatLng(south, target + west / mWorldSize * 360.0),
                    new LatLng(north, target + east / mWorldSize * 360.0));
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
