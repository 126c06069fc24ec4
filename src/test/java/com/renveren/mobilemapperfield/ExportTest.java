/*
 * Tests the job export end to end under Robolectric with GDAL. A job is made through the New job
 * dialog, with UTM 31N and hectares saved in the settings, and is filled directly through GisData.
 * It is then exported with ExportLayerOGR, whose background work is awaited by pumping the main
 * looper until the closing message appears. The files written to Downloads/<job>/ are read back
 * with OGR, and their fields and coordinates are compared with GDAL's own WGS 84 to UTM 31N
 * transform of the logged points. Further tests cover an imported line, a DXF export with a
 * feature without geometry, the Drive upload after sign-in and the menu of an unregistered copy.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.renveren.mobilemapperfield.Gis.DataUtils;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.gdal.osr.osr;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class ExportTest {
    /** The chosen system: UTM zone 31N on WGS 84, as a Predefined.csl line gives it. */
    static final String UTM31 = "COMPD_CS[\"World/WGS 84/UTM 31N\",PROJCS[\"UTM 31N\",GEOGCS[\"WGS 84\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563],TOWGS84[0,0,0,0,0,0,0]],PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",3],PARAMETER[\"scale_factor\",0.9996],PARAMETER[\"false_easting\",500000],PARAMETER[\"false_northing\",0],UNIT[\"Meters\",1]],VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1],AXIS[\"Height\",Up]]]";

    /**
     * Chooses UTM 31N and hectares (as the settings store them), starts the app in trial and makes
     * the job through New job.
     */
    static ActivityController<MapActivity> newJob(String name) throws Exception {
        // Both settings are committed before launch so they are in place when the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MapActivity", 0).edit().putString("CurrentCSWKT", UTM31).commit();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sq_units", "2").commit();
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        shadowOf(a).clickMenuItem(R.id.action_new);
        AppRun.idle();
        ((EditText) AppRun.latestAlertDialog().findViewById(R.id.job_name)).setText(name);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The title is the name up to its first dot, so "site.mx" gives "site"; a name without a
        // dot makes indexOf return -1 and substring throw.
        assertEquals(name.substring(0, name.indexOf('.')), a.getTitle().toString());
        return c;
    }

    /** Runs the looper until done (background tasks run on their own threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 seconds; each idle runs work posted to the main
        // looper, such as a task's result.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            AppRun.idle();
            Thread.sleep(50);
        }
        // The condition is checked once more so one met during the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the message shown when a task ends, closes it and returns its text. */
    static String awaitMessage() throws InterruptedException {
        // ProgressDialog is an AlertDialog too, so it is excluded; otherwise the progress shown
        // while the task runs would count as its end.
        await(() -> AppRun.latestAlertDialog() != null && !(AppRun.latestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = AppRun.latestAlertDialog();
        d.dismiss();
        // The message is taken from the shadow after the dialog is dismissed.
        return shadowOf(d).getMessage().toString();
    }

    /** WGS 84 longitude/latitude to UTM 31N easting/northing, by GDAL. */
    static double[] utm(double lon, double lat) {
        SpatialReference wgs = new SpatialReference();
        wgs.ImportFromEPSG(4326);
        // Traditional GIS order makes TransformPoint take longitude first and return easting,
        // northing and height.
        wgs.SetAxisMappingStrategy(osr.OAMS_TRADITIONAL_GIS_ORDER);
        SpatialReference utm = new SpatialReference();
        utm.ImportFromEPSG(32631);
        return new CoordinateTransformation(wgs, utm).TransformPoint(lon, lat);
    }

    /** Each feature of the file's first layer: field values by name, plus geometry name, X, Y, Z. */
    static List<Map<String, String>> read(java.io.File file) {
        DataSource ds = ogr.Open(file.getPath());
        Layer l = ds.GetLayer(0);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Feature f = l.GetNextFeature(); f != null; f = l.GetNextFeature()) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < f.GetFieldCount(); i++) {
                // Every field is kept as text; numeric checks go through num.
                row.put(f.GetFieldDefnRef(i).GetName(), f.GetFieldAsString(i));
            }
            Geometry g = f.GetGeometryRef();
            // Rows without a geometry, as read from CSV, keep only their fields, so X, Y and Z
            // there must come from fields of those names.
            if (g != null) {
                row.put("geometry", ogr.GeometryTypeToName(g.GetGeometryType()));
                row.put("X", "" + g.GetX());
                row.put("Y", "" + g.GetY());
                row.put("Z", "" + g.GetZ());
            }
            rows.add(row);
            // delete frees each native feature; ds.delete below closes the data source.
            f.delete();
        }
        ds.delete();
        return rows;
    }

    static double num(Map<String, String> row, String key) {
        // A missing key gives null, and Double.parseDouble(null) throws NullPointerException, so
        // an absent field fails the test.
        return Double.parseDouble(row.get(key));
    }

    /**
     * Fills the job as logging would: point layer Trees (Name mandatory, Count, Area, menu Kind)
     * with 3 points, line layer Road (Length) with one line, and one raw-data link; the map
     * screen reads the job again, as on coming back from the Layers screen.
     */
    static void fill(ActivityController<MapActivity> c, String name) {
        MapActivity a = c.get();
        GisData job = GisData.open(name, a);
        GisData.GisLayer trees = job.newLayer("Trees", 1);
        trees.addAttribute("Name", 1, true);
        trees.addAttribute("Count", 2, false);
        trees.addAttribute("Area", 3, false);
        trees.addAttribute("Kind", 6, false);
        trees.setAttributeMenuItems("Kind", new String[]{"Oak", "Pine"});
        assertTrue(trees.add());
        // The layer is looked up again after add(), and the features are made from that lookup.
        trees = job.getLayerByName("Trees");
        for (int i = 0; i < 3; i++) {
            GisData.GisLayer.GisFeature f = trees.newFeature();
            // Attribute indices follow the addAttribute order: 0 Name, 1 Count, 2 Area, 3 Kind.
            f.setAttributeValue(0, "T" + i);
            f.setAttributeValue(1, 10 + i);
            // With hectares set, 25000 is expected back as 2.5 in every export.
            f.setAttributeValue(2, 25000.0);
            f.setAttributeValue(3, "Oak");
            assertTrue(f.add());
            GisData.GisLayer.GisFeature.GisGeometry g = f.newGeometry(1);
            // Arguments are latitude, longitude, height, as the later utm(2.0, 48.0 + i * 0.01)
            // checks show: the trees lie 0.01 degree apart northward.
            g.addPoint(48.0 + i * 0.01, 2.0, 100);
            g.close();
        }
        GisData.GisLayer road = job.newLayer("Road", 2);
        road.addAttribute("Length", 3, false);
        assertTrue(road.add());
        GisData.GisLayer.GisFeature f = job.getLayerByName("Road").newFeature();
        // Expected back from Road.shp as 1.5.
        f.setAttributeValue(0, 1500.0);
        assertTrue(f.add());
        GisData.GisLayer.GisFeature.GisGeometry g = f.newGeometry(2);
        g.addPoint(48.0, 2.0, 100);
        g.addPoint(48.01, 2.0, 100);
        g.close();
        // GPS week 2296 begins at 2024-01-07 00:00:00 GPS time, 18 s before UTC midnight.
        job.createRawLink().add(1704585610000L, 2.0, 48.0, 100, 0, 0, 0, 0);
        job.close();
        shadowOf(a).clickMenuItem(R.id.action_layers);
        c.pause().resume();
        AppRun.idle();
    }

    /** The export MapActivity.doExport starts: every layer, the chosen system, the set units. */
    static void export(MapActivity a, int type) {
        // execute(0, 1) passes the indices of Trees and Road, in creation order; output goes to
        // Downloads/site, named from "site.mx".
        new ExportLayerOGR("site.mx", UTM31, a, type, 0, 2, new LayerPreference(a, true), null).execute(0, 1);
    }

    @Test
    public void exportJobInEachFormat() throws Exception {
        ActivityController<MapActivity> c = newJob("site.mx");
        MapActivity a = c.get();
        fill(c, "site.mx");
        ogr.RegisterAll();
        java.io.File dir = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "site");
        // Indexed by export type 0 to 5; types 0 and 1 both write Trees.shp, type 1 with height.
        String[] files = {"Trees.shp", "Trees.shp", "Trees.mif", "Trees.csv", "site.dxf", "Trees.tab"};
        // OGR geometry names expected per type; CSV and DXF are null here because they are checked
        // another way.
        String[] geometry = {"Point", "3D Point", "Point", null, null, "Point"};
        for (int type = 0; type < files.length; type++) {
            export(a, type);
            assertEquals("type " + type, a.getString(R.string.export_done), awaitMessage());
            List<Map<String, String>> rows = read(new java.io.File(dir, files[type]));
            // DXF puts every layer in one file: 3 trees and 1 road make 4 rows, with the layer
            // name in the Layer field, in export order.
            if (type == 4) {
                assertEquals(4, rows.size());
                assertEquals("Trees", rows.get(0).get("Layer"));
                assertEquals("Road", rows.get(3).get("Layer"));
                continue;
            }
            assertEquals(3, rows.size());
            for (int i = 0; i < 3; i++) {
                Map<String, String> row = rows.get(i);
                // The same longitude and latitude that fill logged for tree i.
                double[] p = utm(2.0, 48.0 + i * 0.01);
                assertEquals("T" + i, row.get("Name"));
                assertEquals(10 + i, num(row, "Count"), 0);
                assertEquals(2.5, num(row, "Area"), 1e-9);
                assertEquals("Oak", row.get("Kind"));
                // Easting and northing must match GDAL within 1 cm.
                assertEquals(p[0], num(row, "X"), 0.01);
                assertEquals(p[1], num(row, "Y"), 0.01);
                assertEquals(geometry[type], row.get("geometry"));
                // Only the 3D shapefile and CSV are expected to keep the height of 100.
                if (type == 1 || type == 3) {
                    assertEquals(100, num(row, "Z"), 1e-6);
                }
            }
            if (type == 0) {
                assertEquals(1.5, num(read(new java.io.File(dir, "Road.shp")).get(0), "Length"), 1e-9);
            }
        }
        // These side files are checked after all six exports into the same folder, so they may
        // come from any of them.
        assertTrue(new java.io.File(dir, "Trees.prj").exists());
        assertTrue(new java.io.File(dir, "Trees.drw").exists());
        assertTrue(new java.io.File(dir, "Road.drw").exists());
        assertTrue(new java.io.File(dir, "TreesKind.mnu").exists());
        assertEquals("0", new String(Files.readAllBytes(new java.io.File(dir, "Trees.mnd").toPath())));
        List<String> map = Files.readAllLines(new java.io.File(dir, "site.map").toPath(), StandardCharsets.UTF_8);
        assertTrue(map.get(0), map.get(0).contains("UTM 31N"));
        // After the system line, the map file lists each layer's tab file in layer order.
        assertEquals(Arrays.asList("Trees.tab", "Road.tab"), map.subList(1, 3));
        double[] p = utm(2.0, 48.0);
        // Locale.US keeps a point as the decimal separator, so the six-decimal easting and
        // northing match the file's text.
        assertEquals(String.format(java.util.Locale.US, "2296,28,%.6f,%.6f,100.000,0,0.000,0.000,0.0", p[0], p[1]),
                Files.readAllLines(new java.io.File(dir, "site.crw").toPath()).get(0));
    }

    @Test
    public void lineImportedFromShapefileExportsAsLineInEachFormat() throws Exception {
        MapActivity a = newJob("site.mx").get();
        ogr.RegisterAll();
        double[] p = utm(2.0, 48.0);
        // A Track shapefile with one line is written in UTM 31N coordinates, running 10 m east
        // from the point at longitude 2, latitude 48.
        ImportTest.write("ESRI Shapefile", ImportTest.downloads().getPath(), "Track", "Name", new String[]{"T1"},
                "LINESTRING (" + p[0] + " " + p[1] + "," + (p[0] + 10) + " " + p[1] + ")");
        Intent intent = new Intent(a, ImportLayersActivity.class);
        intent.putExtra("com.renveren.mobilemapperfield.JOB_PATH", DataUtils.getJobPath("site.mx", a));
        intent.putExtra("com.renveren.mobilemapperfield.cs", UTM31);
        // The extras give the job path and the coordinate system; setup() runs the activity up to
        // resumed.
        ImportLayersActivity imp = Robolectric.buildActivity(ImportLayersActivity.class, intent).setup().get();
        assertEquals("Track imported", ImportTest.importRow(imp, "Track"));

        java.io.File dir = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "site");
        // The CSV slot is null and skipped.
        String[] files = {"Track.shp", "Track.shp", "Track.mif", null, "site.dxf", "Track.tab"};
        for (int type = 0; type < files.length; type++) {
            if (files[type] == null)
                continue;
            // execute(0) exports only the single imported layer.
            new ExportLayerOGR("site.mx", UTM31, a, type, 0, 2, new LayerPreference(a, true), null).execute(0);
            assertEquals("type " + type, a.getString(R.string.export_done), awaitMessage());
            List<Map<String, String>> rows = read(new java.io.File(dir, files[type]));
            assertEquals("type " + type, 1, rows.size());
            // endsWith accepts both "Line String" and "3D Line String"; String.valueOf turns a
            // missing geometry into "null" so the assertion fails with its message instead of
            // throwing.
            assertTrue("type " + type + ": " + rows.get(0).get("geometry"), String.valueOf(rows.get(0).get("geometry")).endsWith("Line String"));
            assertEquals(p[0], num(rows.get(0), "X"), 0.01);
        }
    }

    @Test
    public void dxfExportKeepsGoingPastFeatureWithoutGeometry() throws Exception {
        ActivityController<MapActivity> c = newJob("site.mx");
        MapActivity a = c.get();
        fill(c, "site.mx");
        GisData job = GisData.open("site.mx", a);
        // A tree with only a name and no geometry, appended after the three logged ones.
        GisData.GisLayer.GisFeature f = job.getLayerByName("Trees").newFeature();
        f.setAttributeValue(0, "T3");
        assertTrue(f.add());
        job.close();
        ogr.RegisterAll();
        export(a, 4);
        assertEquals(a.getString(R.string.export_done), awaitMessage());
        List<Map<String, String>> rows = read(new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "site/site.dxf"));
        // Road still being the last entity shows the export carried on past the tree without
        // geometry.
        assertEquals("Road", rows.get(rows.size() - 1).get("Layer"));
    }

    @Test
    public void exportAfterSignInUploadsEveryFileToDrive() throws Exception {
        java.io.File drive = Files.createTempDirectory("drive").toFile();
        // The property is set before the app starts; the last assertion reads the uploaded
        // Trees.shp from this folder under MM Field/site.
        System.setProperty("drive.standin.dir", drive.getPath());
        ActivityController<MapActivity> c = newJob("site.mx");
        MapActivity a = c.get();
        fill(c, "site.mx");
        // The sign-in screen's answer to the request that Yes (upload to Drive) starts.
        a.onActivityResult(11, Activity.RESULT_OK, new Intent());
        assertEquals(a.getString(R.string.export_done), awaitMessage());

        // Queries walk the folder tree: the single root "MM Field", its child "site", then the
        // files inside it.
        Drive.Files files = new Drive.Builder(null, null, null).build().files();
        List<File> root = files.list().setQ("name = 'MM Field'").execute().getFiles();
        assertEquals(1, root.size());
        List<File> job = files.list().setQ("'" + root.get(0).getId() + "' in parents").execute().getFiles();
        assertEquals("site", job.get(0).getName());
        List<String> uploaded = new ArrayList<>();
        for (File f : files.list().setQ("'" + job.get(0).getId() + "' in parents").execute().getFiles()) {
            uploaded.add(f.getName());
        }
        java.io.File dir = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "site");
        List<String> exported = Arrays.asList(dir.list());
        uploaded.sort(null);
        // Both lists are sorted so the comparison ignores order: every exported file must be
        // uploaded and nothing else.
        exported.sort(null);
        assertEquals(exported, uploaded);
        assertTrue(uploaded.containsAll(Arrays.asList("Trees.shp", "Trees.dbf", "Trees.prj", "Road.shp", "site.map", "site.crw")));
        // The uploaded shapefile must match the exported one byte for byte.
        assertArrayEquals(Files.readAllBytes(new java.io.File(dir, "Trees.shp").toPath()),
                Files.readAllBytes(new java.io.File(drive, "MM Field/site/Trees.shp").toPath()));
    }

    @Test
    public void importAndExportStayHiddenWhileUnregistered() throws Exception {
        ActivityController<MapActivity> c = newJob("site.mx");
        MapActivity a = c.get();
        fill(c, "site.mx");
        Menu menu = new RoboMenu(a);
        // Both create and prepare are called, as before a menu is shown, so visibility set in
        // either one is checked.
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_import).isVisible());
        assertFalse(menu.findItem(R.id.action_export).isVisible());
        assertTrue(menu.findItem(R.id.action_register_app).isVisible());
        assertTrue(menu.findItem(R.id.action_layers).isVisible());
    }
}
