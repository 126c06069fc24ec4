package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.renveren.mobilemapperfield.Raster.Calibrator;
import com.renveren.mobilemapperfield.Tiles.GDALProvider;
import com.renveren.mobilemapperfield.Tiles.PrjFile;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconst;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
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
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class BackgroundDataTest {
    /**
     * PROJ.4 spherical Mercator definition, used to turn UTM points into the map's tile space; the
     * tile arithmetic below works in this projection's metres.
     */
    private static final String MERCATOR = "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs";

    // ------------------------------------------------------------------ jobs 1 and 2

    @Test
    public void geoTiffInUtmIsImportedListedDrawnAsTilesAndDeleted() throws Exception {
        // The georeferenced raster is 4x3 pixels of 100 m with its origin at 500000 E, 5000000 N
        // in UTM 33N, so it covers 400 m by 300 m.
        makeTiff(new File(downloads(), "utm.tif"), true);
        ActivityController<MapActivity> main = AppRun.launchWithTrial();
        ActivityController<BackgroundDataActivity> bg = openBackgroundData(main);
        // follow opens the import list from the action bar, and importRow returns only once the
        // import fragment has stopped running.
        importRow(follow(bg, R.id.action_new, ImportLayersActivity.class), "utm.tif");
        // Resuming the background list reloads it, so the imported layer shows as its only row.
        bg.resume();
        assertEquals("[utm.tif]", names(bg.get()).toString());
        back(bg, main);
        // Back on the map there must be exactly one tile overlay, served by the GDAL provider.
        TileProvider provider = overlay(AppRun.map(main.get()), GDALProvider.class);
        // Each pixel of the raster is found at its place on the map, in the tile over it.
        SpatialReference utm = new SpatialReference();
        utm.ImportFromEPSG(32633);
        SpatialReference mercator = new SpatialReference();
        mercator.ImportFromProj4(MERCATOR);
        CoordinateTransformation toMercator = osr.CreateCoordinateTransformation(utm, mercator);
        // At zoom 15 there are 32768 tiles per side, each 2 * world / 32768, about 1223 Mercator
        // metres wide, so the 400 m raster falls in one tile or a few neighbours.
        final int zoom = 15;
        // world is half the Mercator extent in metres: x from -world to +world maps to tile
        // columns 0..2^zoom, and y is flipped because tile rows grow southward.
        final double world = 20037508.342789244;
        // Decoded tiles keyed by column/row, so each tile is fetched and decoded once however many
        // pixel centres fall in it.
        Map<String, BufferedImage> tiles = new HashMap<>();
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                // Centre of raster pixel x, y: half a 100 m pixel in from the origin, with the
                // northing falling as rows go down.
                double[] m = toMercator.TransformPoint(500000 + 100 * x + 50, 5000000 - 100 * y - 50);
                double tx = (m[0] + world) / (2 * world) * (1 << zoom);
                double ty = (world - m[1]) / (2 * world) * (1 << zoom);
                String key = (int) tx + "/" + (int) ty;
                if (!tiles.containsKey(key)) {
                    Tile tile = provider.getTile((int) tx, (int) ty, zoom);
                    assertEquals(256, tile.width);
                    tiles.put(key, ImageIO.read(new ByteArrayInputStream(tile.data)));
                }
                // The fractional part of the tile coordinate times 256 is the pixel inside the
                // tile; e.g. tx = 17500.25 gives px 64.
                int px = (int) ((tx - Math.floor(tx)) * 256);
                int py = (int) ((ty - Math.floor(ty)) * 256);
                // Colours are compared as hex strings so a failure prints readable channels; pixel
                // 0,0 must read ff1e28c8, which is rgb(0, 0).
                assertEquals("pixel " + x + "," + y, Integer.toHexString(rgb(x, y)), Integer.toHexString(tiles.get(key).getRGB(px, py)));
            }
        }
        // Tile 0/0 lies far from the raster, so the provider must return the NO_TILE marker
        // itself.
        assertSame(TileProvider.NO_TILE, provider.getTile(0, 0, zoom));

        // The import keeps its own copy under the app's files directory, named after the source
        // file; deleting the layer must remove both that copy and the overlay.
        File warped = new File(RuntimeEnvironment.getApplication().getFilesDir(), "background_map/utm.tif");
        assertTrue(warped.exists());
        // This re-enters the background list that was already built instead of opening it from
        // Settings again.
        back(main, bg);
        deleteRow(bg.get(), 0);
        assertEquals(0, names(bg.get()).size());
        assertFalse(warped.exists());
        back(bg, main);
        // With the only layer gone, the map has no tile overlay left.
        assertTrue(AppRun.map(main.get()).getTileOverlays().isEmpty());
    }

    // ------------------------------------------------------------------ job 1

    @Test
    public void shapefileAndKmlAreImportedAndDrawnAndUncalibratedRasterGoesToCalibrator() throws Exception {
        // Inputs: shapefile "wells" with one point, a KML with one placemark "Spring", and a TIFF
        // without georeference.
        makeShapefile(downloads());
        Files.write(new File(downloads(), "places.kml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Spring</name>"
                + "<Point><coordinates>15.01,25.02,0</coordinates></Point></Placemark></Document></kml>").getBytes("UTF-8"));
        makeTiff(new File(downloads(), "plain.tif"), false);
        ActivityController<MapActivity> main = AppRun.launchWithTrial();
        ActivityController<BackgroundDataActivity> bg = openBackgroundData(main);
        ActivityController<ImportLayersActivity> imp = follow(bg, R.id.action_new, ImportLayersActivity.class);
        importRow(imp, "wells");
        importRow(imp, "places.kml");

        // A raster without georeference is not imported; tapping its row starts the Calibrator
        // with the file path in the "raster" extra.
        shadowOf(imp.get().getListView()).performItemClick(rows(imp.get()).indexOf("plain.tif"));
        Intent calibrate = shadowOf(imp.get()).getNextStartedActivity();
        assertEquals(Calibrator.class.getName(), calibrate.getComponent().getClassName());
        assertEquals(new File(downloads(), "plain.tif").getPath(), calibrate.getStringExtra("raster"));

        bg.resume();
        // Only the two vector sources become layers, in import order; plain.tif is not among them.
        assertEquals("[wells, places.kml]", names(bg.get()).toString());
        back(bg, main);
        List<String> titles = new ArrayList<>();
        for (Marker marker : AppRun.map(main.get()).getMarkers()) {
            titles.add(marker.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Spring"));
        // Exactly two markers, one of them titled with the KML placemark's name.
        assertEquals(2, titles.size());

        // Properties of the vector layer open its style pages.
        back(main, bg);
        // Tapping row 0, the shapefile, must start the same component that LayerPreference builds
        // for layer 0's properties.
        shadowOf(bg.get().getListView()).performItemClick(0);
        Intent style = shadowOf(bg.get()).getNextStartedActivity();
        assertNotNull(style);
        assertEquals(LayerPreference.getLayerPropsQuery(bg.get(), bg.get().mMap.getJob().getLayer(0),
                new LayerPreference(bg.get(), false)).getComponent(), style.getComponent());

        // Row 1 is places.kml; deleting it also removes its copy from the map's shapefile
        // directory.
        deleteRow(bg.get(), 1);
        assertEquals("[wells]", names(bg.get()).toString());
        assertFalse(new File(bg.get().mMap.getShpFilesLocation(), "places.kml").exists());
    }

    @Test
    public void kmlSwitchedOffShowsOffWhenItsRowIsDrawnAgain() throws Exception {
        Files.write(new File(downloads(), "places.kml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Spring</name>"
                + "<Point><coordinates>15.01,25.02,0</coordinates></Point></Placemark></Document></kml>").getBytes("UTF-8"));
        ActivityController<MapActivity> main = AppRun.launchWithTrial();
        ActivityController<BackgroundDataActivity> bg = openBackgroundData(main);
        importRow(follow(bg, R.id.action_new, ImportLayersActivity.class), "places.kml");
        bg.resume();
        ListView list = bg.get().getListView();
        // getView with a null convertView builds a fresh row, so its switch shows the state the
        // adapter keeps for the item, not the state of an earlier view.
        Switch visibility = list.getAdapter().getView(0, null, list).findViewById(R.id.layer_visibility);
        assertTrue(visibility.isChecked());
        // Unchecking goes through the switch's listener, which has to record the state on the list
        // item for the next check to pass.
        visibility.setChecked(false);
        // The row scrolled out and back in is drawn again from the list's item.
        visibility = list.getAdapter().getView(0, null, list).findViewById(R.id.layer_visibility);
        assertFalse(visibility.isChecked());
    }

    // ------------------------------------------------------------------ job 3

    @Test
    public void pngCalibratedWithThreePointsGetsRefFileAndGeoreference() throws Exception {
        File png = new File(downloads(), "plan.png");
        // 40x30 image in which every pixel has a distinct colour: 0x102030 plus its index in row
        // order.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 40 * 30; i++) {
            image.setRGB(i % 40, i / 40, 0x102030 + i);
        }
        ImageIO.write(image, "png", png);
        AppRun.launchWithTrial();
        ActivityController<Calibrator> c = Robolectric.buildActivity(Calibrator.class,
                new Intent(RuntimeEnvironment.getApplication(), Calibrator.class).putExtra("raster", png.getPath())).setup();
        Calibrator calibrator = c.get();
        View view = calibrator.findViewById(R.id.calibration_view);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Three spots brought under the crosshair by dragging, each given its longitude and latitude.
        String[][] points = { { "0", "0", "15.1", "45.3" }, { "60", "0", "15.0", "45.3" }, { "0", "50", "15.0", "45.2" } };
        for (String[] p : points) {
            // Each drag moves the image by the given pixels before the point is added; the first
            // point is added without moving.
            drag(view, Float.parseFloat(p[0]), Float.parseFloat(p[1]));
            ((EditText) calibrator.findViewById(R.id.longitude)).setText(p[2]);
            ((EditText) calibrator.findViewById(R.id.latitude)).setText(p[3]);
            shadowOf(calibrator).clickMenuItem(R.id.action_add);
        }
        // The .ref file beside the image holds a WKT line and then one line per control point:
        // image x, image y, longitude, latitude.
        List<String> ref = Files.readAllLines(new File(png.getPath() + ".ref").toPath());
        assertEquals(4, ref.size());
        assertTrue(ref.get(0), ref.get(0).startsWith("GEOGCS[\"WGS 84\""));

        shadowOf(calibrator).clickMenuItem(R.id.action_done);
        assertTrue(calibrator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(calibrator).getResultCode());
        // The import screen takes the raster as georeferenced: GDAL gives it a geotransform that
        // puts each control point at its coordinates, and its system is beside it.
        Dataset ds = gdal.Open(png.getPath(), gdalconst.GA_ReadOnly);
        // Three points fix an affine transform exactly, so GDAL's geotransform must reproduce each
        // point within 1e-6: X = gt0 + x*gt1 + y*gt2 and Y = gt3 + x*gt4 + y*gt5.
        double[] gt = ds.GetGeoTransform();
        ds.delete();
        for (String line : ref.subList(1, 4)) {
            String[] v = line.split(" ");
            double x = Double.parseDouble(v[0]);
            double y = Double.parseDouble(v[1]);
            assertEquals(Double.parseDouble(v[2]), gt[0] + x * gt[1] + y * gt[2], 1e-6);
            assertEquals(Double.parseDouble(v[3]), gt[3] + x * gt[4] + y * gt[5], 1e-6);
        }
        // Non-zero origins rule out GDAL's default transform (0, 1, 0, 0, 0, 1), which it reports
        // for a file without georeference.
        assertTrue(gt[0] != 0 && gt[3] != 0);
        assertTrue(PrjFile.read(png.getPath()).contains("WGS"));
    }

    @Test
    public void wideRasterIsShownToCalibratorWithinTheScreen() throws Exception {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // The larger screen side; the raster is 4 by 2 times it, so it cannot be shown at full
        // size.
        int size = Math.max(dm.widthPixels, dm.heightPixels);
        File png = new File(downloads(), "wide.png");
        ImageIO.write(new BufferedImage(4 * size, 2 * size, BufferedImage.TYPE_INT_RGB), "png", png);
        AppRun.launchWithTrial();
        Calibrator calibrator = Robolectric.buildActivity(Calibrator.class,
                new Intent(RuntimeEnvironment.getApplication(), Calibrator.class).putExtra("raster", png.getPath())).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) calibrator.findViewById(R.id.calibration_view)).getDrawable()).getBitmap();
        // It is shown scaled to the larger screen side in width with its 2:1 ratio kept; e.g. size
        // 800 gives an 800 x 400 bitmap.
        assertEquals(size, shown.getWidth());
        assertEquals(size / 2, shown.getHeight());
    }

    // ------------------------------------------------------------------ helpers

    static File downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The directory may not exist yet in a fresh test environment, and the tests write files
        // into it.
        dir.mkdirs();
        return dir;
    }

    /** Colour of pixel x, y of the test rasters. */
    static int rgb(int x, int y) {
        // Red grows with x, green with y, and blue falls with both. For x 0..3 and y 0..2 the
        // channels stay within 30..210, 40..200 and 80..200, so none spills into another. E.g.
        // rgb(3, 2) = ffd2c850.
        return 0xFF000000 | (30 + 60 * x) << 16 | (40 + 80 * y) << 8 | (200 - 20 * x - 30 * y);
    }

    /** A 4x3 RGB GeoTIFF, 100 m pixels in UTM 33N when georeferenced. */
    static void makeTiff(File file, boolean georeferenced) {
        gdal.AllRegister();
        // Three byte bands holding red, green and blue, 4 columns by 3 rows.
        Dataset ds = gdal.GetDriverByName("GTiff").Create(file.getPath(), 4, 3, 3, gdalconst.GDT_Byte, new String[] { "PHOTOMETRIC=RGB" });
        if (georeferenced) {
            // Origin at 500000, 5000000 with 100 m pixels; the negative row step makes the image
            // north-up.
            ds.SetGeoTransform(new double[] { 500000, 100, 0, 5000000, 0, -100 });
            SpatialReference utm = new SpatialReference();
            utm.ImportFromEPSG(32633);
            ds.SetProjection(utm.ExportToWkt());
        }
        for (int band = 0; band < 3; band++) {
            byte[] values = new byte[12];
            for (int i = 0; i < 12; i++) {
                // Band 0 takes bits 16-23 (red), band 1 bits 8-15 (green) and band 2 bits 0-7
                // (blue); the byte cast drops the higher bits, alpha included.
                values[i] = (byte) (rgb(i % 4, i / 4) >> (16 - 8 * band));
            }
            ds.GetRasterBand(band + 1).WriteRaster(0, 0, 4, 3, values);
        }
        // delete closes the dataset, which writes it to disk before the app opens the file.
        ds.delete();
    }

    /** Shapefile "wells": one point with a NAME. */
    static void makeShapefile(File dir) {
        ogr.RegisterAll();
        DataSource ds = ogr.GetDriverByName("ESRI Shapefile").CreateDataSource(new File(dir, "wells.shp").getPath());
        SpatialReference wgs = new SpatialReference();
        wgs.SetWellKnownGeogCS("WGS84");
        Layer layer = ds.CreateLayer("wells", wgs, ogr.wkbPoint);
        layer.CreateField(new FieldDefn("NAME", ogr.OFTString));
        Feature f = new Feature(layer.GetLayerDefn());
        f.SetField("NAME", "W1");
        f.SetGeometry(Geometry.CreateFromWkt("POINT (15.02 25.03)"));
        layer.CreateFeature(f);
        f.delete();
        // Closing the data source writes the shapefile before the import list reads Downloads.
        ds.delete();
    }

    /** MapActivity → Settings → background_map → BackgroundDataActivity. */
    static ActivityController<BackgroundDataActivity> openBackgroundData(ActivityController<MapActivity> main) {
        ActivityController<SettingsActivity> settings = follow(main, R.id.action_settings, SettingsActivity.class);
        @SuppressWarnings("deprecation")
        Preference pref = settings.get().findPreference("background_map");
        // The preference's listener is called directly, as a tap would call it; it starts
        // BackgroundDataActivity from Settings.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        return next(settings, BackgroundDataActivity.class);
    }

    /** Clicks the menu item and starts the activity it asks for, with the app's intent. */
    static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, int menuItem, Class<T> cls) {
        shadowOf(from.get()).clickMenuItem(menuItem);
        return next(from, cls);
    }

    /** Starts the activity the current one asked for; the current one is paused meanwhile. */
    static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> from, Class<T> cls) {
        // Takes the intent the current activity started, checks its target class, then builds that
        // activity from the same intent so its extras arrive.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        from.pause();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        AppRun.idle();
        return c;
    }

    /** Leaves one screen for another one already made (back to it, or as the user goes there again). */
    static void back(ActivityController<? extends Activity> from, ActivityController<? extends Activity> to) {
        from.pause();
        to.resume();
        AppRun.idle();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The background work gets up to 30 seconds; each 20 ms poll also runs the main looper so
        // that posted callbacks ending the work can happen.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            AppRun.idle();
        }
    }

    static List<String> rows(ListActivity activity) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = activity.getListAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows are IconTextListAdapter items, and their text is the file name shown.
            rows.add(((IconTextListAdapter.Item) a.getItem(i)).getText());
        }
        return rows;
    }

    /** Taps the row of the import list and waits for its import to finish. */
    static void importRow(ActivityController<ImportLayersActivity> c, String name) throws InterruptedException {
        int row = rows(c.get()).indexOf(name);
        assertTrue(name + " in " + rows(c.get()), row >= 0);
        shadowOf(c.get().getListView()).performItemClick(row);
        // The import runs in the fragment tagged import_fragment; its isRunning turns false once
        // the import has finished.
        final ImportFragment f = (ImportFragment) c.get().getFragmentManager().findFragmentByTag("import_fragment");
        waitUntil(() -> !f.isRunning());
    }

    static List<String> names(BackgroundDataActivity activity) {
        List<String> names = new ArrayList<>();
        LayersAdapter a = (LayersAdapter) activity.getListAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            names.add(a.getItem(i).getName());
        }
        return names;
    }

    /** Long-press selection of the row, then Delete in the action bar it brings. */
    static void deleteRow(BackgroundDataActivity activity, int row) {
        ListView list = activity.getListView();
        list.setItemChecked(row, true);
        // Checking a row starts the list's modal multi-choice mode. Its action mode and callback
        // are read from ListView's private fields, and Delete is sent to the callback as the
        // action bar would send it.
        android.view.ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        ListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        AppRun.idle();
    }

    /** The provider of the only tile overlay, which must be of the given class. */
    static TileProvider overlay(GoogleMap map, Class<?> cls) {
        List<TileOverlay> overlays = map.getTileOverlays();
        assertEquals(1, overlays.size());
        assertTrue(cls.isInstance(overlays.get(0).getTileProvider()));
        return overlays.get(0).getTileProvider();
    }

    /** One finger dragging the image by dx, dy. */
    static void drag(View view, float dx, float dy) {
        // The gesture starts at the view's centre; down, move and up are 10 ms apart, and the up
        // lands on the moved spot.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
