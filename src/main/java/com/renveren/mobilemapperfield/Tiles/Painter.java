/*
 * Converts a GDAL raster into Android bitmaps. Both constructors end in setDataset, which records
 * the 1-based band numbers and each band's color interpretation, and notes whether a single-band
 * image is grayscale or palette; this state must be set before any read. getBitmap reads a window
 * of all bands as bytes under a lock and lets GDAL resample it to the bitmap size. getColor then
 * turns each pixel's band bytes into one ARGB int. getScaledBitmap fits the whole image into size
 * limits and wraps the result, with the original size, in ScaledBitmap.
 */
package com.renveren.mobilemapperfield.Tiles;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Arrays;

import org.gdal.gdal.ColorTable;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconst;
import org.gdal.gdalconst.gdalconstConstants;

public class Painter {

    private static final String TAG = "GDAL.Painter";

    /**
     * Held only around ReadRaster, so reads through one Painter do not overlap while pixel
     * conversion runs outside the lock.
     */
    private final Object mRasterLock = new Object();
    private Dataset mDataset;

    /**
     * Band numbers 1..N, passed to ReadRaster so that every band is read.
     */
    private int[] mBandsList;
    /**
     * Color interpretation of each band, at the same index as mBandsList; setDataset may replace
     * Undefined values with RGB(A) defaults.
     */
    private int[] mBandColors;
    private boolean mIsGrayscale = false; //if data set is grayscale type then true; false - other data type
    private boolean mIsPalette = false;
    /**
     * Set only when the dataset has a single band interpreted as palette index.
     */
    private ColorTable mClrTable = null;

    /**
     * Opens the file read-only and throws RuntimeException when GDAL returns no dataset.
     */
    public Painter(String fullPath, DisplayMetrics dm) {

        mDataset = gdal.Open(fullPath, gdalconst.GA_ReadOnly);

        if (mDataset == null)
            throw new RuntimeException("Imagery not supported");

        setDataset(mDataset);
    }

    /**
     * Wraps a dataset opened elsewhere, as GDALProvider does.
     */
    Painter(Dataset dataset) {
        setDataset(dataset);
    }

    private void setDataset(Dataset ds) {
        mDataset = ds;

        mBandsList = new int[mDataset.getRasterCount()];
        mBandColors = new int[mBandsList.length];

        for (int i = 0; i < mBandsList.length; i++) {
            mBandsList[i] = i + 1;
            mBandColors[i] = mDataset.GetRasterBand(i + 1).GetColorInterpretation();
        }

        //If band color interpretation wasn't found then it will be set as default
        if (    mBandColors.length >= 3 &&
                mBandColors[0]  == gdalconstConstants.GCI_Undefined &&
                mBandColors[1]  == gdalconstConstants.GCI_Undefined &&
                mBandColors[2]  == gdalconstConstants.GCI_Undefined ) {

            // Three undefined leading bands are taken as red, green and blue in that order. With
            // exactly four bands, an undefined fourth band becomes alpha. Bands beyond the fourth
            // keep what GDAL reported.
            mBandColors[0] = gdalconstConstants.GCI_RedBand;
            mBandColors[1] = gdalconstConstants.GCI_GreenBand;
            mBandColors[2] = gdalconstConstants.GCI_BlueBand;

            //check forth band for Alpha param
            if (    mBandColors.length == 4 &&
                    mBandColors[3] == gdalconstConstants.GCI_Undefined)
                mBandColors[3] = gdalconstConstants.GCI_AlphaBand;
        }

        // The grayscale and palette flags are only set for one-band datasets, and getColor checks
        // them only when the band count is not 3 or 4.
        if (mDataset.GetRasterCount() == 1) {
            int colorType = mDataset.GetRasterBand(1).GetColorInterpretation();
            mIsGrayscale = (colorType == gdalconst.GCI_GrayIndex);
            mIsPalette = (colorType == gdalconst.GCI_PaletteIndex);
            if (mIsPalette)
                mClrTable = mDataset.GetRasterBand(1).GetColorTable();
        }
    }

    /**
     * Releases the dataset with delete(); a Painter built around a Dataset shared with
     * GDALProvider frees it for that owner too.
     */
    public void close() {
        if (mDataset != null)
            mDataset.delete();
    }

