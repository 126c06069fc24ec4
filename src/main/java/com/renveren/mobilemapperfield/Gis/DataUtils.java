package com.renveren.mobilemapperfield.Gis;

import android.content.Context;
import android.os.Environment;

import com.renveren.mobilemapperfield.GisData;
import com.renveren.mobilemapperfield.Pandora.Trial;

import java.io.File;

/**
 * This class contains utility static functions related to job folders, trial mode and data structure.
 */
public class DataUtils {

    /**
     * Check if a file is part of a trial job.
     * @param context Application context.
     * @param fileName File name.
     * @return True if it belongs to a trial job.
     */
    public static boolean isTrialJob(Context context, String fileName) {
        String trialFolder = getTrialJobFolder(context);
        return fileName.contains(trialFolder);
    }

    /**
     * Get the path of the trial private (not deletable by user) folder in which to create a job data when in trial mode.
     * @param context Application context.
     * @return Folder path.
     */
    public static String getTrialJobFolder(Context context) {
        String folderPath = context.getFilesDir().getAbsolutePath() + File.separator + "trial_data";
        File file = new File(folderPath);
        if (!file.exists()){
            file.mkdir();
        }
        return folderPath;
    }

    /**
     * Get the path of the private (not deletable by user) folder in which to create a job data.
     * @param context Application context.
     * @return Folder path.
     */
    public static String getPrivateJobFolder(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Get the path of the public folder in which to create a job data.
     * @param context Application context.
     * @return Folder path.
     */
    public static String getPublicFolder(Context context) {
        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "MM Field";
        File file = new File(folderPath);
        if (!file.exists()){
            file.mkdir();
        }
        return folderPath;
    }

    /**
     * Get the path of the folder in which to create a job data: the trial folder while an unexpired trial is on,
     * the public folder otherwise.
     * @param context Application context.
     * @return Folder path.
     */
    public static String getJobFolder(Context context) {
        Trial licenseManager = new Trial(context);
        if (licenseManager.isTrialModeOn() && !licenseManager.isTrialModeExpired()) {
            return getTrialJobFolder(context);
        }
        return getPublicFolder(context);
    }

    /**
     * Get the path of a private data file.
     * @param fileName File name.
     * @param context Application context.
     * @return File path.
     */
    public static String getPrivateJobPath(String fileName, Context context) {
        String path = DataUtils.getPrivateJobFolder(context);
        if (!path.isEmpty()) {
            fileName = path + File.separator + fileName;
        }
        return fileName;
    }

    /**
     * Get the path of a job data file (same if already fully qualified).
     * @param fileName File name.
     * @param context Application context.
     * @return File path.
     */
    public static String getJobPath(String fileName, Context context) {
        if (fileName.charAt(0) == '/') {
            return fileName;
        }
        String path = DataUtils.getJobFolder(context);
        if (!path.isEmpty()) {
            fileName = path + File.separator + fileName;
        }
        return fileName;
    }

    /**
     * Get the full path of the given file name (same if already fully qualified).
     * @param fileName FIle name expressed in the formats "/folder/filename.ext" or "filename.ext".
     * @param context Application context.
     * @return File path.
     */
    public static String getFullPath(String fileName, Context context) {
        if (fileName.charAt(0) == '/') {
            return fileName;
        }
        return getJobPath(fileName, context);
    }

    /**
     * Create a new layer in the target dataset having the same structure as the layer given as input.
     * @param inLayer Input layer used as template.
     * @param outDataSet Output data set.
     */
    public static void createLayer(GisData.GisLayer inLayer, GisData outDataSet) {

        // Create new layer.
        GisData.GisLayer outLayer = outDataSet.newLayer(inLayer.getName(), inLayer.getGeometryType());

        // Add input layer attributes.
        for (int j = 0; j < inLayer.getAttributeCount(); ++j) {
            outLayer.addAttribute(inLayer.getAttributeName(j), inLayer.getAttributeType(j), inLayer.isAttributeMandatory(j));
            if (inLayer.getAttributeType(j) == 6) {
                // Set menu field.
                String[] items = inLayer.getAttributeMenuItems(inLayer.getAttributeName(j));
                outLayer.setAttributeMenuItems(inLayer.getAttributeName(j), items);
            } else if (inLayer.getAttributeType(j) == 8) {
                // Set submenu field (its menu is the previous attribute).
                for (String item : inLayer.getAttributeMenuItems(inLayer.getAttributeName(j - 1))) {
                    String[] subItems = inLayer.getAttributeSubmenuItems(inLayer.getAttributeName(j), item);
                    outLayer.setAttributeSubmenuItems(inLayer.getAttributeName(j), item, subItems);
                }
            }
        }

        // Add new layer to project.
        outLayer.add();
    }

    /**
     * Create an empty copy of a GIS dataset (i.e. having the same structure as the input one but without data).
     * @param inDataSet Input template dataset.
     * @param outDataSet Output dataset.
     */
    public static void copyStructure(GisData inDataSet, GisData outDataSet) {

        // Loop on input layers. The output's layers are loaded before each one is added, so the
        // copies take the template's order.
        for (int i = 0; i < inDataSet.getLayerCount(); ++i) {
            outDataSet.update();
            DataUtils.createLayer(inDataSet.getLayer(i), outDataSet);
        }
    }


}
