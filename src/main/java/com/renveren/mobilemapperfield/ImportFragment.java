/*
 * Runs map-data imports on AsyncTask worker threads and reports their progress and results to the
 * hosting activity through the Callbacks interface. Public entry methods first store shared state
 * in fields: data and job paths, layer preferences, the coordinate transformer and units. Each
 * then starts one of several tasks: OGR vector import into a GisData job, DXF import, copying a
 * layer's side files, warping a raster into the background map folder, or plain file copying. Most
 * entry methods refuse to start while the shared mIsRunning flag is set, which task onPreExecute
 * sets and completion or cancellation clears. Vector imports wait for the CoordinateSystem to
 * report a good transformation and convert every vertex through it before storing it.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.renveren.mobilemapperfield.DataSource.Drivers;
import com.renveren.mobilemapperfield.DataSource.FileMenuAttribute;
import com.renveren.mobilemapperfield.Tiles.PrjFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.WarpOptions;
import org.gdal.gdal.gdal;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.gdal.osr.osr;

/**
 * This fragment does the work of importing layers in background thread and reporting its progress
 * to its parent activity.
 */

public class ImportFragment extends Fragment {
    /**
     * Created by setDataPaths and again by importRaster; RasterWarper takes its output folder from
     * it and registers each finished raster with it.
     */
    private BackgroundData mBackgroundData;
    /**
     * DXF task handle; importDxf only starts a new one when there is none yet or the previous one
     * has reached FINISHED.
     */
    private FeatureImporter mImporter;
    /**
     * Task handles are kept so cancel() can reach the running OGR import, raster warp and layer
     * copy.
     */
    private OGRImporter mTask;
    private RasterWarper mRasterTask;
    private Importer mImportTask;
    private OGRCopier mOGRCopier;
    /**
     * Maximum sent with every progress update. OGRImporter sets it per layer, DxfImporter per
     * file, and the UI-thread progress callbacks read it.
     */
    private long mTotalFeaturesCount;
    /**
     * Set in onPreExecute of Importer and OGRImporter and cleared in their cleanup. importOgr,
     * copyOgr, importRaster and importFile do nothing while it is true.
     */
    private boolean mIsRunning;
    /**
     * Null while detached; every callback call checks for null, so reports made during activity
     * recreation are dropped.
     */
    private Callbacks mCallbacks;
    /**
     * Source folder for OGR and layer files. importDxf overwrites both paths with its destination,
     * and mJobPath names the GisData job that tasks open.
     */
    private String mDataPath;
    private String mJobPath;
    /**
     * Per-layer display settings written by copyShpViewAttrs; copyOgr and importRaster replace it
     * with a fresh instance.
     */
    private LayerPreference mPrefs;
    /**
     * Set by every entry method except importFile; tasks use it to open GisData and read
     * preferences.
     */
    private Context mContext;
    /**
     * Null until setWkt is called; vector imports return -1 without it and otherwise poll its
     * bGoodTransfo flag before converting points.
     */
    private CoordinateSystem mTransformer;
    /**
     * Passed to OGRFieldMapper.createImportMap when a layer handler is set up, so setUnit must run
     * before importOgr.
     */
    private int mLinearUnits;
    private int mAreaUnits;

    private static final String TAG = "MMF. Import fragment";

    /**
     * Callbacks for this fragment.
     */
    interface Callbacks {
        void onPreExecute();
        void onPostExecute();
        void onCancelled();
        /**
         * value is the number of features imported so far and max is mTotalFeaturesCount.
         */
        void onProgressUpdate(long value, long max);
        /**
         * messageId is a string resource such as import_done or import_failed, and layerName is
         * the layer or file it concerns.
         */
        void onStatusUpdate(int messageId, final String layerName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement Callbacks.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its running tasks and shared fields, across configuration
        // changes; onAttach then binds the new activity's callbacks.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        
        // Cleared so that tasks still running do not report into an activity that is going away.
        mCallbacks = null;
    }

    /**
     * Replaces any previous transformer. The new one's WKT is what copyOgr writes beside copied
     * shapefiles.
     */
    public void setWkt(final String wkt) {
        mTransformer = new CoordinateSystem();
        mTransformer.set(wkt);
    }

    /**
     * Must be called before importOgr, which does nothing while mDataPath is null.
     */
    public void setDataPaths(final String dataPath, final String jobPath, final Context ctx, final LayerPreference prefs) {
        mDataPath = dataPath;
        mJobPath = jobPath;
        mPrefs = prefs;
        mBackgroundData = new BackgroundData(new WeakReference<Context>(ctx));
    }

    public void setUnit(final int linear, final int area) {
        mLinearUnits = linear;
        mAreaUnits = area;
    }

    public boolean isRunning() { return mIsRunning; }

    /**
     * The string passed as dataPath reaches OGRImporter.doInBackground as its only layer name, and
     * the layer is read from the folder held in mDataPath.
     */
    public void importOgr(final String driverName, final String dataPath, final Context ctx) {
        if(!mIsRunning && mDataPath != null) {
            mContext = ctx;
            mTask = new OGRImporter(driverName, mContext);
            mTask.execute(dataPath);
        }
    }

    /**
     * Gated on the previous DXF task's status rather than mIsRunning. It redirects both mDataPath
     * and mJobPath to destPath, so DxfImporter opens the GisData job there.
     */
    public void importDxf(final String dataPath, final Context ctx, final String destPath) {
        if(mImporter == null || mImporter.getStatus() == AsyncTask.Status.FINISHED) {
            mContext = ctx;
            mDataPath = destPath;
            mJobPath = mDataPath;
            mImporter = new DxfImporter(mContext);
            mImporter.execute(dataPath);
        }
    }

    /**
     * Copies one layer's files between folders. The transformer's WKT, or else the built-in WGS 84
     * compound definition, is written as a .wkt file next to each copied .shp.
     */
    public void copyOgr(final String srcPath, final String dstPath, final String layer, final Context ctx) {
        if(!mIsRunning) {
            mContext = ctx;
            mPrefs = new LayerPreference(mContext, true);
            String wkt = mTransformer != null ? mTransformer.getWkt() : "COMPD_CS[\"WGS 84\",GEOGCS[\"\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563] ,TOWGS84[0, 0, 0, 0, 0, 0, 0]],PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East],AXIS[\"Lat\",North]],VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1],AXIS[\"Height\",Up]]]";
            mOGRCopier = new OGRCopier(srcPath, dstPath, wkt);
            mOGRCopier.execute(layer);
        }
    }

    /**
     * Rebuilds mBackgroundData and mPrefs from ctx so the warped raster is registered against the
     * current context.
     */
    public void importRaster(final String filePath, final Context ctx) {
        if(!mIsRunning && filePath != null) {
            mContext = ctx;
            mBackgroundData = new BackgroundData(new WeakReference<Context>(mContext));
            mPrefs = new LayerPreference(mContext, false);
            mRasterTask = new RasterWarper();
            mRasterTask.execute(filePath);
        }
    }