    /**
     * Finds the first band whose interpretation matches sourceColor and reads its byte for this
     * pixel. The buffer is band-sequential, so band i starts at i * numberOfPixels *
     * numberOfRasterBands, which getBitmap passes as width * height. For a 256x256 buffer, green
     * in band index 1 for pixel 10 is at 10 + 65536. Returns defaultValue when no band matches.
     */
    private int getColorValue(int sourceColor, int defaultValue, byte[] raster, int pos, int numberOfPixels, int numberOfRasterBands) {
        for (int i = 0; i < mBandColors.length; i++) {
            if (mBandColors[i] == sourceColor)
                return unsigned(raster[pos + i * numberOfPixels * numberOfRasterBands]);
        }
        return defaultValue;
    }

    private int getARGB(byte raster[], int pos, int numberOfPixels, int numberOfRasterBands) {

        int red   = getColorValue(gdalconstConstants.GCI_RedBand,   0,      raster, pos, numberOfPixels, numberOfRasterBands);
        int green = getColorValue(gdalconstConstants.GCI_GreenBand, 0,      raster, pos, numberOfPixels, numberOfRasterBands);
        int blue  = getColorValue(gdalconstConstants.GCI_BlueBand,  0,      raster, pos, numberOfPixels, numberOfRasterBands);
        // A missing color band reads as 0, and a missing alpha band as 255, which is opaque.
        int alpha = getColorValue(gdalconstConstants.GCI_AlphaBand, 255,    raster, pos, numberOfPixels, numberOfRasterBands);

        return Color.argb(alpha, red, green, blue);
    }

    private int getGrayscale(byte raster[], int pos) {
        int c = unsigned(raster[pos]);
        return Color.argb(255, c, c, c);
    }

    private int getPalette(byte raster[], int pos, ColorTable clrTable) {
        // The entry is read as packed 0xRRGGBB, with bits 16-23 red, 8-15 green and 0-7 blue;
        // alpha is always 255.
        int c = clrTable.GetColorEntry(unsigned(raster[pos]));
        int red = (c >> 16) & 0xFF;
        int green = (c >> 8) & 0xFF;
        int blue = c & 0xFF;
        return Color.argb(255, red, green, blue);
    }

    /**
     * Three or four bands go to getARGB; one gray band gives gray and one palette band looks up
     * the table. Anything else, for example two bands or one undefined band, comes out fully
     * transparent.
     */
    public int getColor(byte raster[], int pos, int numberOfPixels,
                        int numberOfRasterBands) {
        if (mBandsList.length == 3 || mBandsList.length == 4) {
            return getARGB(raster, pos, numberOfPixels, numberOfRasterBands);
        } else if (mIsGrayscale) {
            return getGrayscale(raster, pos);
        } else if (mIsPalette){
            return getPalette(raster, pos, mClrTable);
        } else {
            return Color.argb(0,0,0,0);
        }
    }

    /**
     * Returns -1 only when no dataset is held.
     */
    public int getImgWidth() {
        if (mDataset != null)
            return mDataset.GetRasterXSize();
        else return -1;
    }

    public int getImgHeight() {
        if (mDataset != null)
            return mDataset.GetRasterYSize();
        else return -1;
    }

    /**
     * Reads the full image at native resolution, allocating one int plus one byte per band for
     * each pixel, so a large image may take the OutOfMemoryError path and return null.
     */
    public Bitmap getBitmap() {
        return  getBitmap(0, 0,
                mDataset.getRasterXSize(),
                mDataset.getRasterYSize());
    }

    /**
     * Keeps the aspect ratio when the image exceeds the limits. For example, 2000x1000 with max
     * 800x600 starts at 800x600, and since 800 < 600 * 2 the height becomes 800 / 2 = 400.
     */
    public ScaledBitmap getScaledBitmap(int maxWidth, int maxHeight) {
        int scaledWidth = Math.min(mDataset.getRasterXSize(), maxWidth);
        int scaledHeight = Math.min(mDataset.getRasterYSize(), maxHeight);

        if ((mDataset.getRasterXSize() > maxWidth || mDataset.getRasterYSize() > maxHeight)) {
            double ratio = (double) mDataset.getRasterXSize() / (double) mDataset.getRasterYSize();
            if (scaledWidth < scaledHeight * ratio) {
                scaledHeight = (int) ((double) scaledWidth / ratio);
            } else {
                scaledWidth = (int) ((double) scaledHeight * ratio);
            }
        }

        // GDAL resamples the whole image into the scaled buffer; ScaledBitmap keeps the original
        // size so view points can be mapped back to raster pixels.
        Bitmap bitmap = getBitmap(0, 0, mDataset.getRasterXSize(), mDataset.getRasterYSize(),
                                      0, 0, scaledWidth, scaledHeight);

        if (bitmap != null)
            return new ScaledBitmap(bitmap, mDataset.getRasterXSize(), mDataset.getRasterYSize());

        return null;
    }

