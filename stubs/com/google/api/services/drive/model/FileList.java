// Stand-in for com.google.api.services.drive.model.FileList (the Drive v3 client is replaced by a local stand-in).
package com.google.api.services.drive.model;

import java.util.List;

/**
 * A page of files.list results.
 */
public final class FileList {
    private List<File> files;

    public List<File> getFiles() {
        return files;
    }

    public FileList setFiles(List<File> files) {
        this.files = files;
        return this;
    }
}
