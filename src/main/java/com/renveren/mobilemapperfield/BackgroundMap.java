/*
 * Keeps the background map's layer sources: a list of raster layer paths saved in the private
 * "raster" SharedPreferences as a JSON array string, plus a vector data set opened with GisOgr
 * from the private background/vector folder. The raster list is loaded into memory once in the
 * constructor, and each add or remove rewrites the whole saved list. The vector data is opened
 * only when that folder exists and holds at least one entry; otherwise it stays null. KML files
 * are read straight from the same folder. The Context is held weakly, and most methods fetch it
 * with get() on each call.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.renveren.mobilemapperfield.Gis.DataUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BackgroundMap {

    private static final String BACKGROUND_JOB = "background.mmd";
    private static final String BACKGROUND_VECTOR_FOLDER = "background/vector";
    /**
     * Weak so that this object does not keep an Activity alive.
     */
    private WeakReference<Context> mContext;
    /**
     * Stays null when the vector folder is missing or empty, so callers must check it before use.
     */
    private GisData mData;
    private static final String RASTER_PREF_KEY = "com.renveren.mobilemmapperfield.RASTER_LAYERS";
    private static final String UNCALIBRATED_RASTER_PREF_KEY = "com.renveren.mobilemmapperfield.UNCALIBRATED_RASTER_LAYERS";
    private static final String RASTER_PREF_NAME = "raster";
    /**
     * In-memory copy of the saved raster list; it is kept free of duplicates by addRasterLayer.
     */
    private List<String> mRasterList = new ArrayList<String>();

    public BackgroundMap(WeakReference<Context> context) {
        this.mContext = context;
        this.readList(RASTER_PREF_NAME, RASTER_PREF_KEY, mRasterList);
        String shpDir = getShpFilesLocation();
        File dir = new File(shpDir);
        // The exists and isDirectory checks come first so that list() is called on a real
        // directory.
        if (dir.exists() && dir.isDirectory() && dir.list().length != 0) {
            mData = GisOgr.open(shpDir, context.get());
        }
    }

    /**
     * Appends each string of the saved JSON array to list; a missing key yields "" and adds
     * nothing, and a JSONException is ignored, leaving any entries added before it.
     */
    private void readList(String name, String key, List<String> list)
    {
        if (mContext != null) {
            Context context = mContext.get();
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            String str = prefs.getString(key, "");
            if (!str.isEmpty()) {
                try {
                    JSONArray json = new JSONArray(str);
                    if (json.length() > 0) {
                        for (int i = 0; i < json.length(); i++) {
                            list.add(json.getString(i));
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    private void saveList(String name, String key, List<String> list)
    {
        // Serialises the full list each time, so the saved value always matches the in-memory
        // list; apply() writes in the background.
        JSONArray json = new JSONArray(list);
        SharedPreferences prefs = mContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, json.toString());
        editor.apply();
    }

    public void close() {
        if (mData != null && mData.isOpen()) {
            mData.close();
        }
    }

    public String getBackgroundMapFolder() {
        // Creates the folder on demand and throws a RuntimeException if mkdirs fails.
        String dirName = mContext.get().getFilesDir().getAbsolutePath() + File.separator + "background_map";

        File dir = new File(dirName);
        if (!dir.exists()) {
            if (!dir.mkdirs())
                throw new RuntimeException("Dir creation failed");
        }
        return dirName;
    }

    public void addRasterLayer(String layerName)
    {
        if (mContext.get() == null)
            return;

        // An already-present path is ignored, so nothing is saved again.
        if (!mRasterList.contains(layerName)) {
            mRasterList.add(layerName);
            saveList(RASTER_PREF_NAME, RASTER_PREF_KEY, mRasterList);
        }
    }

    public void removeRasterLayer(String name)
    {
        if (mContext.get() == null)
            return;
        // Updates the saved list first, then deletes the file at that path; the delete result is
        // not checked.
        mRasterList.remove(name);
        saveList(RASTER_PREF_NAME, RASTER_PREF_KEY, mRasterList);

        File layer = new File(name);
        layer.delete();
    }

    public String[] getRasterLayers() {
        if (mContext.get() == null)
            return null;

        // Returns null, not an empty array, when the list is empty or the Context is gone.
        if (!mRasterList.isEmpty()) {
            String[] array = new String[mRasterList.size()];
            return mRasterList.toArray(array);
        }
        return null;
    }

    public String getSourcePath(String name) {
        // Maps a layer path to a file of the same name in the public Downloads folder.
        File myFilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) ;
        int ind = name.lastIndexOf('/');
        // For "/data/x/map.tif" ind is 7, so fileName is "map.tif" and the result is
        // Downloads/map.tif if that file exists; a path with no '/' returns "".
        if (ind == -1 || ind >= name.length())
            return "";
        String fileName = name.substring(ind+1);
        String sourcePath = myFilesDir.getAbsolutePath() + File.separator + fileName;
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists())
            return sourcePath;
        return "";
    }

    boolean containsRasterLayer(String name) {
        // Matches on file name alone, so the same name in another folder counts as present.
        if (!mRasterList.isEmpty()) {
            File layerFile = new File(name);
            String layerName = layerFile.getName();
            for (String str : mRasterList) {
                File currFile = new File(str);
                String currName = currFile.getName();

                if (layerName.equals(new File(str).getName()))
                    return true;
            }
        }
        return false;
    }

    public File[] getKmls() {
        File dir = new File(getShpFilesLocation());
        final String[] ext = {"kml"};
        // Keeps only files passed by ExtFileFilter for the "kml" extension; listFiles returns null
        // if the folder does not exist.
        return dir.listFiles(new ExtFileFilter(ext));
    }

    public void deleteKml(String kmlName) {
        // Callers pass the name without its extension; ".kml" is appended here.
        File file = new File(getShpFilesLocation() + File.separator + kmlName + ".kml");
        file.delete();
    }

    public GisData getJob() {
        return mData;
    }

    public String getJobPath(Context context) {
        // The job path comes from DataUtils using the fixed job name.
        return DataUtils.getPrivateJobPath(getJobName(), context);
    }

    public GisData getData() {
        return mData;
    }

    public String getShpFilesLocation() {
        return mContext.get().getFilesDir().getAbsolutePath() + File.separator + BACKGROUND_VECTOR_FOLDER;
    }

    public String getJobName() {
        return BACKGROUND_JOB;
    }
}
