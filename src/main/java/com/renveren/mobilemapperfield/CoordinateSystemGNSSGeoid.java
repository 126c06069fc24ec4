/*
 * Computes a geoid height at a latitude and longitude from a gridded binary file in the
 * Downloads/Geoids folder, reading only the parts it needs. ReadHeader must succeed first: it
 * parses and checks the fixed header and sets the interpolation mode. ComputeUserGeoidHeight then
 * keeps a cached 10 by 10 window of grid values around the query (LoadGrid) and, inside it, a
 * small square of 2x2, 3x3 or 4x4 nodes (LoadSquare), reloading each only when the point moves too
 * near an edge or too far from the square's center. The square is interpolated bilinearly, with
 * chained quadratic fits, or with natural cubic splines, and the grid integers are divided by 1000
 * on return.
 */
package com.renveren.mobilemapperfield;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class CoordinateSystemGNSSGeoid{
    final int numberOfLat = 10;
    final int numberOfLon = 10;
    /**
     * Sentinel marking a grid node with no usable value; the file's -1 entries are mapped to it,
     * and a square touching one is rejected.
     */
    final int badHeight = 9999999;
    private GNSSHeaderGeoidFile geoidHeader;
    /**
     * Interpolation modes as stored in the header's nMode field; any other value falls back to the
     * biquadratic path and its 3x3 square.
     */
    final int GIM_BIQUADRATIC = 0;
    final int GIM_BILINEAR = 1;
    final int GIM_BISPLINE = 2;
    private String geoidFileName;
    /**
     * Node coordinates and heights of the current interpolation square, row-major with the
     * northernmost row first; 16 slots fit the largest, 4x4, square.
     */
    private double[] squareLat = new double[16];
    private double[] squareLon = new double[16];
    private int[] squareHeight = new int[16];
    private static String TAG = "CoordinateSystemGNSSGeoid";
    /**
     * Cached window of grid values indexed [column][row], with row 0 at m_maxLat; both dimensions
     * use numberOfLat.
     */
    private int[][] m_grid = new int[numberOfLat][numberOfLat];
    private boolean m_isHeaderLoaded = false;
    private boolean m_isGridLoaded = false;
    /**
     * LoadSquare sets this flag and m_isSquareFull to true together, and only once every node of
     * the square is valid.
     */
    private boolean m_isSquareLoaded = false;
    private boolean m_isSquareFull = false;
    private int m_nInterpolationMode = GIM_BIQUADRATIC;
    /**
     * Bounds of the cached window, set by LoadGrid and used for step sizes and edge tests.
     */
    private double m_minLat = 0;
    private double m_maxLat = 0;
    private double m_minLon = 0;
    private double m_maxLon = 0;

    CoordinateSystemGNSSGeoid(String fileName){
        geoidHeader = new GNSSHeaderGeoidFile();
        // Path is Downloads/Geoids/<fileName>.geo on public external storage; nothing is read
        // until ReadHeader.
        geoidFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        geoidFileName += "/Geoids/"+fileName+".geo";
        InitLocalGrid();
    }
    //-------------------------------------------------------------------------------
    private void InitLocalGrid(){
        int i;
        // Resets every window node to badHeight so nodes skipped while loading stay invalid.
        for (i=0; i<numberOfLat; i++){
            Arrays.fill(m_grid[i], badHeight);
        }
        Arrays.fill(squareLat, 0);
        Arrays.fill(squareLon, 0);
        Arrays.fill(squareHeight, 0);
    }
    //-------------------------------------------------------------------------------
    public boolean StartsFromEllipsoidalHeightInsteadOfWGS84() {
        // True only when the header's reserved2 word equals 1.
        return (geoidHeader.reserved2 == 1);
    }
    //-------------------------------------------------------------------------------
    public boolean ReadHeader()
    {
        // All cached state is invalidated first, so a failed read leaves the object unusable until
        // a later call succeeds.
        m_isHeaderLoaded = false;
        m_isGridLoaded = false;
        m_isSquareLoaded = false;
        m_isSquareFull = false;

        byte[] buffer = new byte[geoidHeader.headerSize];
        File file = new File(geoidFileName);
        long length = file.length();
        // A file shorter than the header cannot be parsed.
        if (length < geoidHeader.headerSize)
        {
            return false;
        }

        int size = 0;
        try (RandomAccessFile raf = new RandomAccessFile(geoidFileName, "r")) {
            raf.seek(0);
            size = raf.read(buffer);
            if (size != geoidHeader.headerSize)
            {
                return false;
            }
        }
        catch (IOException ex)
        {
            Log.d(TAG, ex.toString());
        }
        // Byte fields are masked with 0xff so they are read as unsigned.
        geoidHeader.stb = (short)(buffer[0]&0xff);
        geoidHeader.ident = (char)(buffer[1]&0xff);
        geoidHeader.versionNumber = (short)(buffer[2]&0xff);
        geoidHeader.name = new String(buffer, 3, 9);
        // Fixed-width text fields are cut at the first NUL byte found after the first character.
        size = geoidHeader.name.indexOf('\000');
        if (size > 0)
            geoidHeader.name = geoidHeader.name.substring(0, size);
        geoidHeader.comment = new String(buffer, 12, 49);
        size = geoidHeader.comment.indexOf('\000');
        if (size > 0)
            geoidHeader.comment = geoidHeader.comment.substring(0, size);
        geoidHeader.date = new String(buffer, 61, 18);
        size = geoidHeader.date.indexOf('\000');
        if (size > 0) {
            geoidHeader.date = geoidHeader.date.substring(0, size);
        }
        // Bounds are little-endian doubles; LoadGrid clamps longitudes to plus or minus π and
        // wraps them by 2π, so they are handled as radians.
        geoidHeader.minLat = ByteBuffer.wrap(buffer, 79, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        geoidHeader.maxLat = ByteBuffer.wrap(buffer, 87, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        // Counts and mode words are 16-bit little-endian unsigned values assembled from two bytes.
        geoidHeader.nbLat = (buffer[95] & 0xff | (buffer[96] & 0xff) << 8);
        geoidHeader.minLon = ByteBuffer.wrap(buffer, 97, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        geoidHeader.maxLon = ByteBuffer.wrap(buffer, 105, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        geoidHeader.nbLon = (buffer[113] & 0xff | (buffer[114] & 0xff) << 8);
        geoidHeader.nMode = (buffer[115] & 0xff | (buffer[116] & 0xff) << 8);
        geoidHeader.reserved2 = (buffer[117] & 0xff | (buffer[118] & 0xff) << 8);
        int sizeBuffer = 1;
        // each grid value is a 4-byte little-endian integer
        if ((geoidHeader.headerSize + geoidHeader.nbLat * geoidHeader.nbLon * 4) != length - sizeBuffer ||(geoidHeader.nbLat < 2)||(geoidHeader.nbLon < 2)||(geoidHeader.stb != 1)||(geoidHeader.ident != 'g')){
            return false;
        }else{
            // The header's mode decides the square size and interpolation used from now on.
            m_nInterpolationMode = geoidHeader.nMode;
            m_isHeaderLoaded = true;
        }
        return true;
    }
    //-------------------------------------------------------------------------------
    private boolean LoadGrid(double lat, double lon){
        byte[] buffer = {0, 0, 0, 0};
        m_isGridLoaded = false;
        m_isSquareLoaded = false;
        m_isSquareFull = false;
        InitLocalGrid();
        // Header longitude bounds are clamped in geoidHeader itself, and the wrap test in
        // ComputeUserGeoidHeight later reads the clamped value.
        if(geoidHeader.minLon < -3.141592653589)geoidHeader.minLon = -3.141592653589;
        if(geoidHeader.maxLon > 3.141592653589)geoidHeader.maxLon = 3.141592653589;

        if(!m_isHeaderLoaded){
            return false;
        }
        double minLonGeoid = geoidHeader.minLon;
        double maxLonGeoid = geoidHeader.maxLon;
        // A max below min means the grid crosses the ±π line, so the east bound and a query west
        // of the start are shifted by 2π onto one continuous range.
        if(maxLonGeoid < minLonGeoid){maxLonGeoid += (2 * Math.PI);}
        if (lon < minLonGeoid){lon += (2 * Math.PI);}
        // The bounds test is strict, so a point exactly on the grid edge is refused.
        if (!((lat > geoidHeader.minLat)&&(lat < geoidHeader.maxLat)&&(lon > minLonGeoid)&&(lon < maxLonGeoid))){
            return false;
        }
        // Node spacing; file row 0 lies at maxLat with rows stepping south, and columns step east
        // from minLon.
        double stepLat =  (geoidHeader.maxLat - geoidHeader.minLat) / (double)(geoidHeader.nbLat - 1);
        double stepLon = (maxLonGeoid - minLonGeoid) / (double)(geoidHeader.nbLon - 1);
        // First row of the window, chosen so the point sits about five rows down; e.g. maxLat 1.0,
        // step 0.01 and lat 0.5 give 50 - 5 = 45, so rows 45..54 cover lat 0.55 down to 0.46. The
        // cast truncates toward zero.
        int centerLn = (int)((geoidHeader.maxLat - lat) / stepLat - 0.5 * numberOfLat);
        // A window running past the last row is pulled back to end at row nbLat-1; a negative
        // start becomes 0.
        if(centerLn >= 0){
            if(centerLn + numberOfLat > geoidHeader.nbLat - 1) centerLn =  geoidHeader.nbLat - numberOfLat;
        }else{
            centerLn = 0;
        }
        m_maxLat = geoidHeader.maxLat - centerLn * stepLat;
        m_minLat = m_maxLat - (numberOfLat - 1) * stepLat;
        // The column start uses the same centering, measured east from the possibly wrapped west
        // bound.
        int centerCol = (int)((lon - minLonGeoid) / stepLon - 0.5 * numberOfLat);
        if(centerCol >= 0){
            if(centerCol + numberOfLat > geoidHeader.nbLon - 1) centerCol = geoidHeader.nbLon - numberOfLat;
        }else{
            centerCol = 0;
        }
        m_minLon = minLonGeoid + centerCol * stepLon;
        m_maxLon = m_minLon + (numberOfLat - 1) * stepLon;
        try (RandomAccessFile raf = new RandomAccessFile(geoidFileName, "r")) {
            for (int ln = 0; ln < numberOfLat; ln++)
            {
                // Rows or columns outside the file are skipped and keep badHeight, which happens
                // when an axis has fewer than ten nodes.
                if ((centerLn + ln < 0)||(centerLn + ln >= geoidHeader.nbLat)){
                    continue;
                }
                // Byte offset of the row: rows are stored one after another, nbLon four-byte
                // values each.
                int offset = geoidHeader.headerSize + (centerLn + ln) * 4 * geoidHeader.nbLon;
                for (int col = 0; col < numberOfLat; col++)
                {
                    if ((centerCol + col < 0)||(centerCol + col >= geoidHeader.nbLon)){
                        continue;
                    }
                    raf.seek(offset + 4 * (centerCol + col));
                    raf.read(buffer);
                    m_grid[col][ln] = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // A stored -1 marks a missing value.
                    if (m_grid[col][ln] == -1) {
                        m_grid[col][ln] = badHeight;
                    }
                }
            }
        } catch (IOException ex) {
            Log.d(TAG, ex.toString());
        }
        m_isGridLoaded = true;
        return true;
    }
    //-------------------------------------------------------------------------------
    private int GetInterpolationSize(){
        // Side length of the interpolation square in nodes: 2 for bilinear, 4 for spline, 3
        // otherwise.
        int interpolationModeCoord;
        switch (m_nInterpolationMode){
            case GIM_BILINEAR:
                interpolationModeCoord = 2;
                break;
            case GIM_BISPLINE:
                interpolationModeCoord = 4;
                break;
            default:
                interpolationModeCoord = 3;
        }
        return interpolationModeCoord;
    }
    //-------------------------------------------------------------------------------
    private double GetLatStep(){
        // Window steps are recomputed from the window bounds and match the file step used in
        // LoadGrid.
        return ((m_maxLat - m_minLat) / (double)(numberOfLat - 1));
    }
    //-------------------------------------------------------------------------------
    private double GetLonStep(){
        return ((m_maxLon - m_minLon) / (double)(numberOfLat - 1));
    }
    //-------------------------------------------------------------------------------
    private boolean IsInGrid(double lat, double lon){
        // The point must lie at least (size/2 - 1) steps inside every window edge: 0 for bilinear,
        // half a step for quadratic, one step for spline, leaving room for the square around it.
        int interpolationModeCoord = GetInterpolationSize();
        if((lon - GetLonStep() * (0.5 * (double)interpolationModeCoord - 1.0)) < m_minLon)
        {
            return false;
        }
        if((lat - GetLatStep() * (0.5 * (double)interpolationModeCoord - 1.0)) < m_minLat)
        {
            return false;
        }
        if((lon + GetLonStep() * (0.5 * (double)interpolationModeCoord - 1.0)) > m_maxLon){
            return false;
        }
        return !((lat + GetLatStep() * (0.5 * (double)interpolationModeCoord - 1.0)) > m_maxLat);
    }
    //-------------------------------------------------------------------------------
    private boolean IsInSquare(double lat, double lon)
    {
        // Index of the last node, the south-east corner; the test passes while the point stays
        // within half a step of the square's center on both axes.
        int sizeSquare = GetInterpolationSize() * GetInterpolationSize() - 1;
        if(Math.abs(lon - (squareLon[0] + (squareLon[sizeSquare] - squareLon[0]) / 2.0)) > GetLonStep() / 2)
        {
            return false;
        }else{
            return !(Math.abs(lat - (squareLat[sizeSquare] + (squareLat[0] - squareLat[sizeSquare]) / 2.0)) > GetLatStep() / 2);
        }
    }
    //-------------------------------------------------------------------------------
    private boolean LoadSquare(double lat, double lon){
        m_isSquareLoaded = false;
        m_isSquareFull = false;
        int interpolationModeCoord = GetInterpolationSize();
        double stepLat = GetLatStep();
        double stepLon = GetLonStep();
        // Top-left node of a square centered on the point, rounded to the nearest node; e.g. size
        // 3 with the point 4.3 steps below m_maxLat gives int(3.3 + 0.5) = 3, so rows 3..5
        // surround it.
        int ln = (int)((m_maxLat - (lat + (double)(interpolationModeCoord - 1) * stepLat / 2.0)) / stepLat + 0.5);
        int col = (int)((lon - (double)(interpolationModeCoord - 1) * stepLon / 2.0 - m_minLon) / stepLon + 0.5);
        // Clamped so the whole square stays inside the 10-node window.
        ln = Math.max(0, Math.min(ln, numberOfLat - interpolationModeCoord));
        col = Math.max(0, Math.min(col, numberOfLat - interpolationModeCoord));
        int linEnd = ln + interpolationModeCoord;
        int colEnd = col + interpolationModeCoord;

        int index = 0;
        for (int i = ln; i< linEnd; i++){
            for (int j = col; j<colEnd; j++){
                // Filled row-major from the north-west node, so index = (i - ln)·size + (j - col).
                squareLat[index] = m_maxLat - (double)i * stepLat;
                squareLon[index] = m_minLon + (double)j * stepLon;
                squareHeight[index] = m_grid[j][i];
                // One invalid node rejects the whole square and leaves it marked not loaded, so
                // the next call tries again.
                if (squareHeight[index] == badHeight){
                    m_isSquareFull = false;
                    return false;
                }
                index++;
            }
        }
        m_isSquareLoaded = true;
        m_isSquareFull = true;
        return true;
    }
    //-------------------------------------------------------------------------------
    private double qfit(double x, double y1, double y2, double y3)
    {
        // Quadratic through (0,y1), (1,y2), (2,y3) built from first and second differences; e.g. x
        // 0.5 with 10, 20, 40 gives a 10, b 10 and 10 + 5 - 1.25 = 13.75.
        double a = y2 - y1;
        double b = y3 - y2 - a;
        return y1 + a * x + 0.5 * x * (x - 1) * b;
    }
    //-------------------------------------------------------------------------------
    private int iFraction(double d) {
        // Floor of d as an int: the cast truncates toward zero, so negative non-integers step down
        // one; -1.5 gives -2 and 2.7 gives 2.
        int iFrac = (int) d;
        if (((double) iFrac < 0.0) && ((d - (double) iFrac) != 0.0)) iFrac--;
        return iFrac;
    }
    //-------------------------------------------------------------------------------
    private double InterpolateUnit(double xA, double xB, double yA, double yB, double x){
        // Straight-line interpolation through (xA,yA) and (xB,yB); equal xA and xB divide by zero.
        return ((x - xA) * (yB - yA) / (xB - xA) + yA);
    }
    //-------------------------------------------------------------------------------
    private int interpol(double lat, double lon){
        // Position in node steps: x east from the west column, y south from the north row, so 0..2
        // spans the 3x3 square.
        double x = (lon - squareLon[0]) / GetLonStep();
        double y = (squareLat[0] - lat) / GetLatStep();

        int h1 = squareHeight[0];
        int h2 = squareHeight[1];
        int h3 = squareHeight[2];
        int h4 = squareHeight[3];
        int h5 = squareHeight[4];
        int h6 = squareHeight[5];
        int h7 = squareHeight[6];
        int h8 = squareHeight[7];
        int h9 = squareHeight[8];


        // Each row of the 3x3 square is fitted along longitude, then the three row results are
        // fitted along latitude.
        double h_x = qfit(x, h1, h2, h3);
        double h_zx = qfit(x, h4, h5, h6);
        double h_fx = qfit(x, h7, h8, h9);

        double h = qfit(y, h_x, h_zx, h_fx);

        int ih = 0;
        // Rounds half away from zero to a whole grid unit.
        if (h >= 0.0) ih = (int)(h + 0.5); else ih = (int)(h - 0.5);
        return ih;
}
    //-------------------------------------------------------------------------------
    private void vINITSP(int iN, double dY[], double dF2[])
    {
        // Work array for the elimination factors; its fixed length limits iN to four points.
        double dBuf[] = new double[4];
        double dTmp;
        int iRigth, iLeft, iNext;
        int i;
        // Natural end conditions: the second derivatives are zero at both end points.
        dF2[0] = 0;
        dBuf[0] = 0;
        // Forward sweep of the tridiagonal system for unit-spaced points; dF2 temporarily holds
        // the right-hand terms and dBuf the factors.
        for (i = 1; i < iN - 1; i++)
        {
            iLeft = i;
            iRigth = i + 1;
            iNext = i - 1;
            dTmp = 2 + dBuf[iNext] / 2;
            dBuf[i] = -0.5 / dTmp;
            dF2[i] = (3 * (dY[iRigth] - 2 * dY[iLeft] + dY[iNext]) - dF2[iNext] / 2) / dTmp;
        }
        dF2[iN - 1] = 0;
        // Back substitution turns dF2 into the second derivative at each point.
        for (i = iN - 2; i >= 1; i--)
        {
            iNext = i + 1;
            dF2[i] = dF2[i] + dBuf[i] * dF2[iNext];
        }
    }
    //-------------------------------------------------------------------------------
    private double dSPLINE(int iN, double dY[], double dF2[], double dX)
    {
        double dRes;
        // dX is a 1-based position; below 1 the value is extrapolated linearly with the spline
        // slope at the first point.
        if (dX < 1)
        {
            dRes = dY[0] + (dX - 1) * (dY[0 + 1] - dY[0] - dF2[1] / 6.0);
        }
        else if (dX > iN)
        {
            // Above iN it is extrapolated with the slope at the last point, measured from position
            // iN.
            dRes = (dY[iN - 1] + (dX - iN)
                    * (dY[iN - 1] - dY[iN - 2] + dF2[iN - 2] / 6.0));
        }
        else
        {
            // The floor of dX selects the segment between 0-based points iIntegerX-1 and
            // iIntegerX; e.g. 2.25 gives points 1 and 2 with dS 0.25.
            int iIntegerX = iFraction(dX);
            double dS = dX - iIntegerX;
            double dT = (dY[iIntegerX] - dY[iIntegerX - 1]
                    - dF2[iIntegerX - 1] / 3.0
                    - dF2[iIntegerX] / 6.0);
            double dQ = ((dF2[iIntegerX] - dF2[iIntegerX - 1]) * dS / 6.0
                    + dF2[iIntegerX - 1] / 2.0);
            // Segment cubic expanded in dS: start value, slope term dT and curvature terms taken
            // from dF2.
            dRes = dY[iIntegerX - 1] + dS * (dT + dQ * dS);
        }
        return dRes;
    }
    //-------------------------------------------------------------------------------
    private double dGetUnduBin(double dLat, double dLong){
        int iGridSize = 4;
        double dHeightsSpline[] = new double[iGridSize];
        double dHeightsSplineSeconds[] = new double[iGridSize];
        double dLatSpline[] = new double[iGridSize];

        // 1-based spline positions of the point inside the 4x4 square
        double dLatPosition = (dLat - squareLat[(iGridSize - 1) * iGridSize]) / GetLatStep() + 1.0;
        double dLonPosition = (dLong - squareLon[0]) / GetLonStep() + 1.0;

        int index = 0;
        int i, j;
        // Each pass takes one row, southern row first, scales its heights by 1/1000 and splines it
        // along longitude, so dLatSpline ends up ordered south to north.
        for (i = 0; i < iGridSize; i++)
        {
            for (j = 0; j < iGridSize; j++)
            {
                dHeightsSpline[j] = squareHeight[(iGridSize - 1 - i) * iGridSize + j] / 1000.0;
            }
            vINITSP(iGridSize, dHeightsSpline, dHeightsSplineSeconds);
            dLatSpline[index] = dSPLINE(iGridSize, dHeightsSpline, dHeightsSplineSeconds, dLonPosition);
            index++;
        }
        // The second-derivative array is reused; vINITSP rewrites all four entries.
        vINITSP(iGridSize, dLatSpline, dHeightsSplineSeconds);
        // A spline across the four row results along latitude gives the value in file units
        // divided by 1000.
        return dSPLINE(iGridSize, dLatSpline, dHeightsSplineSeconds, dLatPosition);
    }
    //-------------------------------------------------------------------------------
    private double iGetGeoidUndulation(double dLatitude, double dLongitude)
    {
        double dUndulation = 0;
        dUndulation = dGetUnduBin(dLatitude, dLongitude);
        return dUndulation;
    }
    //-------------------------------------------------------------------------------
    public double ComputeUserGeoidHeight(double dLat, double dLon) {
        double iGeoidHeight;
        double dGeoidHeightDouble;
        // ReadHeader must have succeeded; failures here and below return 0, which a caller cannot
        // tell from a real zero height.
        if (!m_isHeaderLoaded)
        {
            return 0;
        }
        // The window is reloaded only when missing or when the point is too close to its edge for
        // the square size.
        if(!(m_isGridLoaded && IsInGrid(dLat, dLon)))
        {
            if (!LoadGrid(dLat, dLon))
            {
                return 0;
            }
        }
        // A longitude west of the clamped header bound is wrapped by 2π to match the window
        // coordinates built by LoadGrid.
        if(dLon < geoidHeader.minLon)dLon += (2 * Math.PI);
        // The square is kept while the point stays within half a step of its center.
        if (!(m_isSquareLoaded && IsInSquare(dLat, dLon)))
        {
            if (!LoadSquare(dLat, dLon))
            {
                return 0;
            }
        }else{
            if (!m_isSquareFull)
            {
                return 0;
            }
        }
        switch (m_nInterpolationMode)
        {
            case GIM_BILINEAR:
                iGeoidHeight = InterpolateHeight(dLat, dLon);
                break;
            case GIM_BISPLINE:
                // The spline result is scaled back by 1000 and truncated toward zero to file
                // units.
                iGeoidHeight = (int)(1000 * iGetGeoidUndulation(dLat, dLon));
                break;
            default:
                iGeoidHeight = interpol(dLat, dLon);
                break;
        }
        dGeoidHeightDouble = iGeoidHeight;

        // Grid values are divided by 1000 for the returned height.
        return (dGeoidHeightDouble / 1000.0);
    }
    //-------------------------------------------------------------------------------
    private int InterpolateHeight(double dLat, double dLon){
        // Square order is NW, NE, SW, SE: latitude interpolation runs down the west (0,2) and east
        // (1,3) columns, then between them along longitude, with squareLon[3] giving the east
        // column's longitude.
        double hInterpolation1 = InterpolateUnit(squareLat[0], squareLat[2], squareHeight[0], squareHeight[2], dLat);
        double hInterpolation2 = InterpolateUnit(squareLat[1], squareLat[3], squareHeight[1], squareHeight[3], dLat);
        double hInterpolation = InterpolateUnit(squareLon[0], squareLon[3], hInterpolation1, hInterpolation2, dLon);
        // The cast truncates toward zero.
        return (int)(hInterpolation);
    }
}
