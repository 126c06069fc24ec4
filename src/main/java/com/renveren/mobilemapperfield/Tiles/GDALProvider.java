package com.renveren.mobilemapperfield.Tiles;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.gdal.gdal.ColorTable;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconst;

/**
 * Google Maps TileProvider that reads a GDAL raster and returns 256 by 256 PNG tiles.
 */
public class GDALProvider implements TileProvider {

    private static final String TAG = "MMField.GDAL Tiles";

    /**
     * Serializes ReadRaster calls on the shared dataset and the tile bound lookup in getTile.
     */
    private final Object mRasterLock = new Object();
    private final Dataset mDataset;
    private final Transformer mTransformer;
    private final int[] mBandsList; // list of bands in data set (from 1 to 4)
    private final int[] mBandColors; // [Red|Green|Blue|Alpha|UndefinedColor]

    private final int mTileSize = 256;
    /**
     * Set equal to mTileSize. getTile sizes the raster from this value, while rasterize indexes
     * rows with mTileSize, so the two must stay equal.
     */
    private final float mScaledTileSize;

    private final Painter mPainter;

    public GDALProvider(String fullPath, DisplayMetrics dm) {

        gdal.AllRegister(); // register all formats for data set open

        mScaledTileSize = (float) mTileSize;

        // Throws RuntimeException when GDAL cannot open the file, so the provider never holds a
        // null dataset.
        mDataset = gdal.Open(fullPath, gdalconst.GA_ReadOnly);

        if (mDataset == null)
            throw new RuntimeException("Imagery not supported");

        mPainter = new Painter(mDataset);

        mBandsList = new int[mDataset.getRasterCount()];
        mBandColors = new int[mBandsList.length];

        int bandColorInterp[] = { // It's is order of bands in the array
                gdalconst.GCI_AlphaBand,
                gdalconst.GCI_BlueBand,
                gdalconst.GCI_GrayIndex,
                gdalconst.GCI_GreenBand,
                gdalconst.GCI_PaletteIndex,
                gdalconst.GCI_RedBand,
                gdalconst.GCI_Undefined };

        // GDAL band numbers start at 1, so index i holds band i + 1.
        for (int i = 0; i < mBandsList.length; i++) {
            mBandsList[i] = i + 1;
            mBandColors[i] = mDataset.GetRasterBand(i + 1).GetColorInterpretation();
        }

        mTransformer = new Transformer(mDataset, mTileSize);
    }

    /**
     * rasterize treats mYmin as the first row to read and mYmax as the last, so the Y pair from
     * getTileRasterBounds is swapped.
     */
    private Envelope getTileRasterBound(int x, int y, int z) {
        Envelope env = mTransformer.getTileRasterBounds(x,y,z);

        // swap the Y bounds
        double tmp = env.mYmin;
        env.mYmin = env.mYmax;
        env.mYmax = tmp;

        return env;
    }

    /**
     * Get color position in bands list
     * <b>!!!</b> Return -1 if color bend not found in data set
     * @param color - one of value
     *              gdalconstConstants.GCI_RedBand,
     *              gdalconstConstants.GCI_GreenBand,
     *              gdalconstConstants.GCI_BlueBand,
     *              gdalconstConstants.GCI_AlphaBand.
     * @return position of selected color in bands list
     */
    private int getColorPos(int color) {
        for (int i = 0; i < mBandColors.length; i++)
            if (mBandColors[i] == color)
                return i;
        return -1;
    }

    private int getARGB(byte raster[], int pos, int numberOfPixels, int numberOfRasterBands) {

        // Bands are stored one after another in the buffer. Band k starts at k * numberOfPixels *
        // numberOfRasterBands. With 256 and 256 passed in, band 1 starts at 65536.
        int red   = unsigned(raster[pos + getColorPos(gdalconst.GCI_RedBand) * numberOfPixels * numberOfRasterBands]);
        int green = unsigned(raster[pos + getColorPos(gdalconst.GCI_GreenBand) * numberOfPixels * numberOfRasterBands]);
        int blue  = unsigned(raster[pos + getColorPos(gdalconst.GCI_BlueBand) * numberOfPixels * numberOfRasterBands]);
        int alpha;
        int a = getColorPos(gdalconst.GCI_AlphaBand); // return -1 if band cannot be found in dataset

        if (a != -1)
            alpha = unsigned(raster[pos + a * numberOfPixels * numberOfRasterBands]);
        else
            alpha =  255; // set 255 to alpha if alpha band not found

        return Color.argb(alpha, red, green, blue);
    }

