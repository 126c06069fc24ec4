/*
 * Exports selected layers of a job, opened from a path in the constructor, into a folder named
 * after the job under the public Downloads directory, on a background thread. doInBackground waits
 * until the coordinate transformer has parsed its WKT, picks one Exporter from mExportType, and
 * for each requested layer calls exportLayer and then writes side files (.drw style, .mnd
 * mandatory flags, menu file) plus one .map index line per layer. After the layers, raw session
 * and link records are written as text files. onPostExecute reports the outcome, asks the media
 * scanner to index the folder and, when a Drive helper is set, uploads every file, whose callbacks
 * close the dialog instead. mTransformer, mExportType and mHasError are shared across all these
 * steps: a null transformer means points are written as longitude, latitude, altitude.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.renveren.mobilemapperfield.DataSource.Codepage;
import com.renveren.mobilemapperfield.DataSource.Drivers;
import com.renveren.mobilemapperfield.DataSource.FileMenuAttribute;
import com.renveren.mobilemapperfield.DataSource.Shapefile;
import com.renveren.ublox.Session;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.ogr.ogrConstants;
import org.gdal.osr.SpatialReference;

/**
 * The main task to export layers to the different file formats available:
 * Shapefile, MapInfo, CSV and DXF.
 */
public class ExportLayerOGR extends AsyncTask<Integer, Integer, Long> {
    /**
     * Driver names passed to ogr.GetDriverByName; the same constants serve as case labels in
     * doInBackground's switch on mDrivers.
     */
    private final static String SHAPE_DRIVER = "ESRI Shapefile";
    private final static String DXF_DRIVER = "DXF";
    private final static String CSV_DRIVER = "CSV";
    private final static String MITAB_DRIVER = "MapInfo File";
    private final static String TAG = "Export OGR Task";
    /**
     * mExt and mDrivers are parallel arrays indexed by mExportType: 0 and 1 Shapefile, 2 MIF, 3
     * CSV, 4 DXF, 5 TAB. For example type 2 selects the MapInfo driver and writes layer names
     * ending in ".mif" into the .map file.
     */
    private final static String[] mExt = {".shp", ".shp", ".mif", ".csv", ".dxf", ".tab"};
    private final static String[] mDrivers = {SHAPE_DRIVER,
            SHAPE_DRIVER,
            MITAB_DRIVER,
            CSV_DRIVER,
            DXF_DRIVER,
            MITAB_DRIVER};
    /**
     * Folder title handed to the Drive helper as the top-level upload folder.
     */
    private final static String APP_FOLDER_TITLE = "MM Field";
    /**
     * Unit codes passed unchanged to OGRFieldMapper.createExportMap for every layer.
     */
    private final int mLinearUnits;
    private final int mAreaUnits;
    /**
     * Opened in the constructor; a null or unopened job makes doInBackground return -1, which is
     * reported as failure.
     */
    private GisData mJob;
    /**
     * Parallel arrays filled in onPostExecute just before upload: bare file names and their full
     * paths in the same order.
     */
    private String[] mFileNames;
    private String[] mFilePathNames;

    /**
     * Base class for the exporters of all file formats.
     */
    private abstract class Exporter implements Closeable {
        @Override
        public abstract void close();

        abstract int exportLayer(GisData.GisLayer layer, SpatialReference sr, MapFile file) throws IOException;

        /**
         * An empty name makes saveMenu skip the attribute, so exporters that keep this default
         * produce a menu file with no entries.
         */
        public String getAttributeName(int index) {
            return "";
        }

        /**
         * Ignored by default; only the OGR data source exporters react by no longer adding their
         * layers to the .map file.
         */
        public void doNotUseMapFile() {
        }
    }

    /**
     * Writes the .map index: a BOM, the WKT line, then one line per exported layer file. The
     * stream is opened lazily on the first addLayer, so no .map file is created when no layer
     * reaches that call.
     */
    private final class MapFile implements Closeable {
        /**
         * Every line, including the last, ends with CRLF.
         */
        private final byte[] EOL = "\r\n".getBytes();

        private FileOutputStream mStream;
        private String mFilePath;
        private String mWkt;


        /**
         * Builds the path only, opening nothing; e.g. filePath ".../Download/Job1" and filename
         * "Job1" give ".../Download/Job1/Job1.map".
         */
        MapFile(String filePath, String filename, String wkt) {
            mFilePath = filePath + File.separator + filename + ".map";
            mWkt = wkt;
        }

        /**
         * FileOutputStream without append truncates any earlier .map, so each export rewrites the
         * index from scratch.
         */
        private void createStream() throws IOException {
            // Write .map content
            mStream = new FileOutputStream(mFilePath);
            writeBom(mStream);
            // getBytes uses the platform default charset, which is UTF-8 on Android and so agrees
            // with the BOM just written.
            mStream.write(mWkt.getBytes());
            mStream.write(EOL);
        }

        /**
         * The first call writes the header through createStream; every call then appends the name
         * followed by CRLF.
         */
        void addLayer(String name) throws IOException {
            if (mStream == null) {
                createStream();
            }

            mStream.write(name.getBytes());
            mStream.write(EOL);
        }