    /**
     * Copies the given file into dstPath on a worker thread; mContext is left unchanged.
     */
    public void importFile(final String filePath, final String dstPath) {
        if(!mIsRunning) {
            mImportTask = new FileCopier(dstPath);
            mImportTask.execute(filePath);
        }
    }

    /**
     * cancel(true) also interrupts the worker thread. OGRImporter checks isCancelled before every
     * feature, and RasterWarper checks it after the warp. The DXF and file-copy tasks are not
     * reached from here.
     */
    public void cancel() {
        if(mTask != null)       { mTask.cancel(true); }
        if(mRasterTask != null) { mRasterTask.cancel(true); }
        if(mOGRCopier != null)  { mOGRCopier.cancel(true); }
    }

    /**
     * Base for the copy and warp tasks. doInBackground returns a path whose last segment is
     * reported with mMessageId, and subclasses may call setMessage while working to choose that
     * message.
     */
    private class Importer extends AsyncTask<String, Void, String> {
        /**
         * Starts as import_done, and the last setMessage call before completion decides what is
         * reported.
         */
        private int mMessageId = R.string.import_done;

        @Override
        protected void onPreExecute() {
            if(mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
            mIsRunning = true;
        }

        @Override
        protected String doInBackground(String... strings) {
            return null;
        }

        /**
         * Shared by the success and cancel paths so the host always gets onPostExecute and the
         * running flag is cleared.
         */
        private void cleanup() {
            if(mCallbacks != null) {
                mCallbacks.onPostExecute();
            }
            mIsRunning = false;
        }

        protected void setMessage(final int id) { mMessageId = id; }

        @Override
        protected void onPostExecute(String pathName) {
            if(mCallbacks != null) {
                // File.getName keeps only the last path segment, for example "/sd/maps/roads"
                // reports "roads".
                mCallbacks.onStatusUpdate(mMessageId, new File(pathName).getName());
            }
            cleanup();
        }

        @Override
        protected void onCancelled(String pathName) {
            // A cancelled task reports no status message, only the end of work.
            cleanup();
        }
    }

    /**
     * Copies each given file into mDstFolder under the same file name.
     */
    private class FileCopier extends Importer {
        private String mDstFolder;

        public FileCopier(final String dstFolder) {
            mDstFolder = dstFolder;
        }

        @Override
        protected String doInBackground(String... files) {
            File f = new File(mDstFolder);
            // Creates the whole folder chain; if that fails, the RuntimeException ends
            // doInBackground.
            if(!f.exists() && !f.mkdirs()) {
                throw new RuntimeException("Dir creation failed");
            }

            for(String srcPath: files) {
                try {
                    // Requires a slash after position 0: "dir/a.txt" copies to "a.txt", while
                    // "a.txt" or "/a.txt" (index -1 or 0) is skipped silently.
                    int idx = srcPath.lastIndexOf('/');
                    if (idx > 0) {
                        String fileName = srcPath.substring(idx + 1, srcPath.length());
                        String dstPath = mDstFolder + File.separator + fileName;
                        copyFile(srcPath, dstPath);
                        if (mCallbacks != null) {
                            mCallbacks.onStatusUpdate(R.string.import_done, new File(srcPath).getName());
                        }
                    }
                }
                catch (IOException e) {}
            }

            // The empty result makes onPostExecute report import_done with an empty name.
            return "";
        }
    }

    /**
     * Copies the files belonging to the named layers from mSrcPath to mDstPath, writes mWkt beside
     * each .shp, and loads .drw display settings into mPrefs.
     */
    private class OGRCopier extends Importer {
        private String mSrcPath;
        private String mDstPath;
        private String mWkt;

        public OGRCopier(final String src, final String dst, final String wkt) {
            mSrcPath = src;
            mDstPath = dst;
            mWkt = wkt;
        }

        /**
         * Writes mWkt in the platform default charset to <dst>/<name>.wkt; a failure is only
         * logged.
         */
        private void saveWkt(final String name) {
            try {
                FileOutputStream outputStream = new FileOutputStream(mDstPath + File.separator + name + ".wkt");
                try {
                    outputStream.write(mWkt.getBytes());
                }
                finally {
                    outputStream.close();
                }
            }
            catch(IOException e) {
                Log.d(TAG, e.toString());
            }
        }

        @Override
        protected String doInBackground(String... layers) {
            File srcFolder = new File(mSrcPath);
            File dstFolder = new File(mDstPath);
            if(!dstFolder.exists() && !dstFolder.mkdirs()) {
                throw new RuntimeException("Dir creation failed");
            }
            // Matched exactly against the lower-cased extension, so "ROADS.SHP" matches as ".shp".
            List<String> contents = Arrays.asList(".shp", ".dbf", ".prj", ".qix", ".shx", ".mnd", ".drw");
            String name = "";
            if (srcFolder.isDirectory()) {
                for (String layer : layers){
                    name = layer;
                    for (String file : srcFolder.list()) {
                        // idx > 0 skips names with no dot and names that start with a dot.
                        int idx = file.lastIndexOf('.');
                        if(idx > 0){
                            String filename = file.substring(0, idx);
                            String ext = file.substring(idx).toLowerCase();
                            // Menu files match by prefix, so layer "roads" also copies
                            // "roadsTYPE.mnu", the layer-plus-field naming used by getMenuFile.
                            // Other files need an exact base name and a listed extension.
                            boolean menu = filename.startsWith(layer) && ext.equals(".mnu");
                            boolean regular = layer.equals(filename) && contents.contains(ext);
                            if(regular || menu) {
                                try {
                                    // copyFile returns the source size, so an empty file still
                                    // counts as copied with 0.
                                    if(copyFile(mSrcPath + File.separator + file, mDstPath + File.separator + file) >= 0) {
                                        // Re-reads the layer's .drw after every copied file.
                                        // readLayerAttributes falls back to all-zero defaults when
                                        // the file is absent.
                                        copyShpViewAttrs(name, mSrcPath + File.separator + name + ".drw");
                                        if(ext.equals(".shp")) {
                                            saveWkt(name);
                                        }
                                        // Set after each file, so the outcome of the last matching
                                        // file decides the final message.
                                        setMessage(R.string.import_done);
                                    }
                                    else {
                                        setMessage(R.string.import_failed);
                                    }
                                } catch (IOException e) {
                                    setMessage(R.string.import_failed);
                                }
                            }
                        }
                    }
                }
            }

            // The last layer processed, or empty if the source is not a folder or no layers were
            // given.
            return name;
        }
    }