    /**
     * Reads wReadImg x hReadImg image pixels starting at xImg, yImg, and ReadRaster resamples them
     * into wBitmap x hBitmap. Returns null on a read error, an out-of-range index or lack of
     * memory.
     */
    public Bitmap getBitmap(final int xImg, final int yImg,
                            final int wReadImg, final int hReadImg, //x and y position and area size
                            final int xBitmap, final int yBitmap, //x and y position on bitmap
                            final int wBitmap, final int hBitmap
    ) {
        try {
            int rasterBuffer[] = null;
            // Allocates wBitmap * hBitmap ints for colors and that many bytes times the band
            // count; a 256x256 four-band read needs 262144 bytes.
            rasterBuffer = new int[wBitmap * hBitmap];
            // 1. create buffer - must be the same size as number of bands STD
            byte byte_raster[] = new byte[wBitmap * hBitmap * mDataset.GetRasterCount()];

            // 2. L.O.C.K
            synchronized (mRasterLock) {
                // 3.0. read raster data for each band
                int gdal_error_code = mDataset.ReadRaster(xImg, yImg, wReadImg, hReadImg,
                        wBitmap, hBitmap, gdalconst.GDT_Byte, byte_raster, mBandsList);

                // Any GDAL code other than CE_None makes the whole result null.
                if (gdal_error_code != gdalconst.CE_None)
                    return null;
            }

            // 3.1. fill image raster
            // clear rasterization buffer
            Arrays.fill(rasterBuffer, Color.argb(0,0,0,0));
            // The loops start at xBitmap, yBitmap. The destination index uses those coordinates
            // with row stride wBitmap, while the source index subtracts them, so byte_raster is
            // read from its start.
            for (int y = yBitmap; y < (yBitmap + hBitmap); y++)
                for (int x = xBitmap; x < (xBitmap + wBitmap); x++) {
                    try {
                        rasterBuffer[x + y * wBitmap] = getColor(byte_raster, ((x - xBitmap) + (y - yBitmap) * wBitmap), wBitmap, hBitmap);
                    } catch (IndexOutOfBoundsException e) {
                        Log.d(TAG, e.toString());
                        // A single bad index abandons the whole bitmap.
                        return null;
                    }
                }

            // Create the bitmap to return
            Bitmap bitmap = Bitmap.createBitmap(rasterBuffer, wBitmap, hBitmap, Bitmap.Config.ARGB_8888);

            if (bitmap != null) {
                return bitmap;
            }
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, e.toString());
            return null;
        } catch (OutOfMemoryError e) {
            // A memory failure while allocating the buffers or the bitmap yields null instead of
            // propagating.
            Log.d(TAG, e.toString());
            return null;
        }

        return null;
    }

    private Bitmap getBitmap(final int x1Px, final int y1Px,
                             final int x2Px, final int y2Px) {
        // Turns corner coordinates into a size and reuses the image position as the bitmap
        // position. With the 0, 0 origin from getBitmap(), the read and the bitmap both cover the
        // full image at native size.
        final int wBitmap = x2Px - x1Px;
        final int hBitmap = y2Px - y1Px;

        if (x1Px > wBitmap || x2Px < 0 || y1Px > hBitmap || y2Px < 0)
            return null;

        return getBitmap(x1Px, y1Px, wBitmap , hBitmap,
                x1Px, y1Px, wBitmap , hBitmap);
    }

    /**
     * Java bytes are signed, so -1 becomes 255 and -128 becomes 128.
     */
    private int unsigned(int i) {
        return (i < 0) ? i + 256 : i;
    }
}