        /**
         * Closing a MapFile that never opened a stream does nothing; IOExceptions are only logged,
         * so close declares none.
         */
        public void close() {
            try {
                if (mStream != null) {
                    mStream.close();
                }
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Export to format read by OGR library
     */
    private abstract class OgrBaseDataSource extends Exporter {
        /**
         * The output layer being filled; replaced on every exportLayer and kept afterwards so
         * getAttributeName can read field names as the output layer holds them.
         */
        protected org.gdal.ogr.Layer mCurrentLayer;

        /**
         * Opened or created in the constructor; the CSV subclass may leave it null there and
         * create it later from the first layer's file.
         */
        protected org.gdal.ogr.DataSource mSource;
        private Vector<String> mOpts = new Vector<>();
        boolean mUseMapFile = true;

        /**
         * Opens an existing data source at path in update mode (1) and deletes its layers so a
         * re-export replaces old output; only if opening fails is a new source created. The single
         * option is wrapped in mOpts, which createLayer also passes as layer options.
         */
        OgrBaseDataSource(String path, String driverName, String opt) {
            Driver driver = ogr.GetDriverByName(driverName);
            mOpts.add(opt);
            // try to open existing data source first
            mSource = driver.Open(path, 1);
            clearDataSource(mSource);
            if (mSource == null) {
                // create if open fails
                mSource = driver.CreateDataSource(path, mOpts);
            }
        }

        /**
         * Same as the single-option constructor, but the caller's vector becomes mOpts for both
         * source and layer creation.
         */
        OgrBaseDataSource(String path, String driverName, Vector<String> options) {
            Driver driver = ogr.GetDriverByName(driverName);
            mOpts = options;
            // try to open existing data source first
            mSource = driver.Open(path, 1);
            clearDataSource(mSource);
            if (mSource == null) {
                // create if open fails
                mSource = driver.CreateDataSource(path, mOpts);
            }
        }

        /**
         * Clears mUseMapFile, which only OgrDatasource.exportLayer consults.
         */
        public void doNotUseMapFile() {
            mUseMapFile = false;
        }

        // Deletes all layers in the datasource.
        private void clearDataSource(org.gdal.ogr.DataSource source) {
            if (source == null) {
                return;
            }
            try {
                while (source.GetLayerCount() > 0) {
                    int rc = source.DeleteLayer(0);
                    if (rc != 0) {
                        Log.d(TAG, String.format("Couldn't delete layer: %s", source.GetLayer(0).GetName()));
                        break;
                    }
                }

            } catch (RuntimeException e) {
                Log.d(TAG, e.toString());
            }
        }

        /**
         * Returns null if the driver cannot create the layer; with a null mapper the layer gets no
         * attribute fields. Otherwise createField is called once per source attribute, in
         * attribute order.
         */
        Layer createLayer(GisData.GisLayer sourceLayer, int type, SpatialReference sr,
                          OGRFieldMapper fields) {
            Layer layer = mSource.CreateLayer(sourceLayer.getName(), sr, type, mOpts);
            if (layer != null && fields != null) {
                for (int i = 0; i < sourceLayer.getAttributeCount(); i++) {
                    fields.createField(sourceLayer, layer, i);
                }
            }

            return layer;
        }

        /**
         * Fills the passed feature in place and returns it; a value the mapper rejects with
         * IllegalArgumentException is logged and left unset so the remaining attributes are still
         * copied.
         */
        Feature setFeature(GisData.GisLayer.GisFeature srcFeature, Feature feature, OGRFieldMapper fields) {
            for (int i = 0; i < srcFeature.getLayer().getAttributeCount(); i++) {
                try {
                    fields.copyValue(srcFeature, feature, i);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, e.toString());
                }
            }
            return feature;
        }

        /**
         * The index is the source attribute index, looked up in the current output layer's
         * definition; before any layer has been exported this returns "".
         */
        @Override
        public String getAttributeName(int index) {
            String name = "";
            if (mCurrentLayer != null) {
                FeatureDefn featureDefn = mCurrentLayer.GetLayerDefn();
                FieldDefn fieldDefn = featureDefn.GetFieldDefn(index);
                name = fieldDefn.GetName();
            }
            return name;
        }

        /**
         * Releases the native layer before its data source; fields are nulled so a second close
         * does nothing.
         */
        @Override
        public void close() {
            if (mCurrentLayer != null) {
                mCurrentLayer.delete();
                mCurrentLayer = null;
            }
            if (mSource != null) {
                mSource.delete();
            }
            mSource = null;
        }
    }

    /**
     * Export to Shapefile or MapInfo format using OGR.
     */
    private class OgrDatasource extends OgrBaseDataSource {
        /**
         * Used for MIF and TAB export with a list of driver options.
         */
        OgrDatasource(String path, String driverName, Vector<String> options) {
            super(path, driverName, options);
        }

        /**
         * Used for Shapefile export with one encoding option.
         */
        OgrDatasource(String path, String driverName, String opt) {
            super(path, driverName, opt);
        }

        /**
         * Needs the activity for the field mapper, so a collected activity yields -1. Any
         * RuntimeException, including the IllegalArgumentException copyGeometry throws for an
         * unsupported geometry type, also leaves -1 for the whole layer. Only features whose
         * CreateFeature returns 0 are counted, and the source layer is always closed.
         */
        @Override
        public int exportLayer(GisData.GisLayer layer, SpatialReference sr, MapFile file) throws IOException {
            int featuresExported = -1;

            try {
                Context context = mContext.get();
                if (context != null) {
                    OGRFieldMapper fieldsCreator = OGRFieldMapper.createExportMap(layer, mLinearUnits, mAreaUnits, context);
                    // Releases the previous layer's native handle before a new layer replaces it.
                    if (mCurrentLayer != null) {
                        mCurrentLayer.delete();
                        mCurrentLayer = null;
                    }
                    // Create new layer preserving all attributes
                    mCurrentLayer = createLayer(layer, getOGRGeometryType(layer.getGeometryType()),
                            sr, fieldsCreator);
                    if (mCurrentLayer != null) {
                        int count = 0;
                        // Clears any spatial filter before walking so every feature of the layer
                        // is visited from the first one.
                        layer.resetSpatialFilter();
                        GisData.GisLayer.GisFeature f = layer.getFirstFeature();
                        while (f != null) {
                            // A fresh feature per source feature, built from the output layer's
                            // definition so its fields match those createLayer made.
                            Feature feature = new Feature(mCurrentLayer.GetLayerDefn());

                            setFeature(f, feature, fieldsCreator);

                            if (f.getGeometry() != null) {
                                copyGeometry(f.getGeometry().getType(), f, feature);
                            }

                            int rc = mCurrentLayer.CreateFeature(feature);
                            if (rc != 0) {
                                Log.d(TAG, String.format(Locale.ENGLISH, "Error code: %d", rc));
                            } else {
                                count++;
                            }
                            // The native feature is released every iteration once CreateFeature
                            // has written it; otherwise native memory would grow with the feature
                            // count.
                            feature.delete();
                            f = layer.getNextFeature();
                        }

                        if (mUseMapFile) {
                            // Adds e.g. "Roads.shp" for export type 0, taking the extension from
                            // mExt by mExportType.
                            file.addLayer(layer.getName() + mExt[mExportType]);
                        }
                        featuresExported = count;
                    }
                }
            } catch (RuntimeException e) {
            } finally {
                layer.close();
            }
            return featuresExported;
        }
    }

    /**
     * Export to Comma Separated Value format using OGR.
     */
    private class CsvDataSource extends OgrBaseDataSource {
        /**
         * Writes every vertex as its own point row, repeating the feature's attributes on each;
         * mOgrFeature and mOgrGeometry are reused for all rows of a layer.
         */
        private Geometry mOgrGeometry;
        private Feature mOgrFeature;
        private OGRFieldMapper mFieldMapper;
        private String mPath;

        CsvDataSource(String path) {
            // GEOMETRY=AS_XYZ makes the CSV driver write X, Y and Z columns; the option goes to
            // source and layer creation alike.
            super(path, CSV_DRIVER, "GEOMETRY=AS_XYZ");
            mPath = path;
        }

        /**
         * Overwrites vertex 0 of the shared point. toLocal takes (latitude, longitude, altitude)
         * and returns {x, y, z}; without a transformer X is longitude, e.g. lat 45.5, lon -73.6,
         * alt 30 becomes (-73.6, 45.5, 30).
         */
        private void setPoint(GisData.GisLayer.GisFeature.GisPoint point) {
            if (mTransformer != null) {
                double[] p = mTransformer.toLocal(point.getLatitude(),
                        point.getLongitude(),
                        point.getAltitude());
                mOgrGeometry.SetPoint(0,
                        p[0],
                        p[1],
                        p[2]);
            } else {
                mOgrGeometry.SetPoint(0,
                        point.getLongitude(),
                        point.getLatitude(),
                        point.getAltitude());
            }
        }

        /**
         * Emits one row per point of g, resetting attributes each time because the same feature
         * object is reused; returns the number of rows CreateFeature accepted.
         */
        private int copyGeoPart(GisData.GisLayer.GisFeature f, GisData.GisLayer.GisFeature.GisGeometry g) {
            int rc;
            int count = 0;
            GisData.GisLayer.GisFeature.GisPoint p = g.getFirstPoint();
            while (p != null) {
                setFeature(f, mOgrFeature, mFieldMapper);
                setPoint(p);
                mOgrFeature.SetGeometry(mOgrGeometry);
                rc = mCurrentLayer.CreateFeature(mOgrFeature);
                if (rc != 0) {
                    Log.d(TAG, String.format(Locale.ENGLISH,"Error code: %d", rc));
                }
                else {
                    count++;
                }
                p = g.getNextPoint();
            }

            return count;
        }

        /**
         * With zero or one part the whole geometry is walked as one point list; otherwise each
         * part is walked in turn. Example: a line of three parts with 4, 5 and 2 points yields up
         * to 11 rows.
         */
        private int copyMultiPart(GisData.GisLayer.GisFeature f) {
            int count = 0;
            GisData.GisLayer.GisFeature.GisGeometry g = f.getGeometry();

            int n = g.getGeometryCount();
            if (n == 0 || n == 1) {
                return copyGeoPart(f, g);
            }

            for (int i = 0; i < n; i++) {
                GisData.GisLayer.GisFeature.GisGeometry geom = g.getGeometry(i);
                int parts = copyGeoPart(f, geom);
                if (parts == -1) {
                    continue;
                }
                count += parts;
            }

            return count;
        }


        /**
         * Unlike the other exporters this one writes a map line even after doNotUseMapFile. A
         * collected activity leaves the previous mapper in place instead of returning -1.
         */
        @Override
        public int exportLayer(GisData.GisLayer layer, SpatialReference sr, MapFile file) throws IOException {
            int featuresExported = -1;

            Context context = mContext.get();
            if (context != null) {
                mFieldMapper = OGRFieldMapper.createExportMap(layer, mLinearUnits, mAreaUnits, context);
            }

            try {
                if (mCurrentLayer != null) {
                    mCurrentLayer.delete();
                    mCurrentLayer = null;
                }
                // The CSV driver opens a folder only when most of its entries are .csv files, and
                // creates none where the folder exists: the source is then created from the
                // layer's file, and takes later layers into the same folder.
                File csv = new File(mPath, layer.getName() + ".csv");
                // Removes the earlier output of the same name so a re-export starts from an empty
                // file.
                csv.delete();
                if (mSource == null) {
                    mSource = ogr.GetDriverByName(CSV_DRIVER).CreateDataSource(csv.getPath());
                }
                // Create new layer preserving all attributes
                mCurrentLayer = createLayer(layer, ogrConstants.wkbPoint25D, sr,
                        mFieldMapper);
                if (mCurrentLayer != null) {
                    int count = 0;
                    mOgrFeature = new Feature(mCurrentLayer.GetLayerDefn());
                    // Feature and geometry are recreated per layer because the field layout
                    // differs from layer to layer.
                    mOgrGeometry = new Geometry(ogrConstants.wkbPoint);
                    // Create points only
                    layer.resetSpatialFilter();
                    GisData.GisLayer.GisFeature f = layer.getFirstFeature();
                    while (f != null) {
                        int type = f.getGeometry().getType();
                        // Geometry types other than 1, 2 and 3 fall through the switch and are
                        // neither written nor counted.
                        switch (type) {
                            case 1: // point
                                setFeature(f, mOgrFeature, mFieldMapper);
                                GisData.GisLayer.GisFeature.GisGeometry g = f.getGeometry();
                                setPoint(g.getFirstPoint());
                                mOgrFeature.SetGeometry(mOgrGeometry);
                                int rc = mCurrentLayer.CreateFeature(mOgrFeature);
                                if (rc != 0) {
                                    Log.d(TAG, String.format(Locale.ENGLISH,"Error code: %d", rc));
                                }
                                else {
                                    // Counted once the point has been written to the file
                                    count++;
                                }
                                break;

                            case 2: // line
                            case 3: // polygon
                                int parts = copyMultiPart(f);
                                if (parts != -1) {
                                    count += parts;
                                }
                                break;
                        }
                        f = layer.getNextFeature();
                    }

                    // Added unconditionally, e.g. "Roads.csv" for export type 3.
                    file.addLayer(layer.getName() + mExt[mExportType]);
                    featuresExported = count;
                }
            } catch (RuntimeException e) {
                Log.d(TAG, e.toString());
            } finally {
                layer.close();
            }

            return featuresExported;
        }
    }

    /**
     * Export to DXF format.
     */
    private class DxfOgr extends Exporter {
        String mPath;
        private org.gdal.ogr.DataSource mSource;
        private Layer mCurrentLayer;

        /**
         * Creates the export folder when missing. If that fails or the activity is gone, mSource
         * stays null and every exportLayer returns -1.
         */
        DxfOgr(String path) {
            super();
            mPath = path;
            File dir = new File(mPath);
            if (dir.exists() || dir.mkdirs()) {
                Context context = mContext.get();
                if (context != null) {
                    Driver driver = Drivers.getDxfDriver(context);
                    mSource = driver.CreateDataSource(mPath + File.separator + mJob.getName() + ".dxf", Drivers.getDxfOpts(context));
                }
            }
        }

        @Override
        public int exportLayer(GisData.GisLayer layer, SpatialReference sr, MapFile file) {
            int featuresExported = 0;

            if (mSource == null) {
                return -1;
            }

            // Create one layer in the dxf file
            mSource.CreateLayer(layer.getName(), sr, ogrConstants.wkbLineString25D);
            if (mCurrentLayer != null) {
                mCurrentLayer.delete();
                mCurrentLayer = null;
            }
            mCurrentLayer = mSource.GetLayer(0);
            try {
                GisData.GisLayer.GisFeature f = layer.getFirstFeature();
                while (f != null) {
                    Feature feature = new Feature(mCurrentLayer.GetLayerDefn());
                    feature.SetField(feature.GetFieldIndex("LAYER"), layer.getName());
                    if (f.getGeometry() != null) {
                        copyGeometry(f.getGeometry().getType(), f, feature);
                    }
                    mCurrentLayer.CreateFeature(feature);
                    feature.delete();
                    // Counts every visited feature regardless of CreateFeature's result; an
                    // IllegalArgumentException ends the loop but the count so far is still
                    // returned.
                    featuresExported++;
                    f = layer.getNextFeature();
                }
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.toString());
            } finally {
                layer.close();
            }

            return featuresExported;
        }

        @Override
        public void close() {
            if (mCurrentLayer != null) {
                mCurrentLayer.delete();
            }
            if (mSource != null) {
                mSource.delete();
            }
        }
    }