    /**
     * Reprojects a raster into a GeoTIFF in the background map folder, using the spherical
     * Mercator proj4 definition with a 6378137 m sphere, and registers the result as a layer.
     */
    private class RasterWarper extends Importer {
        /**
         * True when OSR can build a transformation from wkt to the Mercator target. An empty wkt
         * leaves the source reference unset.
         */
        private boolean hasTransformation(final String wkt) {
            SpatialReference inputRef = new SpatialReference();
            if(!wkt.isEmpty()) {
                inputRef.ImportFromWkt(wkt);
            }
            SpatialReference outputRef = new SpatialReference();
            outputRef.ImportFromProj4("+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs");
            CoordinateTransformation ct = osr.CreateCoordinateTransformation(inputRef, outputRef);
            return ct != null;
        }

        /**
         * Builds gdalwarp arguments (-s_srs wkt, -t_srs Mercator, -of GTiff) and writes the result
         * to filePath. If the output carries no projection, it is stamped with the Mercator WKT;
         * null is returned when the warp fails.
         */
        private Dataset reproject(final Dataset origin, final String wkt, final String filePath) {
            Vector<String> oo = new Vector<>();
            oo.add("-s_srs");
            oo.add(wkt);
            oo.add("-t_srs");
            oo.add("+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs");
            oo.add("-of");
            oo.add("GTiff");

            WarpOptions opt = new WarpOptions(oo);
            Dataset ds = gdal.Warp(filePath, new Dataset[]{origin}, opt);
            if(ds != null && (ds.GetProjectionRef() == null || ds.GetProjectionRef().isEmpty())) {
                ds.SetProjection(new SpatialReference("+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs").ExportToWkt());
            }
            return ds;
        }

        /**
         * Warps with no options into filePath and sets wkt on the result only when GDAL left its
         * projection empty.
         */
        private Dataset simpleWarp(final Dataset origin, final String wkt, final String filePath) {
            Vector<String> oo = new Vector<>();
            WarpOptions opt = new WarpOptions(oo);
            Dataset ds = gdal.Warp(filePath, new Dataset[]{origin}, opt);
            if(ds.GetProjection().isEmpty()) {
                ds.SetProjection(wkt);
            }
            return ds;
        }

        /**
         * Picks the source CRS in this order: the dataset's own projection, then the .prj read by
         * PrjFile.read, then the stored CurrentCSWKT preference, which falls back to the built-in
         * WGS 84 compound WKT.
         */
        private String importRaster(final String file) {
            Dataset ds = gdal.OpenEx(file);
            String wkt = ds.GetProjectionRef();
            String basePath = null;
            if(!hasTransformation(wkt)) {
                wkt = PrjFile.read(file);
                if(!hasTransformation(wkt)) {
                    final SharedPreferences prefs = mContext.getSharedPreferences(MapActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                    wkt = prefs.getString("CurrentCSWKT", "COMPD_CS[\"WGS 84\",GEOGCS[\"\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563] ,TOWGS84[0, 0, 0, 0, 0, 0, 0]],PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East],AXIS[\"Lat\",North]],VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1],AXIS[\"Height\",Up]]]");
                }
            }

            if(wkt != null && !wkt.isEmpty()) {
                // The output keeps the input's file name, for example /sd/map.tif becomes
                // <background folder>/map.tif.
                basePath = mBackgroundData.getBackgroundMapFolder() + File.separator + new File(file).getName();
                Dataset reprojected = reproject(ds, wkt, basePath);
                if(reprojected == null) {
                    Log.d(TAG, gdal.GetLastErrorMsg());
                    // Frees the source dataset before the exception leaves, since no later step
                    // would release it.
                    ds.delete();
                    throw new RuntimeException("Warp failed");
                }

                // Releasing the datasets closes them on the GDAL side so the output file is
                // complete before it is registered or deleted.
                reprojected.delete();
                ds.delete();

                // Cancellation is only checked here, after the warp; a cancelled warp has its
                // output removed instead of being added as a layer.
                if(!isCancelled()) {
                    mBackgroundData.addRasterLayer(basePath);
                }
                else {
                    if(!new File(basePath).delete()) {
                        Log.d(TAG, String.format(Locale.ENGLISH, "Couldn't delete %s", basePath));
                    }
                }
            }
            else {
                throw new RuntimeException("No wkt");
            }

            return basePath;
        }

        /**
         * Returns as soon as one raster succeeds, so later names are not processed. A failing
         * raster reports import_failed and the next one is tried; "" is returned if all fail.
         */
        @Override
        protected String doInBackground(String... rasters) {
            for(String file: rasters) {
                try {
                    return importRaster(file);
                }
                catch(RuntimeException e) {
                    if(mCallbacks != null) {
                        mCallbacks.onStatusUpdate(R.string.import_failed, new File(file).getName());
                    }
                }
            }

            return "";
        }
    }

    /**
     * Reads named layers through an OGR driver into the GisData job at mJobPath, converting
     * columns with OGRFieldMapper and vertices with mTransformer. The result is the number of
     * features written, or -1 when setup fails.
     */
    private class OGRImporter extends AsyncTask<String, Integer, Long> {
        Driver mDriver;
        Context mCtx;
        private static final String MNU_EXT = ".mnu";

        OGRImporter(String driverName, Context ctx) {
            mDriver = ogr.GetDriverByName(driverName);
            mCtx = ctx;
        }