    private int getGrayscale(byte raster[], int pos) {
        int c = unsigned(raster[pos]);
        return Color.argb(255, c, c, c);
    }

    private int getPalette(byte raster[], int pos, ColorTable clrTable) {
        int c = clrTable.GetColorEntry(unsigned(raster[pos]));
        int red = (c >> 16) & 0xFF;
        int green = (c >> 8) & 0xFF;
        int blue = c & 0xFF;
        return Color.argb(255, red, green, blue);
    }

    // tile size in PX. image size will be tile X tile
    private Bitmap rasterizeV2(Envelope env, int tile) {

        final int imgWidth =  mDataset.getRasterXSize();
        final int imgHeight = mDataset.getRasterYSize();

        // An envelope lying wholly outside the image produces no bitmap.
        if (env.mXmin > imgWidth || env.mXmax < 0 || env.mYmin > imgHeight || env.mYmax < 0)
            return null;

        // Raster units per tile pixel. For example, an envelope 512 units wide on a 256 tile gives
        // 2.
        final double imgItemX = (Math.abs(env.mXmax - env.mXmin)) / (double) tile; // tile item size in Xaxe raster units
        final double imgItemY = (Math.abs(env.mYmax - env.mYmin)) / (double) tile; // tile item size in Yaxe raster units

        // 1. Calculate offset start position into tile and end position
        int xStartPos = 0;
        int yStartPos = 0;

        int xEndPos = mTileSize;
        int yEndPos = mTileSize;

        // Part of the tile before the image edge stays empty. For example, mXmin -100 with 2 units
        // per pixel gives xStartPos 50.
        if (env.mXmin < 0)
            xStartPos = (int) ((env.mXmin * -1) / imgItemX);
        if (env.mYmin < 0)
            yStartPos = (int) ((env.mYmin * -1) / imgItemY);

        // For example, mXmax 100 units past imgWidth at 2 units per pixel gives xEndPos 256 - 50 =
        // 206.
        if (env.mXmax > imgWidth)
            xEndPos = (int)((tile - ((env.mXmax - imgWidth) / imgItemX)));
        if (env.mYmax > imgHeight)
            yEndPos = (int)((tile - ((env.mYmax - imgHeight) / imgItemY)));

        final int tileWidth   = xEndPos - xStartPos;
        final int tileHeight  = yEndPos - yStartPos;

        // The read window is clipped to the image, so GDAL is never asked for pixels outside it.
        int xImg = (int) Math.max(env.mXmin, 0); //start X position on image
        int yImg = (int) Math.max(env.mYmin, 0); //start Y position on image

        int wReadImg = (int) Math.min(env.mXmax, imgWidth); //end of reading pos on X axis
        int hReadImg = (int) Math.min(env.mYmax, imgHeight); //end of reading pos on Y axis

        int wImg = wReadImg - xImg; // image size of reading data
        int hImg = hReadImg - yImg;

        return mPainter.getBitmap(xImg, yImg, wImg, hImg, xStartPos, yStartPos, tileWidth, tileHeight);
    }