    /**
     * Built from the WKT in the constructor; doInBackground waits for it to be ready and nulls it
     * when the WKT equals WGS84.
     */
    private CoordinateSystem mTransformer = null;
    /**
     * Weak, so a finished or rotated activity can be collected while the task runs; every use
     * checks for null.
     */
    private WeakReference<Activity> mContext;
    private int mExportType;
    /**
     * Set when any layer returns a negative count; turns the done message into the partially-done
     * one.
     */
    private boolean mHasError = false;
    private Shapefile mShapefileMisc = new Shapefile();
    private ProgressDialog mProgressDialog;
    private LayerPreference mPrefs;
    /**
     * Written as the header line of the .map file.
     */
    private String mWkt;
    /**
     * A null helper means the export ends locally with no upload.
     */
    private DriveServiceHelper mDriveServiceHelper;


    /**
     * Main constructor of the class.
     *
     * @param path       path of the job file to open.
     * @param wkt        specify the coordinates system to be used as WKT.
     * @param context    the Activity calling this task, to show
     *                   the error messages on failures.
     * @param exportType type of file to export to: Shapefile, MapInfo, CSV or DXF.
     * @param linearUnit specify the linear unit to be used in the exported file.
     * @param areaUnit   specify the area unit to be used in the exported file.
     * @param prefs      the color, symbol, etc. preferences for every layer
     *                   in the job.
     */
    ExportLayerOGR(String path, String wkt, Activity context, int exportType,
                   int linearUnit, int areaUnit,
                   LayerPreference prefs, DriveServiceHelper driveServiceHelper) {
        // Runs on the caller's thread: the job is opened and the dialog built here, before execute
        // starts the background work.
        super();
        mContext = new WeakReference<>(context);
        mDriveServiceHelper = driveServiceHelper;
        // Open the source file
        mJob = GisData.open(path, context);
        mWkt = wkt;
        // A null or empty WKT leaves mTransformer null, so coordinates are exported as WGS84
        // longitude and latitude.
        if (wkt != null && !wkt.isEmpty()) {
            mTransformer = new CoordinateSystem();
            mTransformer.set(wkt);
        }
        mLinearUnits = linearUnit;
        mAreaUnits = areaUnit;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(context.getString(R.string.export));
        mExportType = exportType;
        mPrefs = prefs;
    }