        @Override
        protected void onPreExecute() {
            if(mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
            mIsRunning = true;
        }

        @Override
        protected Long doInBackground(String ...filenames) {
            long count = 0;
            String name = "";

            // One GisData handle serves every layer and is closed on each return path below.
            GisData data = GisData.open(mJobPath, mContext);
            if(data == null) {
                return (long) -1;
            }

            if(mTransformer == null) {
                data.close();
                return (long) -1;
            }

            // Polls in 500 ms steps; totalTime exceeds 50000 only after the 101st sleep (50500
            // ms), and then the task returns -1.
            int totalTime = 0;
            while (!mTransformer.bGoodTransfo) {
                try {
                    Thread.sleep(500);
                    totalTime += 500;

                    // wait max 50 seconds till initialisation is finished
                    if (totalTime > 50000) {
                        data.close();
                        return (long) -1;
                    }
                } catch (InterruptedException e) {
                    // Interruption, for example from cancel(true), restores the interrupt flag and
                    // ends the task with 0.
                    Thread.currentThread().interrupt();
                    data.close();
                    return (long) 0;
                }
            }

            // CSV layers take point geometry from X/Y/Z columns, while other drivers supply
            // geometry per feature.
            boolean csv = mDriver.GetName().equals("CSV");
            OgrHandler ogrHandler = null;
            CsvHandler csvHandler = null;
            if(csv) {
                csvHandler = new CsvHandler();
            }
            else {
                ogrHandler = new OgrHandler();
            }

            Handler handler = csv ? csvHandler : ogrHandler;
            for (String filename: filenames) {
                DataSource dataSource = null;
                GisData.GisLayer lineLayer = null;
                try {
                    // The data source is reopened from mDataPath for every name. Each entry in
                    // filenames is a layer name inside that source, not a path. A CSV layer is opened
                    // as its own file, as ImportLayersActivity lists it.
                    dataSource = mDriver.Open(csv ? mDataPath + File.separator + filename + ".csv" : mDataPath);

                    Layer layer = dataSource.GetLayer(filename);

                    name = layer.GetName();
                    handler.setLayer(layer);

                    // OgrHandler always has geometry. CsvHandler lacks it when X or Y is missing,
                    // and the layer is then reported as bad geometry before anything is created.
                    if(handler.hasGeometry()) {
                        // The .mnd file in the source folder lists the column indexes to mark as
                        // mandatory.
                        lineLayer = createLayer(data, handler, getMandatory(new File(mDataPath + File.separator + filename + ".mnd")));
                    }
                    else {
                        throw new UnsupportedGeometry();
                    }

                    // Per-layer total used as the progress maximum; count itself keeps growing
                    // across layers.
                    mTotalFeaturesCount = layer.GetFeatureCount();
                    layer.ResetReading();

                    // Checked before every feature; a cancel stops this layer, skips the done
                    // message, but still copies the .drw settings.
                    for (Feature feature = layer.GetNextFeature(); feature != null; feature = layer.GetNextFeature()) {
                        if(isCancelled()) {
                            updateStatus(R.string.import_cancelled, name);
                            break;
                        }
                        GisData.GisLayer.GisFeature gisFeature = lineLayer.newFeature();

                        // Columns go through the handler by index, so CsvHandler can drop the
                        // X/Y/Z columns and shift later columns down.
                        for(int i = 0; i < feature.GetFieldCount(); ++i) {
                            handler.setAttribute(gisFeature, feature, i);
                        }

                        gisFeature.add();
                        // Geometry is attached after the feature has been added; a feature without
                        // geometry keeps only its attributes.
                        handler.setGeometry(gisFeature, feature);

                        ++count;
                        publishProgress((int) count);
                    }

                    // Display settings from the layer's .drw are stored in mPrefs under the layer
                    // name.
                    String drwFileName = mDataPath + File.separator + filename + ".drw";
                    copyShpViewAttrs(filename, drwFileName);

                    if(!isCancelled()) {
                        updateStatus(R.string.import_done, name);
                    }
                }
                catch (OGRImporter.UnsupportedGeometry e) {
                    Log.d(TAG, "Unsupported geometry");
                    updateStatus(R.string.import_bad_geometry, name);
                }
                catch (OGRImporter.UnsupportedAttribute e) {
                    Log.d(TAG, "Unsupported attribute");
                    updateStatus(R.string.import_bad_attribute, name);
                }
                catch (SQLiteException e) {
                    Log.d(TAG, "SQLite exception");
                    updateStatus(R.string.import_failed, name);
                }
                finally {
                    // Closing here releases the GisData layer and the OGR data source even when
                    // the layer failed part way.
                    if(lineLayer != null) {
                        lineLayer.close();
                    }

                    if(dataSource != null) {
                        dataSource.delete();
                    }
                }
            }
            data.close();

            // Total features written across all layers; the result is not used by onPostExecute.
            return count;
        }

        @Override
        protected void onPostExecute(Long num) {
            cleanup();
        }

        @Override
        protected void onCancelled(Long num) {
            cleanup();
        }

        @Override
        protected void onProgressUpdate(Integer... num) {
            if(mCallbacks != null) {
                mCallbacks.onProgressUpdate(num[0], mTotalFeaturesCount);
            }
        }

        private void cleanup() {
            if(mCallbacks != null) {
                mCallbacks.onPostExecute();
            }
            mIsRunning = false;
        }

        private void updateStatus(final int id, final String name) {
            if(mCallbacks != null) {
                mCallbacks.onStatusUpdate(id, name);
            }
        }

        /**
         * Joins layer and field names directly, for example "roads" and "TYPE" give
         * <path>/roadsTYPE.mnu.
         */
        private File getMenuFile(final String dataPath, final String layerName, final String field) {
            return new File(dataPath + File.separator + layerName + field + MNU_EXT);
        }

        /**
         * Reads one integer per line until end of file or the first blank line; "0", "3", "", "5"
         * gives [0, 3]. A missing file gives an empty list, and a non-numeric line throws
         * NumberFormatException out of the import.
         */
        private ArrayList<Integer> getMandatory(final File mmd) {
            ArrayList<Integer> mandatory = new ArrayList<>();
            if(mmd.exists()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mmd)))) {
                    String line = reader.readLine();
                    while(line != null && !line.isEmpty()) {
                        mandatory.add(Integer.parseInt(line));
                        line = reader.readLine();
                    }
                }
                catch (IOException e) { }
            }
            return mandatory;
        }

        /**
         * Creates the GisData layer with the mapped geometry type and defines each column through
         * the handler, marking it mandatory by index. Menu definitions are applied to their
         * columns before add() commits the layer.
         */
        private GisData.GisLayer createLayer(final GisData data, final Handler handler, final ArrayList<Integer> mandatory) throws UnsupportedAttribute, UnsupportedGeometry {
            final Layer ogrLayer = handler.getLayer();
            GisData.GisLayer lineLayer = data.newLayer(ogrLayer.GetName(), getGeometryType(handler.getGeometryType()));
            final int attributeCount = ogrLayer.GetLayerDefn().GetFieldCount();

            FileMenuAttribute fa = new FileMenuAttribute();
            for (int i = 0; i < attributeCount; ++i) {
                handler.addAttribute(lineLayer, i, mandatory.contains(i));
                final String attrName = ogrLayer.GetLayerDefn().GetFieldDefn(i).GetName();

                // Loads menu data for this column from mDataPath, keyed by layer name, column name
                // and index.
                fa.load(mDataPath, ogrLayer.GetName(), attrName, i);

                // Menu columns get attribute type 6 with their item list, and submenu columns type
                // 8 with items per top-level key.
                if( fa.isMenuAttribute(attrName)){
                    lineLayer.setAttributeType(i, 6);
                    lineLayer.setAttributeMenuItems(attrName,fa.getMenuItems(attrName));
                }
                else if(fa.isSubmenu(attrName)){
                    lineLayer.setAttributeType(i, 8);
                    for(String item : fa.getSubmenuItems(attrName).keySet())
                        lineLayer.setAttributeSubmenuItems(attrName,item,fa.getSubmenuItems(attrName,item));
                }
            }
            lineLayer.add();

            return lineLayer;
        }

