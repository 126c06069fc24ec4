/*
 * Writes sample files into the public Downloads folder with GDAL, all in UTM 31N: a shapefile of
 * three points, a MapInfo polygon, a DXF of three lines tagged by a Layer field, and a two-row
 * CSV. Each test then drives ImportLayersActivity one row at a time through importRow and reads
 * the job back through GisData. The checks are that every import reports "<name> imported", that
 * the first feature lies at latitude 48, longitude 2 within 1e-6 degrees, and, in the first test,
 * that the map draws what was imported. ogr.RegisterAll must run before write looks up a driver by
 * name; writeCsv needs no GDAL.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.renveren.mobilemapperfield.Gis.DataUtils;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class ImportTest {
    /**
     * mkdirs returns false when the folder already exists, and its result is ignored, so repeated
     * calls are harmless.
     */
    static File downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    /** Writes one feature per WKT into a new layer of the file, in UTM 31N, by GDAL. */
    static void write(String driver, String path, String layer, String field, String[] values, String... wkt) {
        SpatialReference sr = new SpatialReference();
        // All written coordinates are projected metres in this system, so the importer has to
        // convert them back to latitude and longitude for assertAt to pass.
        sr.ImportFromEPSG(32631);
        DataSource ds = ogr.GetDriverByName(driver).CreateDataSource(path);
        // The layer's geometry type comes from the first WKT only, so every WKT passed in should
        // be of that type; values needs at least as many entries as wkt, or the loop indexes past
        // its end.
        Layer l = ds.CreateLayer(layer, sr, Geometry.CreateFromWkt(wkt[0]).GetGeometryType());
        l.CreateField(new FieldDefn(field, ogr.OFTString));
        for (int i = 0; i < wkt.length; i++) {
            Feature f = new Feature(l.GetLayerDefn());
            f.SetField(field, values[i]);
            f.SetGeometry(Geometry.CreateFromWkt(wkt[i]));
            l.CreateFeature(f);
            // The feature is released once CreateFeature has stored it; without this each loop
            // pass would hold its native object.
            f.delete();
        }
        // Closing the data source makes GDAL finish writing the file before the import screen
        // reads it.
        ds.delete();
    }

    /** Two CSV points, S1 and S2, at the UTM 31N coordinates of (48, 2) and (48.01, 2). */
    static void writeCsv() throws Exception {
        // ExportTest.utm takes longitude first, so p holds the easting and northing of latitude
        // 48, longitude 2.
        double[] p = ExportTest.utm(2.0, 48.0);
        double[] q = ExportTest.utm(2.0, 48.01);
        // X and Y carry the point, and Z is an extra column; the first test expects Stations to
        // keep only one attribute, Name.
        Files.write(new File(downloads(), "Stations.csv").toPath(), ("Name,X,Y,Z\nS1," + p[0] + "," + p[1] + ",10\nS2," + q[0] + "," + q[1] + ",11\n").getBytes());
    }

    /** Taps the row of the list naming the file or layer, and returns the message at the end. */
    static String importRow(ImportLayersActivity imp, String name) throws Exception {
        ListView list = imp.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The match is exact and case-sensitive, and only the first matching row is clicked.
            if (((IconTextListAdapter.Item) list.getAdapter().getItem(i)).getText().equals(name)) {
                shadowOf(list).performItemClick(i);
                return ExportTest.awaitMessage();
            }
        }
        // Failing here, instead of waiting for a message that never comes, names the missing row.
        throw new AssertionError(name + " not listed");
    }

    static void assertAt(GisData.GisLayer.GisFeature f, double lat, double lon) {
        GisData.GisLayer.GisFeature.GisPoint p = f.getGeometry().getFirstPoint();
        // 1e-6 degrees is roughly a tenth of a metre, so the UTM round trip must be close to
        // exact.
        assertEquals(lat, p.getLatitude(), 1e-6);
        assertEquals(lon, p.getLongitude(), 1e-6);
    }

    /**
     * Imports all four sample files into job farm.mx, checks layer names, feature counts, first
     * positions and attribute values, then checks what the map draws.
     */
    @Test
    public void importFromDownloadsIntoJob() throws Exception {
        ActivityController<MapActivity> c = ExportTest.newJob("farm.mx");
        MapActivity a = c.get();
        ogr.RegisterAll();
        double[] p = ExportTest.utm(2.0, 48.0);
        String pt = "POINT (" + p[0] + " " + p[1] + ")";
        String ln = "LINESTRING (" + p[0] + " " + p[1] + "," + (p[0] + 10) + " " + p[1] + ")";
        // Given a folder, the shapefile driver writes Wells.shp and its companion files into it,
        // and the row is then listed by layer name.
        write("ESRI Shapefile", downloads().getPath(), "Wells", "Name", new String[]{"W0", "W1", "W2"}, pt, pt, pt);
        write("MapInfo File", new File(downloads(), "Plots.tab").getPath(), "Plots", "Owner", new String[]{"Ann"},
                "POLYGON ((" + p[0] + " " + p[1] + "," + (p[0] + 10) + " " + p[1] + "," + p[0] + " " + (p[1] + 10) + "," + p[0] + " " + p[1] + "))");
        // The three lines carry Layer values Walls, Doors, Walls, and the test expects them split
        // into two job layers holding 2 and 1 features.
        write("DXF", new File(downloads(), "Plan.dxf").getPath(), "entities", "Layer", new String[]{"Walls", "Doors", "Walls"}, ln, ln, ln);
        writeCsv();

        // The intent MapActivity's Import builds.
        Intent intent = new Intent(a, ImportLayersActivity.class);
        // The job path, coordinate system and unit extras are the ones the import screen reads;
        // the unit codes are passed through unchanged.
        intent.putExtra("com.renveren.mobilemapperfield.JOB_PATH", DataUtils.getJobPath("farm.mx", a));
        intent.putExtra("com.renveren.mobilemapperfield.cs", ExportTest.UTM31);
        intent.putExtra("com.renveren.mobilemapperfield.linear_units", 0);
        intent.putExtra("com.renveren.mobilemapperfield.area_units", 2);
        ImportLayersActivity imp = Robolectric.buildActivity(ImportLayersActivity.class, intent).setup().get();
        // Shapefile, CSV and MapInfo rows are named after their layer, while the DXF row keeps its
        // file name.
        for (String name : new String[]{"Wells", "Stations", "Plots", "Plan.dxf"}) {
            assertEquals(name + " imported", importRow(imp, name));
        }
        // The shapefile's projection file has to be copied into the job folder next to the
        // imported layer.
        assertTrue(new File(DataUtils.getJobPath("farm.mx", a), "Wells.prj").exists());

        GisData job = GisData.open("farm.mx", a);
        String[] layers = {"Wells", "Stations", "Plots", "Walls", "Doors"};
        // Expected counts: 3 wells, 2 stations, 1 plot, 2 Walls lines and 1 Doors line.
        int[] counts = {3, 2, 1, 2, 1};
        for (int i = 0; i < layers.length; i++) {
            GisData.GisLayer layer = job.getLayerByName(layers[i]);
            assertNotNull(layers[i], layer);
            assertEquals(layers[i], counts[i], layer.getFeatureCount());
            GisData.GisLayer.GisFeature f = layer.getFirstFeature();
            assertAt(f, 48.0, 2.0);
            // Only the first three layers have a known text value in attribute 0 of their first
            // feature (W0, S1, Ann), so the DXF layers skip this check.
            if (i < 3) {
                assertEquals(new String[]{"W0", "S1", "Ann"}[i], f.getAttributeTextValue(0));
            }
            layer.close();
        }
        assertEquals(1, job.getLayerByName("Stations").getAttributeCount());
        job.close();

        // Back on the map, looking at the place, the imported features are drawn.
        imp.finish();
        // Delivers the import screen's result as MapActivity would receive it, and pause and
        // resume make the map reload the job.
        a.onActivityResult(3, Activity.RESULT_OK, null);
        c.pause().resume();
        // Zoom 15 over the import spot puts every sample feature in view.
        AppRun.map(a).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.0, 2.0), 15));
        AppRun.idle();
        // Worked totals: 3 wells plus 2 stations give 5 markers, the 2 Walls lines plus 1 Doors
        // line give 3 polylines, and the single plot gives 1 polygon.
        assertEquals(5, AppRun.map(a).getMarkers().size());
        assertEquals(3, AppRun.map(a).getPolylines().size());
        assertEquals(1, AppRun.map(a).getPolygons().size());
    }

    /**
     * Reaches the import screen from the Layers screen's menu, so the intent and its coordinate
     * system come from the app, not from the test.
     */
    @Test
    public void layersScreenImportConvertsFromJobSystem() throws Exception {
        MapActivity a = ExportTest.newJob("farm.mx").get();
        writeCsv();
        shadowOf(a).clickMenuItem(R.id.action_layers);
        // The Layers screen is built from the intent MapActivity started, the same way a device
        // would launch it.
        LayersActivity layers = Robolectric.buildActivity(LayersActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        shadowOf(layers).clickMenuItem(R.id.action_import);
        Intent intent = shadowOf(layers).getNextStartedActivity();
        ImportLayersActivity imp = Robolectric.buildActivity(ImportLayersActivity.class, intent).setup().get();
        assertEquals("Stations imported", importRow(imp, "Stations"));

        GisData job = GisData.open("farm.mx", a);
        GisData.GisLayer layer = job.getLayerByName("Stations");
        assertEquals(2, layer.getFeatureCount());
        assertAt(layer.getFirstFeature(), 48.0, 2.0);
        // Features come back in CSV row order, with S2 about 0.01 degrees further north.
        assertAt(layer.getNextFeature(), 48.01, 2.0);
        layer.close();
        job.close();
    }

    /**
     * A MapInfo table has a date-time column before a text column, and the text value must still
     * be found at index 1 after import.
     */
    @Test
    public void mapInfoDateTimeFieldKeepsLaterColumns() throws Exception {
        MapActivity a = ExportTest.newJob("farm.mx").get();
        ogr.RegisterAll();
        SpatialReference sr = new SpatialReference();
        sr.ImportFromEPSG(32631);
        DataSource ds = ogr.GetDriverByName("MapInfo File").CreateDataSource(new File(downloads(), "Visits.tab").getPath());
        Layer l = ds.CreateLayer("Visits", sr, ogr.wkbPoint);
        // The date-time field comes first so that any mishandling of it would shift Owner out of
        // place.
        l.CreateField(new FieldDefn("When", ogr.OFTDateTime));
        l.CreateField(new FieldDefn("Owner", ogr.OFTString));
        Feature f = new Feature(l.GetLayerDefn());
        // GDAL's date-time setter takes year, month, day, hour, minute, second and a time-zone
        // flag, here 0.
        f.SetField("When", 2024, 1, 7, 12, 30, 0, 0);
        f.SetField("Owner", "Ann");
        double[] p = ExportTest.utm(2.0, 48.0);
        f.SetGeometry(Geometry.CreateFromWkt("POINT (" + p[0] + " " + p[1] + ")"));
        l.CreateFeature(f);
        // Closing writes Visits.tab before the import screen lists it.
        ds.delete();
        shadowOf(a).clickMenuItem(R.id.action_layers);
        LayersActivity layers = Robolectric.buildActivity(LayersActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        shadowOf(layers).clickMenuItem(R.id.action_import);
        ImportLayersActivity imp = Robolectric.buildActivity(ImportLayersActivity.class, shadowOf(layers).getNextStartedActivity()).setup().get();
        assertEquals("Visits imported", importRow(imp, "Visits"));

        GisData job = GisData.open("farm.mx", a);
        GisData.GisLayer layer = job.getLayerByName("Visits");
        // Index 1 is Owner; "Ann" there shows the date-time column did not displace it.
        assertEquals("Ann", layer.getFirstFeature().getAttributeTextValue(1));
        layer.close();
        job.close();
    }
}