    /**
     * Shows a progress dialog on the screen.
     */
    @Override
    protected void onPreExecute() {
        mProgressDialog.show();
    }

    /**
     * Media scanning makes the new files visible to other apps and over USB; no completion
     * callback is used.
     */
    private void discoverFiles(String[] files) {
        Context context = mContext.get();
        if (context != null) {
            MediaScannerConnection.scanFile(context, files, null, null);
        }
    }

    /**
     * Dismisses the progress dialog and shows a message on the screen with the status
     * of the task (succeed, failed or partially done).
     * If there is a Google Drive service helper, uploads the exported files
     * to the user's Google Drive.
     */
    @Override
    protected void onPostExecute(Long result) {
        Activity activity = mContext.get();
        // Any non-negative result counts as success. When a Drive helper is set and files were
        // exported, the dialog stays open here, and the upload callbacks dismiss it and report the result.
        if (result >= 0) {
            // Without a Drive upload the result is reported here
            if (mDriveServiceHelper == null) {
                mProgressDialog.dismiss();
                if (!mHasError) {
                    if (activity != null) {
                        MessageBoxDialog.show(R.string.export, R.string.export_done, activity);
                    }
                } else {
                    if (activity != null) {
                        MessageBoxDialog.show(R.string.export, R.string.export_partially_done,
                                activity);
                    }
                }
            }

            // Let the media scanner discover the exported files
            File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Same folder as the basedir doInBackground built, so the listing includes the layer
            // files and every side file.
            File exportedFilesDir = new File(exportDir.getAbsolutePath() + File.separator + mJob.getName());
            // list() returns null when the folder does not exist, which is treated like an empty
            // folder.
            String[] fileNames = exportedFilesDir.list();
            if (fileNames != null && fileNames.length > 0) {
                ArrayList<String> filePathNames = new ArrayList<>();
                for (String file : fileNames) {
                    filePathNames.add(new File(exportedFilesDir + File.separator + file).getPath());
                }
                String[] fileList = new String[filePathNames.size()];
                discoverFiles(filePathNames.toArray(fileList));
                // Upload to Google Drive
                if (mDriveServiceHelper != null) {
                    // Kept in fields because the upload reads them as the file names and paths to
                    // send.
                    mFilePathNames = fileList;
                    mFileNames = fileNames;
                    uploadFilesToDrive();
                }
            } else if (mDriveServiceHelper != null) {
                mProgressDialog.dismiss();
                if (activity != null) {
                    MessageBoxDialog.show(R.string.export,
                            mHasError ? R.string.export_partially_done : R.string.export_done, activity);
                }
            }
        } else {
            mProgressDialog.dismiss();
            if (activity != null) {
                MessageBoxDialog.show(R.string.export, R.string.export_failed, activity);
            }
        }
        super.onPostExecute(result);
    }