        /**
         * Maps OGR types by family: points to 1, line strings and multi line strings to 2,
         * polygons and multi polygons to 3, unknown or none to 0. Any other type, such as multi
         * point, throws UnsupportedGeometry.
         */
        private int getGeometryType(int geoType) throws UnsupportedGeometry {
            switch (geoType) {
            case ogr.wkbPoint:
            case ogr.wkbPointM:
            case ogr.wkbPoint25D:
            case ogr.wkbPointZM:
                return 1;
            case ogr.wkbLineString:
            case ogr.wkbLineStringM:
            case ogr.wkbLineString25D:
            case ogr.wkbLineStringZM:
                return 2;
            case ogr.wkbPolygon:
            case ogr.wkbPolygonM:
            case ogr.wkbPolygon25D:
            case ogr.wkbPolygonZM:
                return 3;
            case ogr.wkbMultiLineString:
            case ogr.wkbMultiLineString25D:
            case ogr.wkbMultiLineStringM:
            case ogr.wkbMultiLineStringZM:
                return 2;
            case ogr.wkbMultiPolygon:
            case ogr.wkbMultiPolygonM:
            case ogr.wkbMultiPolygon25D:
            case ogr.wkbMultiPolygonZM:
                return 3;
            case ogr.wkbUnknown:
            case ogr.wkbNone:
                return 0;
            default:
                throw new UnsupportedGeometry();
            }
        }

        /**
         * Passes element 1 of the toWgs result first, then element 0, then element 2, so addPoint
         * gets the first two entries in swapped order.
         */
        private void storePoint(GisData.GisLayer.GisFeature.GisGeometry geometry, double x, double y, double z, final CoordinateSystem transformer) {
            double[] lonLatAlt = transformer.toWgs(x, y, z);
            geometry.addPoint(lonLatAlt[1], lonLatAlt[0], lonLatAlt[2]);
        }

        private void copyPoint(GisData.GisLayer.GisFeature.GisGeometry feature, Geometry pointGeo, final CoordinateSystem transformer) {
            final int geoType = pointGeo.GetGeometryType();
            // Z is read only for the 25D and ZM point types; 2D and M-only points store 0.
            boolean has25d = geoType == ogr.wkbPoint25D || geoType == ogr.wkbPointZM;
            storePoint(feature, pointGeo.GetX(), pointGeo.GetY(), has25d ? pointGeo.GetZ() : 0, transformer);
        }

        /**
         * Appends every vertex of one simple geometry to the given target, reading Z only when
         * has25d is set.
         */
        private void copyGeometryPart(Geometry geometry, GisData.GisLayer.GisFeature.GisGeometry feature, final CoordinateSystem transformer, boolean has25d) {
            for (int i = 0; i < geometry.GetPointCount(); ++i) {
                storePoint(feature, geometry.GetX(i), geometry.GetY(i), has25d ? geometry.GetZ(i) : 0, transformer);
            }
        }

        private void copyPolyline(GisData.GisLayer.GisFeature.GisGeometry feature, Geometry geo, final CoordinateSystem transformer) {
            final int geoType = geo.GetGeometryType();
            boolean has25d = geoType == ogr.wkbLineString25D || geoType == ogr.wkbLineStringZM;
            copyGeometryPart(geo, feature, transformer, has25d);
        }

        /**
         * The first part goes into the feature's own geometry, and each later part into a new
         * sub-geometry that is closed once filled. For a polygon these are the outer ring and then
         * the holes; for a multi line string they are the separate lines.
         */
        private void copyMultiLineOrPolygon(GisData.GisLayer.GisFeature.GisGeometry feature, Geometry geo, final CoordinateSystem transformer) {
            final int geoType = geo.GetGeometryType();
            boolean has25d = (geoType == ogr.wkbMultiLineString25D || geoType == ogr.wkbPolygon25D) ||
                             (geoType == ogr.wkbMultiLineStringZM || geoType == ogr.wkbPolygonZM);
            Geometry geometry = geo.GetGeometryRef(0);
            copyGeometryPart(geometry, feature, transformer, has25d);
            for(int g = 1; g < geo.GetGeometryCount(); ++g) {
                geometry = geo.GetGeometryRef(g);
                GisData.GisLayer.GisFeature.GisGeometry ring = feature.addGeometry();
                copyGeometryPart(geometry, ring, transformer, has25d);
                ring.close();
            }
        }

        private void copyMultiPolygon(GisData.GisLayer.GisFeature.GisGeometry feature, Geometry geo, final CoordinateSystem transformer) {
            final int geoType = geo.GetGeometryType();
            boolean has25d = (geoType == ogr.wkbMultiPolygon25D || geoType == ogr.wkbMultiPolygonZM);

            // Polygon 0's outer ring goes into the feature's own geometry. After each polygon but
            // the last a new sub-geometry is added and becomes the target for the next polygon's outer ring.
            // That ring is closed once filled, and the top-level geometry is closed by the caller.
            GisData.GisLayer.GisFeature.GisGeometry polygon = feature;
            for(int p = 0; p < geo.GetGeometryCount(); ++p) {
                Geometry polygonGeo = geo.GetGeometryRef(p);

                Geometry ringGeo = polygonGeo.GetGeometryRef(0);
                copyGeometryPart(ringGeo, polygon, transformer, has25d);
                if(polygon != feature) {
                    polygon.close();
                }

                // Holes are added as sub-geometries of the feature, not of the polygon. Two
                // polygons where the first has one hole give: outer ring 0 in the feature, then
                // the hole, then a sub-geometry for outer ring 1.
                for(int g = 1; g < polygonGeo.GetGeometryCount(); ++g) {
                    ringGeo = polygonGeo.GetGeometryRef(g);
                    GisData.GisLayer.GisFeature.GisGeometry ring = feature.addGeometry();
                    copyGeometryPart(ringGeo, ring, transformer, has25d);
                    ring.close();
                }

                if(p + 1 < geo.GetGeometryCount()) {
                    polygon = feature.addGeometry();
                }
            }
        }

        private class UnsupportedGeometry extends Exception {}
        private class UnsupportedAttribute extends Exception { }

        /**
         * Per-layer adapter between an OGR layer and GisData. setLayer must run first because it
         * builds the field mapper used by the other methods.
         */
        private abstract class Handler {
            protected OGRFieldMapper mMapper;
            protected Layer mOgrLayer;

            public void setLayer(final Layer ogrLayer) {
                mOgrLayer = ogrLayer;
                mMapper = OGRFieldMapper.createImportMap(ogrLayer, mLinearUnits, mAreaUnits, mContext);
            }

            public Layer getLayer() { return mOgrLayer; }

            public int getGeometryType() {
                return mOgrLayer.GetGeomType();
            }

            /**
             * Source and target column numbers are the same here; CsvHandler overrides this to
             * drop geometry columns.
             */
            public void addAttribute(GisData.GisLayer lineLayer, int colNo, boolean mandatory) throws UnsupportedAttribute {
                mMapper.createMmdField(lineLayer, mOgrLayer.GetLayerDefn().GetFieldDefn(colNo), colNo, mandatory);
            }

            public void setAttribute(GisData.GisLayer.GisFeature gisFeature, Feature feature, int index) {
                mMapper.copyValueToMmd(feature, index, gisFeature, index);
            }

            public abstract boolean hasGeometry();
            public abstract void setGeometry(GisData.GisLayer.GisFeature gisFeature, Feature feature) throws UnsupportedGeometry;
        }

