/*
 * Pairs a bitmap with the raster size it was made from and converts coordinates between bitmap
 * (view) pixels and raster pixels by the ratio of the two sizes. For example, a 400-wide bitmap of
 * an 800-wide raster maps view x 100 to raster x 200.
 */
package com.renveren.mobilemapperfield.Tiles;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class ScaledBitmap {

    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;

    public ScaledBitmap(Bitmap bitmap, int width, int height) {
        mBitmap = bitmap;
        mWidth =  width;
        mHeight = height;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Changes the passed point in place and returns that same object.
     */
    public PointF viewToRaster(PointF point) {
        float bitmapScaleX = (float) mBitmap.getWidth() / (float)mWidth;
        float bitmapScaleY = (float) mBitmap.getHeight() / (float)mHeight;

        point.x /= bitmapScaleX;
        point.y /= bitmapScaleY;

        return point;
    }

    public double viewXToRaster(double x) {
        // The scale is computed in float precision before being widened to double.
        double bitmapScalePX = mBitmap.getWidth() /(float)mWidth;
        return (x / bitmapScalePX);
    }

    public double viewYToRaster(double y) {
        double bitmapScalePY = mBitmap.getHeight() /(float)mHeight;
        return (y / bitmapScalePY);
    }

    public PointF rasterToView(PointF point) {
        point.x = (float) rasterXToView(point.x);
        point.y = (float) rasterYToView(point.y);
        return point;
    }

    public double rasterXToView(double x) {
        return x * mBitmap.getWidth() / mWidth;
    }

    public double rasterYToView(double y) {
        return y * mBitmap.getHeight() / mHeight;
    }
}