    /**
     * Returns 0 on success, -1 when the envelope misses the image, the GDAL error code if the read
     * fails, and -2 on an index overrun. size comes from sqrt of the length, so raster must be
     * square.
     */
    private int rasterize(Envelope env, int raster[]) {

        int size = (int)Math.sqrt(raster.length);

        final int imgWidth =  mDataset.getRasterXSize();
        final int imgHeight = mDataset.getRasterYSize();

        if (env.mXmin > imgWidth || env.mXmax < 0 || env.mYmin > imgHeight || env.mYmax < 0)
            return -1;

        final double imgItemX = (Math.abs(env.mXmax - env.mXmin)) / (double) size; // tile item size in Xaxe raster units
        final double imgItemY = (Math.abs(env.mYmax - env.mYmin)) / (double) size; // tile item size in Yaxe raster units

        // 1. Calculate offset start position into tile and end position
        int xStartPos = 0;
        int yStartPos = 0;

        int xEndPos = mTileSize;
        int yEndPos = mTileSize;

        if (env.mXmin < 0)
            xStartPos = (int) ((env.mXmin * -1) / imgItemX);
        if (env.mYmin < 0)
            yStartPos = (int) ((env.mYmin * -1) / imgItemY);

        if (env.mXmax > imgWidth)
            xEndPos = (int)((size - ((env.mXmax - imgWidth) / imgItemX)));
        if (env.mYmax > imgHeight)
            yEndPos = (int)((size - ((env.mYmax - imgHeight) / imgItemY)));

        final int tileWidth   = xEndPos - xStartPos;
        final int tileHeight  = yEndPos - yStartPos;

        // The read window holds every pixel the tile touches, partly covered ones included.
        int xImg = (int) Math.max(Math.floor(env.mXmin), 0); //start X position on image
        int yImg = (int) Math.max(Math.floor(env.mYmin), 0); //start Y position on image

        int wReadImg = (int) Math.min(Math.ceil(env.mXmax), imgWidth); //end of reading pos on X axis
        int hReadImg = (int) Math.min(Math.ceil(env.mYmax), imgHeight); //end of reading pos on Y axis

        int wImg = wReadImg - xImg; // image size of reading data
        int hImg = hReadImg - yImg;

        // Read at tile resolution, or at the window's own size when the tile shows fewer pixels.
        final int bufWidth = Math.min(wImg, tileWidth);
        final int bufHeight = Math.min(hImg, tileHeight);

        // 1. create buffer - must be the same size as number of bands STD
        byte byte_raster[] = new byte[bufWidth * bufHeight * mDataset.getRasterCount()];

        // 2. L.O.C.K
        synchronized (mRasterLock) {
            // 3.0. read raster data for each band
            int gdal_error_code =  mDataset.ReadRaster(xImg, yImg, wImg, hImg, bufWidth, bufHeight,
                    gdalconst.GDT_Byte, byte_raster, mBandsList);

            if (gdal_error_code != gdalconst.CE_None)
                return gdal_error_code;
        }

        // 3.1. fill image raster
        // clear rasterization buffer
        Arrays.fill(raster, Color.argb(0,0,0,0));

        for (int x = xStartPos; x < xEndPos; x++)
            for (int y = yStartPos; y < yEndPos; y ++) {
                try {
                    // Each tile pixel takes the buffer pixel under its centre. Destination rows
                    // have a stride of mTileSize, source rows a stride of bufWidth.
                    int bx = (int) ((env.mXmin + (x + 0.5) * imgItemX - xImg) * bufWidth / wImg);
                    int by = (int) ((env.mYmin + (y + 0.5) * imgItemY - yImg) * bufHeight / hImg);
                    bx = Math.max(0, Math.min(bx, bufWidth - 1));
                    by = Math.max(0, Math.min(by, bufHeight - 1));
                    raster[x + y * mTileSize] = mPainter.getColor(byte_raster, bx + by * bufWidth, bufWidth, bufHeight);
                }catch (IndexOutOfBoundsException e) {
                    Log.d(TAG, e.toString());
                    return -2;
                }
            }
        return 0;
    }

    /**
     * Paints a one-pixel colored frame on a square raster. i > 0 is needed because i * size - 1
     * would be -1 at i = 0. Each i writes the last pixel of row i - 1.
     */
    private void addBorder(int raster[]) {
        int size = (int)Math.sqrt(raster.length);

        final int red   = Color.argb(255, 255, 0, 0);   // TOP
        final int green = Color.argb(255, 0, 255, 0);   // LEFT
        final int blue  = Color.argb(255, 0, 0, 255);   // BOTTOM
        final int yellow = Color.argb(255, 255, 255, 0);// RIGHT

        for (int i = 0; i < size; i++) {
            raster[i] =  red;
            raster[i * size] = green;
            if (i > 0)
                raster[i * size - 1] = yellow;
            raster[((size - 1)) * size + i] =  blue;
        }
    }

    /**
     * Any rasterize failure, including a tile outside the image, yields NO_TILE.
     */
    @Override
    public Tile getTile(int x, int y, int z) {

        Envelope env;
        synchronized (mRasterLock) {
            env = getTileRasterBound(x, y, z);
        }

        int intTileSize = (int) mScaledTileSize;

        int raster[] = new int[intTileSize * intTileSize];

        int rasterStatus = rasterize(env, raster);

        if (rasterStatus != 0) {
            Log.d(TAG, String.format(Locale.ENGLISH, "GDAL error: %d", rasterStatus));
            return NO_TILE;
        }

        // Create the bitmap to return
        Bitmap bitmap = Bitmap.createBitmap(raster, mTileSize, mTileSize, Bitmap.Config.ARGB_8888);

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG keeps the alpha channel, so areas outside the image stay transparent. The
            // quality value does not affect PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Tile tile = new Tile(intTileSize, intTileSize, stream.toByteArray());
            return tile;
        }

        return null;
    }

    /**
     * Maps a signed Java byte to 0..255. For example, -1 becomes 255.
     */
    private int unsigned(int i) {
        return (i < 0) ? i + 256 : i;
    }
}
