/*
 * Accepts files whose lower-cased name ends with one of the given suffixes. Names shorter than
 * four characters are rejected.
 */
package com.renveren.mobilemapperfield;

import java.io.File;
import java.io.FileFilter;

public class ExtFileFilter implements FileFilter {
    private String[] mExt;

    public ExtFileFilter(String[] ext) {

        mExt = ext;
    }

    public boolean accept(File f) {
        boolean res = false;
        String fName = f.getName().toLowerCase();
        if (fName.length() < 4)
            return res;

        for (String ext: mExt) {

            // The suffix is compared as given, so it must be lower case to match. Example:
            // "map.gpx" with ".gpx" gives 3 == 7 - 4.
            if (fName.lastIndexOf(ext) == fName.length()-ext.length()) {
                res = true;
                break;
            }
        }

        return res;
    }
}
