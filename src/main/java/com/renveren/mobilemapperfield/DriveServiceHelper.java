package com.renveren.mobilemapperfield;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for uploading job files to Drive via the REST API.
 */
class DriveServiceHelper {
    /**
     * A single thread runs uploads one at a time in call order, off the caller's thread, because
     * every Drive call below blocks.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private Drive mDrive;

    DriveServiceHelper(Drive drive) {
        mDrive = drive;
    }

    /**
     * Escapes a value for use inside a quoted Drive query string.
     */
    private static String escapeQuery(String value) {
        // Null passes through, and String.format then writes "null" into the query.
        if (value == null)
            return null;
        // Backslashes are escaped first so the ones added for quotes are not doubled, e.g. O'Brien
        // becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Upload files into a subfolder of a Drive folder.
     *
     * The folder is created in the Drive root if it does not exist; an existing subfolder
     * with the same name is deleted and created anew.
     *
     * @param jobName       name of the folder where will be stored the files
     * @param jobTempFolder name of the subfolder receiving the files
     * @param name          names of the files in Drive
     * @param data          local paths of the files to upload
     * @return a {@link Task} that completes when all files are uploaded.
     */
    Task<Void> uploadFiles(String jobName, String jobTempFolder, String[] name, String[] data) {

        // Any exception thrown by a Drive call fails the returned Task, and later steps are not
        // run.
        return Tasks.call(mExecutor, () -> {

            //////////////////////////////////////////////////////
            // create or open existing folder
            //////////////////////////////////////////////////////
            List<File> files = mDrive.files().list()
                    .setQ(String.format(
                            "name='%s' and mimeType='application/vnd.google-apps.folder' and trashed = false",
                            escapeQuery(jobName)))
                    .setSpaces("drive")
                    .execute()
                    .getFiles();

            String jobFolderId = null;
            // If several folders have this name, the first one returned is used.
            if ((files != null) && !files.isEmpty()) {
                jobFolderId = files.get(0).getId();
            }

            if (jobFolderId == null) {
                File gFolder = new File().setParents(Collections.singletonList("root"))
                        .setMimeType("application/vnd.google-apps.folder")
                        .setName(jobName);

                File newFolder = mDrive.files().create(gFolder).execute();
                jobFolderId = newFolder.getId();
            }
            ///////////////////////////////////////////////////////////////////
            // delete existing subfolder and create it anew
            ///////////////////////////////////////////////////////////////////
            files = mDrive.files().list()
                    .setQ(String.format(
                            "name='%s' and mimeType='application/vnd.google-apps.folder' and '%s' in parents",
                            escapeQuery(jobTempFolder), jobFolderId))
                    .setSpaces("drive")
                    .execute()
                    .getFiles();

            // Every matching subfolder in the job folder is removed with its content, so files
            // from an earlier upload never mix with new ones.
            for (File file : files) {
                mDrive.files().delete(file.getId()).execute();
            }


            File gFolder = new File().setParents(Collections.singletonList(jobFolderId))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName(jobTempFolder);

            File newFolder = mDrive.files().create(gFolder).execute();

            // name and data are paired by index, so data must be at least as long as name.
            for (int ix = 0; ix < name.length; ix++) {
                //////////////////////////////////////////////////////////
                // create file
                //////////////////////////////////////////////////////////
                File fileMetadata = new File()
                        .setParents(Collections.singletonList(newFolder.getId()))
                        .setName(name[ix]);

                java.io.File gpxFile = new java.io.File(data[ix]);
                // A null MIME type leaves the content type to Drive.
                FileContent mediaContent = new FileContent(null, gpxFile);
                mDrive.files().create(fileMetadata, mediaContent).execute();

            }

            return null;
        });
    }
}
