/*
 * Reads single-precision float values from a fixed binary grid file of 343 rows by 310 columns,
 * stored row by row in little-endian order after a 56-byte header. GetRecord checks the bounds and
 * reloads a 7×7 window around the requested cell through LoadCache when the cell lies outside the
 * current window. LoadCache opens the file, copies each record through ReadData into the shared
 * cache array at cacheOffset, and closes the file again. nTop, nLeft and bCacheLoaded describe the
 * window that the cache array currently holds.
 */
package com.renveren.mobilemapperfield;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class DutchGridFile {
    final private String TAG="DutchGridFile";

    private String gridFileName;
    final int nHeaderLength = 56;  // Length of the binary header with grid description
    final int nRecordLength = 4;   // Record length in bytes (binary float)
    final int nCacheSize = 7;      // 2-dimensional cache of nCacheSize * nCacheSize records
    final int nRowCount = 343;
    final int nColumnCount = 310;

    /**
     * 7 × 7 records of 4 bytes each, 196 bytes, laid out row-major relative to nTop and nLeft.
     */
    byte[] cache = new byte[nCacheSize * nCacheSize * nRecordLength];
    int cacheOffset = 0;
    int nTop = 0, nLeft = 0;
    boolean bCacheLoaded = false;
    private RandomAccessFile fGrid = null;

    DutchGridFile(String fileName) {
        ////////////////////////////////////////////////////////////////////////////////
        // Constructor with grid file name parameter
        ////////////////////////////////////////////////////////////////////////////////

        gridFileName = fileName;
    }

    protected boolean IsInCache(int row, int column) {
        ////////////////////////////////////////////////////////////////////////////////
        // Returns true if the record at specified row,column is in the current cached record set
        ////////////////////////////////////////////////////////////////////////////////
        if ((row < nTop) || (row >= nTop + nCacheSize))
            return false;
        if ((column < nLeft) || (column >= nLeft + nCacheSize))
            return false;

        return true;
    }

    protected float  GetRecord(int row,int column) {
        ///////////////////////////////////////////////////////////////////////////////
        // Get record specified row and column
        ///////////////////////////////////////////////////////////////////////////////
        if (!IsInFile(row, column)) {
            // This marker value is returned both for cells outside the grid and after a failed
            // load, so callers must test for it.
            return 1.7e38f;
        }

        // A failed load leaves bCacheLoaded false, so the next check after it returns the marker
        // instead of reading stale bytes.
        if (!bCacheLoaded || !IsInCache(row, column))
            LoadCache(row, column);
        if (!bCacheLoaded)
            return 1.7e38f;

        // Example: row 100, column 50, with nTop 97 and nLeft 47, gives 3 × 7 × 4 + 3 × 4 = 96.
        cacheOffset = (row - nTop) * nCacheSize * nRecordLength +
                (column - nLeft) * nRecordLength;

        ByteBuffer buffer = ByteBuffer.wrap(cache, cacheOffset, nRecordLength);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getFloat();
    }

    protected void LoadCache(int row, int column) {
        //////////////////////////////////////////////////////////
        // Load cached records from file
        //////////////////////////////////////////////////////////
        bCacheLoaded = false;
        try {
            // The file is opened again on every cache load and closed at the end. If it is
            // missing, the error is logged and the cache stays unloaded.
            fGrid = new RandomAccessFile("/data/data/" + MapActivity.class.getPackage().getName() + "/libdata/" + gridFileName, "r");
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.toString());
            return;
        }

        try {
            // Centres the window on the requested cell and clamps it inside the grid. Row 1 gives
            // -2, clamped to 0. Row 342 gives 339, clamped to 336, so rows 336–342 are loaded.
            nTop = row - nCacheSize / 2;
            if (nTop <= 0)
                nTop = 0;
            else if (nTop > nRowCount - nCacheSize)
                nTop = nRowCount - nCacheSize;

            nLeft = column - nCacheSize / 2;
            if (nLeft <= 0)
                nLeft = 0;
            else if (nLeft > nColumnCount - nCacheSize)
                nLeft = nColumnCount - nCacheSize;

            cacheOffset = 0;
            for (int nCurrentRow = nTop; nCurrentRow < nTop + nCacheSize; nCurrentRow++)
                for (int nCurrentColumn = nLeft; nCurrentColumn < nLeft + nCacheSize; nCurrentColumn++) {
                    // Example: row 1, column 2 sits at byte 56 + (310 + 2) × 4 = 1304.
                    long nPosition = nHeaderLength + (nCurrentRow * nColumnCount + nCurrentColumn) * nRecordLength;
                    ReadData(nPosition, nRecordLength);
                    // ReadData writes at cacheOffset, so advancing it here lays the records out
                    // row by row in the cache.
                    cacheOffset += nRecordLength;
                }

            // ReadData logs its own IOExceptions, so this point is reached, and the cache is
            // marked loaded, even when a single record read fails.
            fGrid.close();
            bCacheLoaded = true;

        } catch (IOException e) {
            Log.d(TAG, e.toString());
            try {
                fGrid.close();
            } catch (IOException e1) {
                Log.d(TAG, e1.toString());
            }
        }
    }

    private void ReadData(long nPosition, int nLen) {
        /////////////////////////////////////////////////////////////////////////
        // Read record from the specified position of the grid file
        /////////////////////////////////////////////////////////////////////////
        try {
            fGrid.seek( nPosition);
            fGrid.read( cache, cacheOffset, nLen );
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Valid cells are 0 ≤ row < 343 and 0 ≤ column < 310.
     */
    protected boolean IsInFile(int row,int column) {
        ////////////////////////////////////////////////////////////////////////////////
        // Returns true if the row and column are inside the boundaries of the grid
        ////////////////////////////////////////////////////////////////////////////////
        return ( (row >= 0) && (row < nRowCount) && (column >= 0) && (column < nColumnCount) );
    }
}