        /**
         * Handles layers whose features carry OGR geometry; features with no geometry are left
         * with attributes only.
         */
        private class OgrHandler extends Handler {
            public void setGeometry(GisData.GisLayer.GisFeature gisFeature, Feature feature) throws UnsupportedGeometry {
                Geometry geometry = feature.GetGeometryRef();
                if(geometry == null) {
                    return;
                }

                // Mapping the type first also rejects unsupported types before any geometry is
                // created on the feature.
                final int gisGeoType = OGRImporter.this.getGeometryType(geometry.GetGeometryType());
                GisData.GisLayer.GisFeature.GisGeometry gisGeometry = gisFeature.newGeometry(gisGeoType);
                switch (geometry.GetGeometryType()) {
                case ogr.wkbPoint:
                case ogr.wkbPointM:
                case ogr.wkbPoint25D:
                case ogr.wkbPointZM:
                    copyPoint(gisGeometry, geometry, mTransformer);
                    break;
                case ogr.wkbLineString:
                case ogr.wkbLineStringM:
                case ogr.wkbLineString25D:
                case ogr.wkbLineStringZM:
                    copyPolyline(gisGeometry, geometry, mTransformer);
                    break;
                case ogr.wkbMultiPolygon:
                case ogr.wkbMultiPolygonM:
                case ogr.wkbMultiPolygon25D:
                case ogr.wkbMultiPolygonZM:
                    copyMultiPolygon(gisGeometry, geometry, mTransformer);
                    break;

                // Single polygons share the multi-line path: ring 0 fills the geometry and each
                // further ring becomes a closed sub-geometry.
                case ogr.wkbPolygon:
                case ogr.wkbPolygonM:
                case ogr.wkbPolygon25D:
                case ogr.wkbMultiLineString:
                case ogr.wkbMultiLineString25D:
                case ogr.wkbMultiLineStringZM:
                case ogr.wkbMultiLineStringM:
                case ogr.wkbPolygonZM:
                    copyMultiLineOrPolygon(gisGeometry, geometry, mTransformer);
                    break;
                default:
                    throw new UnsupportedGeometry();
                }
                gisGeometry.close();
            }

            public boolean hasGeometry() {
                return true;
            }
        }

        /**
         * Takes point geometry from columns named x, y and z in any case and copies the remaining
         * columns with their indexes shifted down.
         */
        private class CsvHandler extends Handler {
            private int mXPos = -1;
            private int mYPos = -1;
            private int mZPos = -1;

            private boolean isGeometryAttribute(final String name) {
                return name.compareToIgnoreCase("x") == 0 || name.compareToIgnoreCase("y") == 0 || name.compareToIgnoreCase("z") == 0;
            }

            @Override
            public void setLayer(final Layer ogrLayer) {
                // The field count, one past the last index, is the "absent" marker that
                // hasGeometry tests. Columns name, x, y give X=1, Y=2, Z=3 (absent).
                mXPos = mYPos = mZPos = ogrLayer.GetLayerDefn().GetFieldCount();
                for(int i = 0; i < ogrLayer.GetLayerDefn().GetFieldCount(); ++i) {
                    final String name = ogrLayer.GetLayerDefn().GetFieldDefn(i).GetName();
                    if(name.compareToIgnoreCase("x") == 0) { mXPos = i; }
                    else
                    if(name.compareToIgnoreCase("y") == 0) { mYPos = i; }
                    else
                    if(name.compareToIgnoreCase("z") == 0) { mZPos = i; }
                }
                // Called after the scan so the mapper is built for the same layer.
                super.setLayer(ogrLayer);
            }

            /**
             * Geometry columns are not created as attributes; their positions are recorded
             * instead.
             */
            public void addAttribute(GisData.GisLayer lineLayer, int colNo, boolean mandatory) throws UnsupportedAttribute {
                final String name = getLayer().GetLayerDefn().GetFieldDefn(colNo).GetName();
                if(!isGeometryAttribute(name)) {
                    super.addAttribute(lineLayer, colNo, mandatory);
                }
                else {
                    if(name.compareToIgnoreCase("x") == 0) { mXPos = colNo; }
                    else
                    if(name.compareToIgnoreCase("y") == 0) { mYPos = colNo; }
                    else
                    if(name.compareToIgnoreCase("z") == 0) { mZPos = colNo; }
                }
            }

            public void setAttribute(GisData.GisLayer.GisFeature gisFeature, Feature feature, int index) {
                String name = feature.GetFieldDefnRef(index).GetName();
                if(!isGeometryAttribute(name)) {
                    // Subtracts the geometry columns that come before this one. For x, y, name, z,
                    // desc, "name" (2) goes to 0 and "desc" (4) goes to 1, matching the columns
                    // addAttribute created. An absent Z holds the field count and never counts.
                    int skip = (mXPos < index ? 1 : 0) + (mYPos < index ? 1 : 0);
                    if(mZPos < index) ++skip;
                    mMapper.copyValueToMmd(feature, index, gisFeature, index - skip);
                }
            }

            /**
             * Needs both X and Y; Z is optional.
             */
            public boolean hasGeometry() {
                final int last = getLayer().GetLayerDefn().GetFieldCount();
                return mXPos != last && mYPos != last;
            }

            public void setGeometry(GisData.GisLayer.GisFeature gisFeature, Feature feature) throws UnsupportedGeometry {
                if(!hasGeometry()) {
                    throw new UnsupportedGeometry();
                }

                double x = feature.GetFieldAsDouble("X");
                double y = feature.GetFieldAsDouble("Y");
                double z = feature.GetFieldAsDouble("Z");

                // Type 1 is the value getGeometryType gives for point types.
                GisData.GisLayer.GisFeature.GisGeometry geometry = gisFeature.newGeometry(1);
                storePoint(geometry, x, y, z, mTransformer);
            }

            /**
             * Always reports a 3D point so createLayer maps the layer to the point type, whatever
             * OGR reports for the CSV.
             */
            @Override
            public int getGeometryType() {
                return ogr.wkbPoint25D;
            }
        }
    }

    public static String getDrwPath(final String path, final String name) {
        return path + File.separator + name + ".drw";
    }

