package com.renveren.mobilemapperfield.Tiles;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.gdal.osr.SpatialReference;

public class PrjFile {

    /**
     * Reads the first line of the .prj file next to the given file and converts it from ESRI to WKT
     * @param filename
     * @return WKT string, or an empty string if the .prj file cannot be read
     */
    public static String read(String filename) {
        // Only the last extension is replaced, for example "maps/a.tif" becomes "maps/a.prj". A
        // name with no dot, or only a leading dot, returns "".
        int dot = filename.lastIndexOf('.');
        if (dot > 0) {
            filename = filename.substring(0, dot) + ".prj";
        } else {
            return "";
        }

        try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(filename)))) {
            SpatialReference spatialReference = new SpatialReference();
            Vector<String> rawPrjContent = new Vector<>();
            // Only the first line of the file is handed to ImportFromESRI.
            rawPrjContent.add(br.readLine());
            spatialReference.ImportFromESRI(rawPrjContent);
            return spatialReference.ExportToWkt();
        } catch (IOException e) {}

        return "";
    }
}
