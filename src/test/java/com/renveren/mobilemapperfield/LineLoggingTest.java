/*
 * Drives the GPS line and area logging flow of the app end to end under Robolectric, with
 * synthetic fixes on a grid of STEP-sized offsets from one base point. openJob writes a job with a
 * line layer and an area layer and opens it from the map, and logLayer reaches the logging screen
 * for one layer. start and pump hand the Start command to LineLoggingService, and feed keeps
 * delivering fixes to it. The static service controller and the static logging status carry state
 * between these helpers, so reset must clear them before each test. vertices reads the saved
 * feature back in STEP units so each test can compare it with the vertices it expects.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.renveren.mobilemapperfield.Gis.DataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class LineLoggingTest {
    static final String JOB = "survey.mmd";
    /**
     * Every fix and expected vertex is written in STEP units from LAT/LON: at(2, 0) is LAT +
     * 0.0002, LON.
     */
    static final double LAT = 52.0, LON = 5.0, STEP = 0.0001; // STEP of latitude is about 11.1 m

    /**
     * Built lazily by pump from the first intent aimed at LineLoggingService, so it stays null
     * until the app has started logging.
     */
    static ServiceController<LineLoggingService> service;
    static ActivityController<MapActivity> mapScreen;
    /**
     * Increases with every command delivered and is never reset, so each test's start ids continue
     * from the last test's.
     */
    static int startId;

    @Before
    public void reset() {
        // The logging status is static in the app and outlives a test.
        LineLoggingActivity.setStatus(0);
        // Without this, pump would hand the new test's commands to the previous test's service
        // controller.
        service = null;
    }

    /** Closes the map screen: LocalBroadcastManager is a singleton that outlives the test. */
    @After
    public void close() {
        // Only tests that went through openJob set mapScreen, and all of them in this class do.
        mapScreen.pause().stop().destroy();
    }

    static Location at(double dLat, double dLon) {
        // For example, at(1.5, 0) is LAT + 0.00015, LON, about 16.7 m north of the base point.
        return AppRun.fix(LAT + dLat * STEP, LON + dLon * STEP, 10.0, 2f);
    }

    /** Opens the menu as the user does: the item must be shown, then it is selected. */
    static void menu(Activity a, int id) {
        RoboMenu m = new RoboMenu(a);
        // Both create and prepare run so the item's visibility reflects the screen's current
        // state, as it would when the user opens the menu.
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        MenuItem item = m.findItem(id);
        // A hidden or disabled item fails the test here rather than being selected anyway.
        assertTrue("menu item shown", item.isVisible() && item.isEnabled());
        a.onOptionsItemSelected(item);
        AppRun.idle();
    }

    static String message() {
        AlertDialog d = AppRun.latestAlertDialog();
        // With no dialog shown this returns null; otherwise the dialog is dismissed after its
        // message is read.
        String text = d == null ? null : shadowOf(d).getMessage().toString();
        if (d != null) {
            d.dismiss();
        }
        return text;
    }

    /** Delivers the commands the app sent to LineLoggingService, as the system would. */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        // Each queued start request is consumed in order, including those for other services,
        // which are dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(LineLoggingService.class.getName())) {
                continue;
            }
            if (service == null) {
                // The first matching intent creates the service once; later intents reuse the same
                // controller, as one running service would.
                service = Robolectric.buildService(LineLoggingService.class, i).create();
            }
            // startCommand runs onStartCommand with a new start id, so the service sees a sequence
            // of distinct commands.
            service.withIntent(i).startCommand(0, ++startId);
        }
        AppRun.idle();
    }

    static void feed(Location l) {
        AppRun.feed(l);
        // Pumping after each fix lets any command the fix triggered reach the service before the
        // next fix arrives.
        pump();
    }

    /** Trial started; a job with a line and an area layer is created and opened through Open. */
    static ActivityController<MapActivity> openJob() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        // Kept so close() can tear the map down after the test.
        mapScreen = c;
        Application app = RuntimeEnvironment.getApplication();
        GisData job = GisData.create(DataUtils.getJobPath(JOB, app), app);
        GisData.GisLayer line = job.newLayer("Roads", GisData.LINE_GEOMETRY_TYPE);
        line.addAttribute("Name", GisData.TEXT_ATTRIBUTE_TYPE, false);
        // Length is attribute 1 after Name, which is the index vertices() reads into its first
        // slot.
        line.addAttribute(app.getString(R.string.length), GisData.DECIMAL_ATTRIBUTE_TYPE, false);
        line.add();
        GisData.GisLayer area = job.newLayer("Fields", GisData.POLYGON_GEOMETRY_TYPE);
        area.addAttribute("Name", GisData.TEXT_ATTRIBUTE_TYPE, false);
        area.addAttribute(app.getString(R.string.area), GisData.DECIMAL_ATTRIBUTE_TYPE, false);
        // Area and perimeter become attributes 1 and 2, the order the area test expects in
        // areaPerimeter.
        area.addAttribute(app.getString(R.string.perimeter), GisData.DECIMAL_ATTRIBUTE_TYPE, false);
        area.add();
        job.close();

        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        menu(c.get(), R.id.action_open);
        Intent open = shadowOf(c.get()).getNextStartedActivity();
        // The map is paused while the Open screen is in front, and resumed only after it has
        // received the result.
        c.pause();
        OpenJobActivity o = Robolectric.buildActivity(OpenJobActivity.class, open).setup().get();
        // Row 0 is the job written above, assuming it is the only one listed.
        shadowOf(o.getListView()).performItemClick(0);
        shadowOf(c.get()).receiveResult(open, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
        c.resume();
        AppRun.idle();
        return c;
    }

    /** Map menu Log → the layer list → the logging screen of the layer. The map stays paused. */
    static ActivityController<LineLoggingActivity> logLayer(ActivityController<MapActivity> c, String layer) {
        menu(c.get(), R.id.action_log);
        c.pause();
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
        int row = 0;
        // Walks the layer rows by name until it finds the match; the named layer must exist in the
        // job.
        while (!log.mData.getLayer(row).getName().equals(layer)) {
            row++;
        }
        shadowOf(log.getListView()).performItemClick(row);
        Intent intent = shadowOf(log).getNextStartedActivity();
        assertEquals(LineLoggingActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the logging screen through create, start and resume, so its menu can be
        // used at once.
        return Robolectric.buildActivity(LineLoggingActivity.class, intent).setup();
    }

    /** Start on the logging screen; it closes and the map comes back. */
    static void start(ActivityController<MapActivity> c, ActivityController<LineLoggingActivity> l) {
        menu(l.get(), R.id.action_start);
        // Start closes the logging screen, so the test tears it down and resumes the map as the
        // system would.
        assertTrue(l.get().isFinishing());
        l.pause().stop().destroy();
        c.resume();
        // Delivers the start command sent when Start was chosen, which creates the service.
        pump();
    }

    static void dialogText(int id, String text) {
        ((EditText) AppRun.latestAlertDialog().findViewById(id)).setText(text);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    static void dialogRow(int row) {
        shadowOf(AppRun.latestAlertDialog()).clickOnItem(row);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Reads the job back: the first feature of a layer, its vertices as {lat, lon}, and attribute values. */
    static List<double[]> vertices(String layer, double[] attributes) {
        Application app = RuntimeEnvironment.getApplication();
        // The job is opened again by name and update() is called before reading, so the assertions
        // check the saved file rather than the app's in-memory state.
        GisData job = GisData.open(JOB, app);
        job.update();
        GisData.GisLayer l = job.getLayerByName(layer);
        // Each test logs exactly one feature into an empty layer.
        assertEquals(1, l.getFeatureCount());
        GisData.GisLayer.GisFeature f = l.getFirstFeature();
        for (int i = 0; i < attributes.length; i++) {
            // Attribute 0 is Name, so slot i holds attribute i + 1, for example length on Roads or
            // area then perimeter on Fields.
            attributes[i] = f.getAttributeDecimalValue(i + 1);
        }
        List<double[]> points = new ArrayList<>();
        GisData.GisLayer.GisFeature.GisGeometry g = f.getGeometry();
        for (GisData.GisLayer.GisFeature.GisPoint p = g.getFirstPoint(); p != null; p = g.getNextPoint()) {
            // Coordinates are converted back to STEP units: latitude 52.0003 becomes 3.0.
            points.add(new double[] {(p.getLatitude() - LAT) / STEP, (p.getLongitude() - LON) / STEP});
        }
        g.close();
        f.close();
        job.close();
        return points;
    }

    static float metres(double lat1, double lon1, double lat2, double lon2) {
        float[] r = new float[1];
        // Distances come from the platform's ellipsoid formula, not from a flat-earth estimate.
        Location.distanceBetween(LAT + lat1 * STEP, LON + lon1 * STEP, LAT + lat2 * STEP, LON + lon2 * STEP, r);
        return r[0];
    }

    static void assertVertices(double[][] expected, List<double[]> actual) {
        StringBuilder got = new StringBuilder();
        for (double[] v : actual) {
            // The actual vertices are listed in the message, so a count mismatch shows what was
            // logged.
            got.append(String.format(java.util.Locale.US, " (%.2f %.2f)", v[0], v[1]));
        }
        assertEquals("vertices" + got, expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            // A tolerance of 0.01 STEP is about 0.11 m on the ground.
            assertEquals("lat " + i, expected[i][0], actual.get(i)[0], 0.01);
            assertEquals("lon " + i, expected[i][1], actual.get(i)[1], 0.01);
        }
    }

    @Test
    public void logsLineByDistanceWithPauseResumeAndStop() throws Exception {
        ActivityController<MapActivity> c = openJob();
        MapActivity map = c.get();
        ActivityController<LineLoggingActivity> l = logLayer(c, "Roads");
        LineLoggingActivity a = l.get();

        // Settings: log by distance, every 10 m.
        menu(a, R.id.action_log_by);
        // Row 1 of the Log by list is the distance option.
        dialogRow(1);
        menu(a, R.id.action_logging_interval);
        dialogText(R.id.logging_interval, "10");

        // Start needs a fresh fix that passes the position filter.
        menu(a, R.id.action_start);
        assertEquals(a.getString(R.string.location_not_available), message());
        // A fix whose last argument is 500 is rejected as insufficient_accuracy.
        AppRun.feed(AppRun.fix(LAT, LON, 10.0, 500f));
        menu(a, R.id.action_start);
        assertEquals(a.getString(R.string.insufficient_accuracy), message());
        AppRun.feed(at(0, 0));
        // After three idle seconds the last fix no longer counts, so Start reports no location
        // again and no service has been built.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        menu(a, R.id.action_start);
        assertEquals(a.getString(R.string.location_not_available), message());
        assertNull(service);

        AppRun.feed(at(0, 0));
        start(c, l);
        assertNotNull(service);

        // Four fixes about 11 m apart; one 5.5 m away is not taken.
        feed(at(0, 0));
        feed(at(1, 0));
        feed(at(1.5, 0));
        feed(at(2, 0));
        feed(at(3, 0));
        // While paused, the fix at (4, 0) is not taken; after resume, (5, 0) is about 22 m past
        // (3, 0) and is taken.
        menu(map, R.id.action_pause);
        pump();
        feed(at(4, 0));
        menu(map, R.id.action_resume);
        pump();
        feed(at(5, 0));
        menu(map, R.id.action_stop);
        pump();
        // Stop must also stop the service itself and set the static status back to 0.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, LineLoggingActivity.getStatus());

        double[] length = new double[1];
        assertVertices(new double[][] {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {5, 0}}, vertices("Roads", length));
        // All vertices lie on one meridian, so the line's length equals the straight distance from
        // (0, 0) to (5, 0), checked to within 0.5 %.
        assertEquals(metres(0, 0, 5, 0), length[0], length[0] * 0.005);
    }

    /** Add vertex on the map menu, then n fixes around a point (averaging takes 3 fixes here). */
    static void vertex(MapActivity map, double lat, double lon, int n) {
        menu(map, R.id.action_add_vertex);
        pump();
        assertEquals(LineLoggingActivity.STATUS_AVERAGING, LineLoggingActivity.getStatus());
        for (int k = 0; k < n; k++) {
            // The fixes are spread evenly around the target so their mean is the target itself:
            // for n = 3 the offsets are -0.1, 0 and 0.1; for n = 2 they are -0.05 and 0.05.
            feed(at(lat + (k - (n - 1) / 2.0) * 0.1, lon));
        }
    }

    @Test
    public void logsAreaByHandWithAveragingAndEditsVertices() throws Exception {
        ActivityController<MapActivity> c = openJob();
        MapActivity map = c.get();
        ActivityController<LineLoggingActivity> l = logLayer(c, "Fields");

        // Manual mode, averaging 2 s, antenna 1.5 m, position filter 5 m / 8 m: kept over a restart.
        menu(l.get(), R.id.action_logging_mode);
        // The mode list is indexed by LineLoggingActivity's own constant, so the row matches the
        // mode value.
        dialogRow(LineLoggingActivity.LOGGING_MODE_MANUAL);
        menu(l.get(), R.id.action_averaging_time);
        dialogText(R.id.averaging_time, "2");
        menu(l.get(), R.id.action_antenna_height);
        dialogText(R.id.antenna_height, "1.5");
        menu(l.get(), R.id.action_position_filter);
        ((EditText) AppRun.latestAlertDialog().findViewById(R.id.accuracy)).setText("5");
        dialogText(R.id.vertical_accuracy, "8");
        // Recreating the screen checks that every setting above survives an activity restart.
        l.recreate();
        AppRun.feed(at(0, 0));
        start(c, l);
        assertEquals(LineLoggingActivity.STATUS_AVERAGING, LineLoggingActivity.getStatus());

        // First vertex: three fixes are averaged; a fix worse than the filter is left out.
        for (int k = 0; k < 3; k++) {
            feed(at((k - 1) * 0.1, 0));
            // Each of these fixes has a last argument of 6, above the 5 m filter, so only the
            // three fixes near (0, 0) are averaged.
            feed(AppRun.fix(LAT + 5 * STEP, LON, 10.0, 6f));
        }
        // Once the averaging time is over, status moves from averaging to in progress.
        assertEquals(LineLoggingActivity.STATUS_IN_PROGRESS, LineLoggingActivity.getStatus());
        vertex(map, 0, 1, 3);
        vertex(map, 3, 3, 3);
        // Deleting the last vertex after confirmation drops (3, 3).
        menu(map, R.id.action_delete_last_vertex);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        pump();
        // Averaging stopped early keeps the fixes taken so far.
        vertex(map, 1, 1, 2);
        menu(map, R.id.action_cancel);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        pump();
        // In manual mode this fix, arriving outside averaging, adds no vertex.
        feed(at(1, 1));
        vertex(map, 1, 0, 3);
        vertex(map, 2, 2, 3);
        for (com.google.android.gms.maps.model.Marker m : AppRun.map(map).getMarkers()) {
            // Vertex markers carry a tag; only the (2, 2) vertex lies at latitude 2 STEP.
            if (m.getTag() != null && Math.abs(m.getPosition().latitude - (LAT + 2 * STEP)) < 1e-7) {
                AppRun.map(map).clickMarker(m);
            }
        }
        menu(map, R.id.action_delete_vertex);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        pump();
        menu(map, R.id.action_done);
        pump();
        assertEquals(0, LineLoggingActivity.getStatus());

        double[] areaPerimeter = new double[2];
        // The four corners left make a rectangle one STEP by one STEP.
        assertVertices(new double[][] {{0, 0}, {0, 1}, {1, 1}, {1, 0}}, vertices("Fields", areaPerimeter));
        double a = metres(0, 0, 1, 0), b = metres(0, 0, 0, 1);
        // The area is checked against side a times side b to within 1 %, and the perimeter against
        // 2(a + b) to within 0.5 %.
        assertEquals(a * b, areaPerimeter[0], a * b * 0.01);
        assertEquals(2 * (a + b), areaPerimeter[1], areaPerimeter[1] * 0.005);
    }

    @Test
    public void verticalFilterHoldsAfterTheSystemRestartsTheService() throws Exception {
        ActivityController<MapActivity> c = openJob();
        ActivityController<LineLoggingActivity> l = logLayer(c, "Roads");
        menu(l.get(), R.id.action_log_by);
        dialogRow(1);
        menu(l.get(), R.id.action_logging_interval);
        dialogText(R.id.logging_interval, "10");
        menu(l.get(), R.id.action_position_filter);
        dialogText(R.id.vertical_accuracy, "5");
        AppRun.feed(at(0, 0));
        start(c, l);

        // The system kills the sticky service and starts it again with a null intent.
        service.destroy();
        // Built without an intent so that onStartCommand can be called directly with null, which
        // startCommand would not allow.
        service = Robolectric.buildService(LineLoggingService.class).create();
        service.get().onStartCommand(null, 0, ++startId);

        feed(at(0, 0));
        feed(AppRun.fix(LAT + STEP, LON, 10.0, 4f)); // VRMS 6 m, worse than the 5 m filter
        // The middle fix is rejected by the vertical filter, and (2, 0) is about 22 m from (0, 0),
        // past the 10 m interval.
        feed(at(2, 0));
        menu(c.get(), R.id.action_stop);
        pump();
        assertVertices(new double[][] {{0, 0}, {2, 0}}, vertices("Roads", new double[1]));
    }

    @Test
    public void offsetMovesVerticesLoggedByTimeSideways() throws Exception {
        ActivityController<MapActivity> c = openJob();
        ActivityController<LineLoggingActivity> l = logLayer(c, "Roads");
        menu(l.get(), R.id.action_offset);
        Intent i = shadowOf(l.get()).getNextStartedActivityForResult().intent;
        LineOffsetActivity o = Robolectric.buildActivity(LineOffsetActivity.class, i).setup().get();
        ((Spinner) o.findViewById(R.id.direction)).setSelection(1);
        ((EditText) o.findViewById(R.id.distance)).setText("5");
        AppRun.idle();
        menu(o, R.id.action_done);
        // The offset is handed back to the logging screen as the system would return an activity
        // result.
        shadowOf(l.get()).receiveResult(i, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
        AppRun.feed(at(0, 0));
        start(c, l);

        // By time, every 5 s (the default), heading north.
        boolean every5s = false;
        for (android.location.LocationRequest r : shadowOf((android.location.LocationManager) c.get()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).getLocationRequests("gps")) {
            // Some GPS request must use a 5000 ms interval; other requests may exist.
            every5s |= r.getIntervalMillis() == 5000;
        }
        assertTrue(every5s);
        for (int k = 0; k < 3; k++) {
            Location fix = at(k, 0);
            // A bearing of 0 means heading north, which fixes which side is right of the line.
            fix.setBearing(0f);
            feed(fix);
            // Five idle seconds let the next time interval elapse, so each fix becomes one vertex.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        menu(c.get(), R.id.action_stop);
        pump();

        List<double[]> v = vertices("Roads", new double[1]);
        assertEquals(3, v.size());
        for (int k = 0; k < 3; k++) {
            assertEquals(k, v.get(k)[0], 0.01);
            // The offset moves each vertex sideways only: its latitude stays k, and it lies about
            // 5 m east of the fix.
            assertTrue("right of a northward line is east", v.get(k)[1] > 0);
            assertEquals(5.0, metres(k, 0, v.get(k)[0], v.get(k)[1]), 0.05);
        }
    }

    @Test
    public void mappedLineIsSavedWithItsLength() throws Exception {
        ActivityController<MapActivity> c = openJob();
        ActivityController<LineLoggingActivity> l = logLayer(c, "Roads");
        menu(l.get(), R.id.action_map);
        Intent i = shadowOf(l.get()).getNextStartedActivityForResult().intent;
        LineMappingActivity m = Robolectric.buildActivity(LineMappingActivity.class, i).setup().get();
        for (double[] p : new double[][] {{0, 0}, {1, 0}, {1, 2}}) {
            // Each tap on the mapping screen adds a vertex in order, at STEP offsets from the base
            // point.
            AppRun.map(m).clickMap(new LatLng(LAT + p[0] * STEP, LON + p[1] * STEP));
        }
        menu(m, R.id.action_done);
        shadowOf(l.get()).receiveResult(i, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        menu(l.get(), R.id.action_save);
        // Save writes the feature directly and closes the logging screen, without any service.
        assertTrue(l.get().isFinishing());

        double[] length = new double[1];
        assertVertices(new double[][] {{0, 0}, {1, 0}, {1, 2}}, vertices("Roads", length));
        // The path turns at (1, 0), so its length is the sum of the two segment lengths.
        assertEquals(metres(0, 0, 1, 0) + metres(1, 0, 1, 2), length[0], length[0] * 0.005);
    }

    @Test
    public void lineRestartedAfterItsOnlyVertexIsDeletedNeedsTwoPointsForDone() throws Exception {
        ActivityController<MapActivity> c = openJob();
        ActivityController<LineLoggingActivity> l = logLayer(c, "Roads");
        menu(l.get(), R.id.action_map);
        Intent i = shadowOf(l.get()).getNextStartedActivityForResult().intent;
        LineMappingActivity m = Robolectric.buildActivity(LineMappingActivity.class, i).setup().get();
        GoogleMap map = AppRun.map(m);
        map.clickMap(new LatLng(LAT, LON));
        // Selecting the single vertex marker enables Delete vertex for it.
        map.clickMarker(map.getMarkers().get(0));
        menu(m, R.id.action_delete_vertex);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        map.clickMap(new LatLng(LAT + STEP, LON));
        // The menu is built directly instead of through menu(), because menu() asserts that the
        // item is shown.
        RoboMenu options = new RoboMenu(m);
        m.onCreateOptionsMenu(options);
        m.onPrepareOptionsMenu(options);
        assertFalse("Done shown for one point", options.findItem(R.id.action_done).isVisible());
    }
}