    /**
     * Reads up to five integer lines: icon, colour code, line type, a type flag and a fill code.
     * Blank or missing lines keep their defaults. An IOException, including a missing file, yields
     * all-zero attributes, and a non-numeric line throws NumberFormatException.
     */
    public static LayerAttributes readLayerAttributes(final String layer, final String pathName) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(pathName));
            // set defaults
            int icon = 0, color = 0, lineType = 0, fillType = 0;
            int[] lineTranslate = new int[] { 0, 0, 0, 0, 2, 0, 5, 6, 0, 1, 3, 6, 2, 5, 3 };
            int type = 0;
            int lines = 5;

            for(int lineNo = 0; lineNo < lines; ++lineNo) {
                String line = reader.readLine();
                if(line == null || line.isEmpty()) {
                    continue;
                }
                int value = Integer.parseInt(line);
                switch(lineNo) {
                case 0:
                    // Stored icon numbers are offset past the PointMarkers.getV2Count() markers.
                    icon = value + PointMarkers.getV2Count();
                    break;
                case 1:
                    // Codes 0 to 14 go through the table; higher codes leave the colour at 0.
                    if(value < lineTranslate.length) {
                        color = lineTranslate[value];
                    }
                    break;
                // Line type is stored one-based, for example 2 becomes 1.
                case 2: lineType = value - 1; break;
                case 3: type = value; break;
                // Only fill code 7 gives fill type 1; any other value gives 0.
                case 4: fillType = value == 7 ? 1 : 0; break;
                }
            }
            if(type == 1) {
                lineType = 3;
            }
            // Line types above 3 become 0, for example a stored 6 becomes 5 and then 0.
            return LayerAttributes.create(icon, color, lineType > 3 ? 0 : lineType, fillType, 0);
        }
        catch (IOException e) {}
        finally {
            if(reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {}
            }
        }

        return LayerAttributes.create(0,0,0,0,0);
    }

    /**
     * Stores the four display settings under layerName in mPrefs, which must already be set by the
     * caller's entry method.
     */
    private void copyShpViewAttrs(final String layerName, final String defPath) {
        LayerAttributes attribs = readLayerAttributes(layerName, defPath);
        if(attribs != null) {
            mPrefs.setMarkerIconIndex(layerName, attribs.getIcon());
            mPrefs.setColor(layerName, attribs.getColor());
            mPrefs.setLineStyle(layerName, attribs.getLineStyle());
            mPrefs.setFillType(layerName, attribs.getFillType());
        }
    }

    /**
     * Creates or truncates dstFile and copies with a single transferTo call, returning the source
     * size; open or transfer errors throw IOException.
     */
    private long copyFile(String srcFile, String dstFile) throws IOException {
        long bytes = -1L;

        try(FileInputStream inputStream = new FileInputStream(srcFile)) {
            try(FileOutputStream outputStream = new FileOutputStream(dstFile)) {
                FileChannel inputChannel = inputStream.getChannel();
                FileChannel outputChannel = outputStream.getChannel();
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                bytes = inputChannel.size();
            }
        }

        return bytes;
    }

    /**
     * Base for feature imports that implement doImport per input file. It checks the job and waits
     * for the transformer like OGRImporter does, but it never touches mIsRunning.
     */
    private abstract class FeatureImporter extends AsyncTask<String, Integer, Long> {
        protected class UnsupportedGeometry extends Exception {}
        private class UnsupportedAttribute extends Exception { }

        private int getGisGeometryType(int geoType) throws UnsupportedGeometry {
            switch (geoType) {
            case ogr.wkbPoint:
            case ogr.wkbPointM:
            case ogr.wkbPoint25D:
            case ogr.wkbPointZM:
                return 1;
            case ogr.wkbLineString:
            case ogr.wkbLineStringM:
            case ogr.wkbLineString25D:
            case ogr.wkbLineStringZM:
                return 2;
            case ogr.wkbPolygon:
            case ogr.wkbPolygonM:
            case ogr.wkbPolygon25D:
            case ogr.wkbPolygonZM:
                return 3;
            case ogr.wkbMultiLineString:
            case ogr.wkbMultiLineString25D:
            case ogr.wkbMultiLineStringM:
            case ogr.wkbMultiLineStringZM:
                return 2;
            case ogr.wkbMultiPolygon:
            case ogr.wkbMultiPolygonM:
            case ogr.wkbMultiPolygon25D:
            case ogr.wkbMultiPolygonZM:
                return 3;
            case ogr.wkbUnknown:
            case ogr.wkbNone:
                return 0;
            default:
                throw new UnsupportedGeometry();
            }
        }

        private void storePoint(GisData.GisLayer.GisFeature.GisGeometry geometry, double x, double y, double z, final CoordinateSystem transformer) {
            double[] lonLatAlt = transformer.toWgs(x, y, z);
            geometry.addPoint(lonLatAlt[1], lonLatAlt[0], lonLatAlt[2]);
        }

        private void copyPoint(Geometry pointGeo, GisData.GisLayer.GisFeature.GisGeometry feature, final CoordinateSystem transformer) {
            final int geoType = pointGeo.GetGeometryType();
            boolean has25d = geoType == ogr.wkbPoint25D || geoType == ogr.wkbPointZM;
            storePoint(feature, pointGeo.GetX(), pointGeo.GetY(), has25d ? pointGeo.GetZ() : 0, transformer);
        }

        /**
         * Z is taken from the part's own type: 25D or ZM line strings and multi polygons.
         */
        private void copyGeometryPart(Geometry geometry, GisData.GisLayer.GisFeature.GisGeometry feature, final CoordinateSystem transformer) {
            final int geoType = geometry.GetGeometryType();
            boolean has25d = geoType == ogr.wkbLineString25D    || geoType == ogr.wkbLineStringZM ||
                             geoType == ogr.wkbMultiPolygon25D  || geoType == ogr.wkbMultiPolygonZM;
            for (int i = 0; i < geometry.GetPointCount(); ++i) {
                storePoint(feature, geometry.GetX(i), geometry.GetY(i), has25d ? geometry.GetZ(i) : 0, transformer);
            }
        }

        /**
         * A geometry with no sub-geometries, such as a line string, is copied directly. Otherwise
         * sub-geometry 0 fills the target and each later one becomes a closed sub-geometry, which
         * covers polygons and multi line strings.
         */
        private void copyPolyline(Geometry geo, GisData.GisLayer.GisFeature.GisGeometry feature, final CoordinateSystem transformer) {
            if(geo.GetGeometryCount() < 1) {
                copyGeometryPart(geo, feature, transformer);
            }
            else {
                Geometry geometry = geo.GetGeometryRef(0);
                copyGeometryPart(geometry, feature, transformer);
                for (int g = 1; g < geo.GetGeometryCount(); ++g) {
                    geometry = geo.GetGeometryRef(g);
                    GisData.GisLayer.GisFeature.GisGeometry ring = feature.addGeometry();
                    copyGeometryPart(geometry, ring, transformer);
                    ring.close();
                }
            }
        }

        /**
         * The outer ring of every polygon is appended to the feature's own geometry and holes
         * become sub-geometries. Polygons with no rings are skipped.
         */
        private void copyPolygon(Geometry geo, GisData.GisLayer.GisFeature.GisGeometry feature, final CoordinateSystem transformer) {
            for(int p = 0; p < geo.GetGeometryCount(); ++p) {
                Geometry polygonGeo = geo.GetGeometryRef(p);

                if(polygonGeo.GetGeometryCount() < 1) {
                    continue;
                }

                Geometry ringGeo = polygonGeo.GetGeometryRef(0);
                copyGeometryPart(ringGeo, feature, transformer);

                for(int i = 1; i < polygonGeo.GetGeometryCount(); ++i) {
                    ringGeo = polygonGeo.GetGeometryRef(i);
                    GisData.GisLayer.GisFeature.GisGeometry ring = feature.addGeometry();
                    copyGeometryPart(ringGeo, ring, transformer);
                    ring.close();
                }
            }
        }

        /**
         * Dispatches on the mapped type: 1 copies a point, 2 a line, and 3 either multi polygons
         * or a single polygon. Type 0 leaves an empty geometry that is still closed. Unsupported
         * types throw, and success always returns true.
         */
        protected boolean copyGeometry(final Feature feature,
                                       final GisData.GisLayer.GisFeature gisFeature) throws UnsupportedGeometry {
            Geometry geometry = feature.GetGeometryRef();
            final int gisGeoType = getGisGeometryType(geometry.GetGeometryType());
            GisData.GisLayer.GisFeature.GisGeometry gisGeometry = gisFeature.newGeometry(gisGeoType);
            switch (gisGeoType) {

            case 1:
                copyPoint(geometry, gisGeometry, mTransformer);
                break;
            case 2:
                copyPolyline(geometry, gisGeometry, mTransformer);
                break;

            case 3:
                final int ogrGeoType = geometry.GetGeometryType();
                if(ogrGeoType == ogr.wkbMultiPolygon || ogrGeoType == ogr.wkbMultiPolygon25D ||
                   ogrGeoType == ogr.wkbMultiPolygonM || ogrGeoType == ogr.wkbMultiPolygonZM) {
                    copyPolygon(geometry, gisGeometry, mTransformer);
                }
                else {
                    copyPolyline(geometry, gisGeometry, mTransformer);
                }
                break;
            }
            gisGeometry.close();

            return true;
        }

        /**
         * Returns the number of features written from one file, or a non-positive value on
         * failure.
         */
        protected abstract Long doImport(final String dataPath);

        @Override
        protected Long doInBackground(String... dataPath) {
            long count = 0;

            // Only checks that the job opens and keeps it open while waiting; each doImport opens
            // its own GisData handle.
            GisData data = GisData.open(mJobPath, mContext);
            if(data == null) {
                return (long) -1;
            }

            if(mTransformer == null) {
                data.close();
                return (long) -1;
            }

            int totalTime = 0;
            while (!mTransformer.bGoodTransfo) {
                try {
                    Thread.sleep(500);
                    totalTime += 500;

                    // wait max 50 seconds till initialisation is finished
                    if (totalTime > 50000) {
                        data.close();
                        return (long) -1;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    data.close();
                    return (long) 0;
                }
            }

            for (String filename : dataPath) {
                Long imported = doImport(filename);
                // Only positive results add to the total.
                if(imported > 0) {
                    count += imported;
                }
                else {
                    Log.d("Meow", "Meow");
                }
            }
            data.close();

            return count;
        }

        @Override
        protected void onPreExecute() {
            if(mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected void onPostExecute(Long num) {
            if(mCallbacks != null) {
                mCallbacks.onPostExecute();
            }
        }

        @Override
        protected void onCancelled(Long num) {
            if(mCallbacks != null) {
                mCallbacks.onPostExecute();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... num) {
            if(mCallbacks != null) {
                mCallbacks.onProgressUpdate(num[0], mTotalFeaturesCount);
            }
        }

        protected void updateStatus(final int id, final String name) {
            if(mCallbacks != null) {
                mCallbacks.onStatusUpdate(id, name);
            }
        }
    }

    /**
     * Splits DXF entities into GisData layers by their Layer value, each with a single Text
     * attribute and features copied through copyGeometry.
     */
    private class DxfImporter extends FeatureImporter {
        private Driver mDriver;

        public DxfImporter(final Context ctx) { mDriver = Drivers.getDxfDriver(ctx); }

        protected Long doImport(final String dataPath) {
            long count = -1L;

            GisData data = GisData.open(mJobPath, mContext);
            DataSource source = mDriver.Open(dataPath);
            // Takes the text between the last '/' and the last '.', for example "/sd/plan.dxf"
            // gives "plan".
            String name = dataPath.substring(dataPath.lastIndexOf('/') + 1, dataPath.lastIndexOf('.'));
            if (source == null || data == null) {
                updateStatus(R.string.import_failed, name);
                if (source != null) {
                    source.delete();
                }
                if (data != null) {
                    data.close();
                }
                return count;
            }
            data.update();

            Layer layerNames = null;
            try {
                // The first OGR layer holds all entities, so its count serves as the progress
                // maximum.
                if(source.GetLayerCount() > 0) {
                    mTotalFeaturesCount = source.GetLayer(0).GetFeatureCount();
                }

                // The DISTINCT query result must be released with ReleaseResultSet before the
                // source is freed, as done below.
                layerNames = source.ExecuteSQL("SELECT DISTINCT Layer FROM entities");
                Layer entities = source.GetLayerByIndex(0);
                count = 0;
                for (int l = 0; l < layerNames.GetFeatureCount(); ++l) {
                    Feature layerName = layerNames.GetFeature(l);
                    String layerFilter = layerName.GetFieldAsString(0);
                    // quotes in layer names are doubled to keep the filter literal intact
                    entities.SetAttributeFilter(String.format(Locale.ENGLISH, "LAYER='%s'", layerFilter.replace("'", "''")));

                    // DXF layer "0" takes the file's name, for example plan.dxf gives a layer
                    // named "plan".
                    String dataSourceName = layerFilter.equals("0") ? name : layerFilter;
                    // Each layer is created with geometry type 0 and one Text attribute at index
                    // 0, which receives the entity's TEXT field.
                    GisData.GisLayer layer = data.newLayer(dataSourceName, 0);
                    layer.addAttribute("Text", 1, false);
                    layer.add();

                    entities.ResetReading();
                    for (Feature feature = entities.GetNextFeature(); feature != null; feature = entities.GetNextFeature()) {
                        GisData.GisLayer.GisFeature gisFeature = layer.newFeature();
                        String text = feature.GetFieldAsString(feature.GetFieldIndex("TEXT"));

                        gisFeature.setAttributeValue(0, text);
                        gisFeature.add();

                        // A feature with unsupported geometry keeps only its text and is not
                        // counted. It is closed either way.
                        try {
                            copyGeometry(feature, gisFeature);
                            ++count;
                            publishProgress((int) count);
                        } catch (UnsupportedGeometry e) {
                            Log.d(TAG, e.toString());
                        }
                        gisFeature.close();
                    }
                }
                updateStatus(R.string.import_done, new File(dataPath).getName());
            } catch (RuntimeException e) {
                Log.d(TAG, e.toString());
                updateStatus(R.string.import_failed, new File(dataPath).getName());
                count = -1L;
            }

            // Releases the query result before deleting its source, then closes this file's
            // GisData handle.
            if (layerNames != null) {
                source.ReleaseResultSet(layerNames);
            }
            source.delete();
            data.close();

            return count;
        }
    }
}