    // Write UTF-8 byte order mark
    private void writeBom(OutputStream out) throws IOException {
        byte[] bom = new byte[3];
        bom[0] = (byte) 0xef;
        bom[1] = (byte) 0xbb;
        bom[2] = (byte) 0xbf;
        out.write(bom);
    }

    /**
     * Writes <layer>.drw with seven CRLF-separated values. The symbol index counts from after the
     * V2 markers and falls back to 0 when negative; line style is stored plus one, except custom
     * style 3, which becomes style 1 with the custom flag set. A fill type of 1 gives brush 7,
     * anything else 0.
     */
    private void saveLayerSettings(String path,
                                   String layerName,
                                   LayerPreference preference) {
        final int[] color = {3, 9, 12, 14, 6, 6, 7};
        final int DEF_SYMBOL = 0;
        try {
            Context context = mContext.get();
            if (context == null) {
                return;
            }

            // Index of the current selected symbol, counted after the V2 symbols
            PointMarkers markers = new PointMarkers(context);
            int vector = markers.getIndex(preference.getMarkerIconName(layerName), context);
            vector = vector - PointMarkers.getV2Count();
            if (vector < 0) {
                vector = DEF_SYMBOL;
            }
            int style = preference.getLineStyle(layerName) + 1;
            int brush = preference.getFillType(layerName) == 1 ? 7 : 0;
            int custom = 0;
            if (preference.getLineStyle(layerName) == 3) // custom line style
            {
                style = 1;
                custom = 1;
            }
            int col = preference.getColor(layerName);
            // Colour indexes 0 to 6 are remapped through the table, e.g. 2 becomes 12; other
            // values, including -1, are written unchanged.
            if (col > -1 && col < color.length) {
                col = color[col];
            }
            try (FileOutputStream file = new FileOutputStream(path + File.separator + layerName + ".drw")) {
                String config = String.format(Locale.ENGLISH, "%d\r\n" + // Symbol index
                        "%d\r\n" + // Color
                        "%d\r\n" + // Line style
                        "%d\r\n" + // Custom line style
                        "%d\r\n" + // Brush fill
                        "10000000\r\n" +
                        "-1",
                        vector, col, style, custom, brush);
                file.write(config.getBytes());
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Writes <layer>.mnd listing the mandatory attribute indexes separated by CRLF without a
     * trailing newline, e.g. 0, 2 and 5 give "0\r\n2\r\n5". With no mandatory attribute no file is
     * written.
     */
    private void saveMandatoryFlags(String path, String layerName, GisData.GisLayer layer) {
        try {
            ArrayList<Integer> mandatory = new ArrayList<>(layer.getAttributeCount());
            for (int i = 0; i < layer.getAttributeCount(); i++) {
                if (layer.isAttributeMandatory(i)) {
                    mandatory.add(i);
                }
            }
            if (mandatory.isEmpty()) {
                return;
            }

            try (FileOutputStream file = new FileOutputStream(path + File.separator + layerName + ".mnd")) {
                for (int i = 0; i < mandatory.size() - 1; i++) {
                    file.write(String.format(Locale.ENGLISH, "%d\r\n", mandatory.get(i)).getBytes());
                }
                file.write(String.format(Locale.ENGLISH, "%d", mandatory.get(mandatory.size() - 1)).getBytes());
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    @Override
    protected Long doInBackground(Integer... layerNdx) {
        // An unopened job returns -1, which onPostExecute reports as failure. An empty index list
        // returns 0, which onPostExecute reports as success.
        if (mJob == null || !mJob.isOpen()) {
            return -1L;
        }
        if (layerNdx == null || layerNdx.length == 0) {
            return 0L;
        }

        // Check if WKT processed, timeout 50s
        int timeout = 0;
        try {
            while (mTransformer != null && !mTransformer.bGoodTransfo) {
                Thread.sleep(500);
                timeout += 500;
                if (timeout > 50000) {
                    return -1L;
                }
            }
        } catch (InterruptedException e) {
            Log.d(TAG, e.toString());
            Thread.currentThread().interrupt();
        }

        // Registers the OGR drivers only when none are registered yet.
        if (ogr.GetDriverCount() == 0) {
            ogr.RegisterAll();
        }

        File fulldir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String basedir = fulldir.getAbsolutePath();
        // Appends a separator only when one is missing, giving e.g. ".../Download/Job1" as the
        // export folder.
        if (basedir.charAt(basedir.length() - 1) != File.separatorChar) {
            basedir += File.separator;
        }
        basedir += mJob.getName();

        Exporter exporter = null;
        switch (mDrivers[mExportType]) {
            case CSV_DRIVER:
                exporter = new CsvDataSource(basedir);
                break;

            case MITAB_DRIVER:
                Vector<String> opts = new Vector<>();
                // Type 2 writes MIF, type 5 the driver's default TAB.
                if (mExportType == 2) {
                    opts.add("FORMAT=MIF");
                }

                Codepage codepage = new Codepage();
                String cp = codepage.getCurrentAnsiEncoding();

                // Every ANSI encoding except 1257 adds an option built by concatenation, e.g.
                // "1252" gives "ENCODING=CP1252".
                if (!cp.equals("1257")) {
                    opts.add("ENCODING=CP" + cp);
                }
                exporter = new OgrDatasource(basedir, MITAB_DRIVER, opts);
                break;

            case DXF_DRIVER:
                exporter = new DxfOgr(basedir);
                break;

            case SHAPE_DRIVER:
                Codepage cpage = new Codepage();
                // The encoding string is the only option and is used for both data source and
                // layer creation.
                exporter = new OgrDatasource(basedir, SHAPE_DRIVER, cpage.getCurrentLDIDEncoding());
                break;
        }

        if (exporter == null) {
            return -1L;
        }

        // Destination projection
        SpatialReference sr = new SpatialReference();
        // Starts as WGS84; the check below either keeps it or replaces it with the job's own
        // system.
        sr.SetWellKnownGeogCS("WGS84");

        // Use the local system when it differs from WGS84
        if (mTransformer == null || mTransformer.isSame(sr.ExportToWkt())) {
            mTransformer = null;
        } else {
            sr.ImportFromWkt(mTransformer.getWkt());
        }

        long totalObjects = 0;
        // try-with-resources closes the .map file after the layers and raw data have been written.
        try (MapFile mapFile = new MapFile(basedir, mJob.getName(), mWkt)) {
            int nlayers = mJob.getLayerCount();
            // Indexes are processed in the given order; the first index at or beyond the layer
            // count stops the loop, e.g. [0, 5, 1] with three layers exports only layer 0.
            for (Integer layer : layerNdx) {
                if (layer.intValue() >= nlayers) {
                    break;
                }
                GisData.GisLayer gisLayer = mJob.getLayer(layer);
                long exported = exporter.exportLayer(gisLayer, sr, mapFile);
                // A failed layer gets no side files and adds nothing to the total.
                if (exported < 0) {
                    mHasError = true;
                } else {
                    saveLayerSettings(basedir, gisLayer.getName(), mPrefs);
                    saveMandatoryFlags(basedir, gisLayer.getName(), gisLayer);
                    // Must follow exportLayer, because the exporter reports names from the layer
                    // it has just written.
                    saveMenu(basedir, gisLayer, exporter);
                    totalObjects += exported;
                }
            }

            // Raw sessions and links are written once after all layers, however many layers
            // succeeded.
            exportRawData(basedir);
            exportAllRawLinks(basedir);

        } catch (IOException e) {
            Log.d(TAG, e.toString());
            // Returns 0, which onPostExecute handles the same way as any other non-negative
            // result.
            return 0L;
        } finally {
            // Runs on every path once an exporter exists, releasing its native objects.
            exporter.close();
        }

        return totalObjects;
    }

    /**
     * Builds the menu file from menu (type 6) and submenu (type 8) attributes, keyed by output
     * field names; attributes without an output name are skipped. A submenu's parent is the
     * previous attribute, so its items must already have been set in this loop: for parent items
     * {A, B}, submenu lists for "A" and "B" are fetched and stored.
     */
    private void saveMenu(String basedir, GisData.GisLayer gisLayer, Exporter exporter) {
        FileMenuAttribute menu = new FileMenuAttribute();
        for (int i = 0; i < gisLayer.getAttributeCount(); i++) {
            String srcName = gisLayer.getAttributeName(i);
            String destName = exporter.getAttributeName(i);
            if (destName.isEmpty()) {
                continue;
            }
            switch (gisLayer.getAttributeType(i)) {
                case 8: // submenu, its parent menu is the previous attribute
                    String[] menuItems = menu.getMenuItems(exporter.getAttributeName(i - 1));
                    for (String submenuParent : menuItems) {
                        String[] submenuItems = gisLayer.getAttributeSubmenuItems(srcName, submenuParent);
                        menu.setSubmenus(destName, submenuParent, submenuItems);
                    }
                    break;
                case 6: // menu
                    String[] items = gisLayer.getAttributeMenuItems(srcName);
                    menu.setMenuItem(destName, i, items);
                    break;
            }
        }

        menu.save(basedir, gisLayer.getName());
    }

    /**
     * Export type 0 gets 2D types, all other types the 25D variants with Z, e.g. a line with type
     * 1 becomes wkbLineString25D. Unknown source types map to -1.
     */
    private int getOGRGeometryType(int type) {
        switch (type) {
            case 1: // point
                return (mExportType > 0) ? ogrConstants.wkbPoint25D : ogrConstants.wkbPoint;
            case 2: // line
                return (mExportType > 0) ? ogrConstants.wkbLineString25D : ogrConstants.wkbLineString;
            case 3: // polygon
                return (mExportType > 0) ? ogrConstants.wkbPolygon25D : ogrConstants.wkbPolygon;
            default:
                return -1;
        }
    }

    /**
     * Appends every vertex of g to geoPart in order, transformed to local coordinates when a
     * transformer is set.
     */
    private void exportGeoPart(GisData.GisLayer.GisFeature.GisGeometry g, Geometry geoPart) {
        GisData.GisLayer.GisFeature.GisPoint point = g.getFirstPoint();
        while (point != null) {
            if (mTransformer != null) {
                double[] p = mTransformer.toLocal(point.getLatitude(),
                        point.getLongitude(),
                        point.getAltitude());
                geoPart.AddPoint(p[0],
                        p[1],
                        p[2]);
            } else {
                geoPart.AddPoint(point.getLongitude(),
                        point.getLatitude(),
                        point.getAltitude());
            }
            point = g.getNextPoint();
        }
    }

    /**
     * A point uses only the first vertex, a line becomes one LineString or a MultiLineString, and
     * a polygon gets one ring from every point the feature's geometry yields. Any other type
     * throws IllegalArgumentException for the caller to handle.
     */
    private void copyGeometry(int geometryType, GisData.GisLayer.GisFeature feature, Feature destFeature)
            throws IllegalArgumentException {
        switch (geometryType) {
            case 1: // point
                GisData.GisLayer.GisFeature.GisGeometry g = feature.getGeometry();
                GisData.GisLayer.GisFeature.GisPoint p = g.getFirstPoint();
                Geometry geom = new Geometry(ogrConstants.wkbPoint);
                if (mTransformer != null) {
                    double[] lle = mTransformer.toLocal(p.getLatitude(),
                            p.getLongitude(),
                            p.getAltitude());
                    geom.SetPoint(0,
                            lle[0],
                            lle[1],
                            lle[2]);
                } else {
                    geom.SetPoint(0,
                            p.getLongitude(),
                            p.getLatitude(),
                            p.getAltitude());
                }
                destFeature.SetGeometry(geom);
                break;

            case 2: // line
                g = feature.getGeometry();
                int num = g.getGeometryCount();
                // Zero or one part gives a single LineString filled from the whole geometry; e.g.
                // three parts give a MultiLineString of three LineStrings.
                Geometry multiGeom = new Geometry(num <= 1 ? ogrConstants.wkbLineString25D : ogrConstants.wkbMultiLineString25D);
                if (num != 1 && num != 0) {
                    for (int i = 0; i < num; i++) {
                        GisData.GisLayer.GisFeature.GisGeometry geoPart = g.getGeometry(i);
                        Geometry lineString = new Geometry(ogrConstants.wkbLineString25D);
                        exportGeoPart(geoPart, lineString);
                        multiGeom.AddGeometry(lineString);
                    }
                } else {
                    exportGeoPart(g, multiGeom);
                }

                destFeature.SetGeometry(multiGeom);
                break;

            case 3: // polygon
                GisData.GisLayer.GisFeature.GisGeometry geoCollection = feature.getGeometry();
                Geometry polygon = new Geometry(ogrConstants.wkbPolygon);
                Geometry ring = new Geometry(ogrConstants.wkbLinearRing);

                p = geoCollection.getFirstPoint();
                while (p != null) {
                    if (mTransformer != null) {
                        double[] lle = mTransformer.toLocal(p.getLatitude(),
                                p.getLongitude(),
                                p.getAltitude());
                        ring.AddPoint(lle[0],
                                lle[1],
                                lle[2]);
                    } else {
                        ring.AddPoint(p.getLongitude(),
                                p.getLatitude(),
                                p.getAltitude());
                    }

                    p = geoCollection.getNextPoint();
                }
                // CloseRings appends a copy of the first point when the last point differs, so an
                // open vertex list still forms a closed ring.
                ring.CloseRings();
                polygon.AddGeometry(ring);
                destFeature.SetGeometry(polygon);
                break;

            default:
                throw new IllegalArgumentException("Geometry not supported");
        }
    }

    /**
     * Writes one link file per raw session, named from the session name; with no sessions nothing
     * is written, and the records are closed on every path.
     */
    private void exportRawData(String basedir) {
        GisData.RawSession sessions = mJob.createRawSession();
        GisData.RawSession.Records sessn = sessions.getSessions();

        if (sessn.isEmpty()) {
            sessn.close();
            return;
        }

        try {
            for (GisData.RawSession.Records.Record s : sessn) {
                GisData.RawLink.Records links = s.getLinks();
                exportRawLinks(basedir, s.getSessionName(), links);
            }
        } finally {
            sessn.close();
        }
    }

    /**
     * Writes every raw link of the job into one file named from the job name.
     */
    private void exportAllRawLinks(String basedir) {
        GisData.RawLink.Records c = mJob.createRawLink().getRecords();
        exportRawLinks(basedir, mJob.getName(), c);
    }

    /**
     * Writes one line per record: GPS week, seconds of week, x, y, z, averaging time, antenna
     * height, offset distance and offset bearing. x and y get 11 decimals when no transformer is
     * set or it is geographic, else 6; Locale.US keeps dots as decimal marks. The records are
     * closed whether the list is empty, written or failed.
     */
    private void exportRawLinks(String basedir, String rawsessn, GisData.RawLink.Records c) {
        try {
            final String l = "%d,%.0f," + ((mTransformer == null || mTransformer.isGeographic()) ? "%.11f,%.11f" : "%.6f,%.6f") + ",%.3f,%d,%.3f,%.3f,%.1f\n";
            double x, y, z;
            GpsTime t = new GpsTime();
            if (!c.isEmpty()) {
                String filename = Session.makeLinkFileName(rawsessn);
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(basedir + File.separator + filename))) {
                    for (GisData.RawLink.Records.Record record : c) {
                        x = record.getX();
                        y = record.getY();
                        z = record.getZ();
                        if (mTransformer != null) {
                            // Y is passed as latitude and X as longitude, matching the (latitude,
                            // longitude, altitude) order toLocal takes elsewhere.
                            double[] l2 = mTransformer.toLocal(record.getY(), record.getX(), record.getZ());
                            x = l2[0];
                            y = l2[1];
                            z = l2[2];
                        }

                        t.setTime(record.getTime());
                        String line = String.format(Locale.US,
                                l,
                                t.getGpsWeek(),
                                t.getSecondsOfWeek(),
                                x,
                                y,
                                z,
                                record.getAveragingTime(),
                                record.getAntennaHeight(),
                                record.getOffsetDistance(),
                                record.getOffsetBearing());

                        out.write(line.getBytes());
                    }

                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                } finally {
                    c.close();
                }
            } else {
                c.close();
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    //Upload files to Google Drive
    private void uploadFilesToDrive() {
        // Create upload file task
        mDriveServiceHelper.uploadFiles(APP_FOLDER_TITLE, mJob.getName(), mFileNames, mFilePathNames)
                .addOnSuccessListener(this::onUploadSuccess)
                .addOnFailureListener(this::onUploadFailure);
    }

    /**
     * Closes the dialog onPostExecute left open and reports done or partially done from mHasError.
     */
    private void onUploadSuccess(Void result) {
        mProgressDialog.dismiss();
        Activity activity = mContext.get();
        if (activity != null) {
            if (!mHasError) {
                MessageBoxDialog.show(R.string.export, R.string.export_done, activity);
            } else {
                MessageBoxDialog.show(R.string.export, R.string.export_partially_done, activity);
            }
        }
    }

    /**
     * Reports the upload failure whatever mHasError holds; the exported files stay in the
     * Downloads folder.
     */
    private void onUploadFailure(Exception e) {
        Log.e(TAG, "Upload failed.", e);
        mProgressDialog.dismiss();
        Activity activity = mContext.get();
        if (activity != null) {
            MessageBoxDialog.show(R.string.export, R.string.upload_failed, activity);
        }
    }
}
