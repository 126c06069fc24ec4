/*
 * Robolectric tests of point logging. Each test builds a job file with GisData (Trees point layer
 * with a mandatory Name, Roads line layer), opens it through the map's Open flow, and logs through
 * PointLoggingActivity while fixes are fed. Then it reopens the file to check the stored
 * attributes and coordinates. The static helpers must run in order: makeJob, then openJob, then
 * startPointLogging or logPoint. next and back pass intents and results between screens, since
 * Robolectric does not start them on its own. Offset tests go through PointOffsetActivity and
 * TwoDistanceOffsetActivity, and the trotter test through TrotterLoggingActivity with fake sensors
 * and camera.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.renveren.mobilemapperfield.Gis.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class PointLoggingTest {
    static final String JOB = "survey.mmd";

    /** A job made with the app's classes in the trial job folder: point layer Trees (mandatory text Name), line layer Roads. */
    static String makeJob(Context ctx, int... extraTreeAttributeTypes) {
        // The job lives in the trial job folder, which openJob's picker lists.
        String path = DataUtils.getJobFolder(ctx) + "/" + JOB;
        GisData d = GisData.create(path, ctx);
        GisData.GisLayer trees = d.newLayer("Trees", 1);
        // Name is added first, so it stays attribute 0, the index the tests read through
        // mAttributeViewArray[0] and getAttributeTextValue(0).
        trees.addAttribute("Name", GisData.TEXT_ATTRIBUTE_TYPE, true);
        for (int type : extraTreeAttributeTypes)
            trees.addAttribute("A" + type, type, false);
        assertTrue(d.addLayer(trees));
        GisData.GisLayer roads = d.newLayer("Roads", 2);
        roads.addAttribute("Name", GisData.TEXT_ATTRIBUTE_TYPE, false);
        assertTrue(d.addLayer(roads));
        // The file is closed before the app opens the same path.
        d.close();
        return path;
    }

    /** Opens the job through the map's Open item and OpenJobActivity, as the user picks it. */
    static void openJob(ActivityController<MapActivity> c) {
        MapActivity a = c.get();
        // Makes external storage read as mounted before the job picker opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(a).clickMenuItem(R.id.action_open);
        Intent open = shadowOf(a).getNextStartedActivity();
        OpenJobActivity o = Robolectric.buildActivity(OpenJobActivity.class, open).setup().get();
        // Picks row 0 of the job list.
        o.getListView().performItemClick(null, 0, 0);
        // The map is stopped while the picker covers it. It gets the result, then restarts and
        // resumes, in the same order Android uses when a covering screen returns.
        c.pause().stop();
        shadowOf(a).receiveResult(open, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
        c.restart().resume();
        AppRun.idle();
    }

    static int layerIndex(String path, Context ctx, String name) {
        GisData d = GisData.open(path, ctx);
        // Scans from the last layer down, so a duplicate name yields the highest index. A missing
        // name yields -1.
        int i = d.getLayerCount() - 1;
        while (i >= 0 && !d.getLayer(i).getName().equals(name))
            i--;
        d.close();
        return i;
    }

    /** Starts the activity the previous screen started, with the intent it built. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // If nothing was started this intent is null, and the next line fails the test with an
        // exception.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() creates, starts and resumes the new screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished screen's result to the screen that started it. */
    static void back(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        // The finished screen's own intent is what Robolectric matches to the request code the
        // caller started it with.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Fixes i = from..to-1 at 45 + i e-5, -73 + i e-5, 50 + i m. */
    static void feedFixes(int from, int to) {
        for (int i = from; i < to; i++)
            AppRun.feed(AppRun.fix(45.0 + i * 1e-5, -73.0 + i * 1e-5, 50 + i, 1.0f));
    }

    /** Map → Log → the point layer's row → PointLoggingActivity. */
    static PointLoggingActivity startPointLogging(MapActivity a, String path) {
        shadowOf(a).clickMenuItem(R.id.action_log);
        LogActivity log = next(a, LogActivity.class);
        int row = layerIndex(path, a, "Trees");
        // The layer's index in the file is used as its row in the Log list.
        log.getListView().performItemClick(null, row, row);
        return next(log, PointLoggingActivity.class);
    }

    /** Logs a point named name with the default averaging (fixes 0..10), then returns to the map. */
    static void logPoint(ActivityController<MapActivity> c, String path, String name) {
        // The map is stopped before the logging screens cover it and is resumed once they finish.
        c.pause().stop();
        PointLoggingActivity p = startPointLogging(c.get(), path);
        ((EditText) p.mAttributeViewArray[0]).setText(name);
        // A good fix must arrive before Start is accepted; this fix is not part of the average.
        feedFixes(0, 1);
        shadowOf(p).clickMenuItem(R.id.action_start);
        feedFixes(0, 11);
        assertTrue(p.isFinishing());
        c.restart().resume();
        AppRun.idle();
    }

    @Test
    public void logPointRefusesEmptyMandatoryThenAveragesAndSaves() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        String path = makeJob(a);
        openJob(c);
        PointLoggingActivity p = startPointLogging(a, path);
        EditText name = (EditText) p.mAttributeViewArray[0];

        feedFixes(0, 1);
        shadowOf(p).clickMenuItem(R.id.action_start);
        // Start with an empty mandatory Name sets an error on the field and leaves the title at
        // the layer name.
        assertNotNull("empty mandatory attribute refused", name.getError());
        assertEquals("Trees", p.getTitle().toString());

        name.setText("Oak");
        // The fourth argument is accuracy: 150 m is over the filter, so Start is refused.
        AppRun.feed(AppRun.fix(45.0, -73.0, 50, 150f));
        shadowOf(p).clickMenuItem(R.id.action_start);
        assertEquals("fix worse than the 100 m filter refused", "Trees", p.getTitle().toString());
        feedFixes(0, 1);
        shadowOf(p).clickMenuItem(R.id.action_start);
        assertEquals(p.getString(R.string.averaging), p.getTitle().toString());
        // default averaging time 10: 11 accepted fixes, the last one ends averaging
        feedFixes(0, 10);
        assertFalse(p.isFinishing());
        feedFixes(10, 11);
        assertTrue(p.isFinishing());

        GisData d = GisData.open(path, a);
        GisData.GisLayer trees = d.getLayerByName("Trees");
        assertEquals(1, trees.getFeatureCount());
        GisData.GisLayer.GisFeature f = trees.getFirstFeature();
        assertEquals("Oak", f.getAttributeTextValue(0));
        GisData.GisLayer.GisFeature.GisGeometry g = f.getGeometry();
        // The pre-Start fix is left out: the mean of i = 0..10 is 5, giving 45 + 5e-5. Including
        // the extra i = 0 fix would give 55/12.
        assertEquals(45.00005, g.getFirstPoint().getLatitude(), 1e-9);
        assertEquals(-72.99995, g.getFirstPoint().getLongitude(), 1e-9);
        assertEquals(55.0, g.getFirstPoint().getAltitude(), 1e-9);
        assertEquals(0, d.getLayerByName("Roads").getFeatureCount());
        d.close();
    }

    @Test
    public void repeatLastFeatureLogsNewFeatureWithLastValues() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        String path = makeJob(a);
        openJob(c);
        logPoint(c, path, "Oak");

        // Repeat last feature opens PointLoggingActivity with the last values filled in.
        shadowOf(a).clickMenuItem(R.id.action_repeat_feature);
        PointLoggingActivity p = next(a, PointLoggingActivity.class);
        assertEquals("Oak", ((EditText) p.mAttributeViewArray[0]).getText().toString());
        feedFixes(0, 1);
        shadowOf(p).clickMenuItem(R.id.action_start);
        // Fixes 20..30 average at i = 25, hence 45.00025 below. The count of 2 shows a new feature
        // was added, not the old one changed.
        feedFixes(20, 31);
        assertTrue(p.isFinishing());

        GisData d = GisData.open(path, a);
        GisData.GisLayer trees = d.getLayerByName("Trees");
        assertEquals(2, trees.getFeatureCount());
        GisData.GisLayer.GisFeature f = trees.getLastFeature();
        assertEquals("Oak", f.getAttributeTextValue(0));
        assertEquals(45.00025, f.getGeometry().getFirstPoint().getLatitude(), 1e-9);
        d.close();
    }

    @Test
    public void updateFromNavigationMovesTheExistingPoint() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        String path = makeJob(a);
        openJob(c);
        logPoint(c, path, "Oak");

        // Go to → feature on the map → tap the point → navigation → Update
        shadowOf(a).clickMenuItem(R.id.action_goto);
        // Row 2 of the Go to chooser picks a feature on the map.
        shadowOf(AppRun.latestAlertDialog()).clickOnItem(2);
        GoogleMap map = AppRun.map(a);
        // The camera-idle event and idle let the map show the job's markers. The first marker is
        // Oak, the only feature.
        map.cameraIdle();
        AppRun.idle();
        map.clickMarker(map.getMarkers().get(0));
        NavActivity nav = next(a, NavActivity.class);
        shadowOf(nav).clickMenuItem(R.id.action_update);
        PointLoggingActivity p = next(nav, PointLoggingActivity.class);
        EditText name = (EditText) p.mAttributeViewArray[0];
        assertEquals("Oak", name.getText().toString());
        name.setText("Elm");
        feedFixes(0, 1);
        shadowOf(p).clickMenuItem(R.id.action_start);
        // Fixes 40..50 average at i = 45, hence 45.00045. The count stays 1, so Update moved and
        // renamed the existing point.
        feedFixes(40, 51);
        assertTrue(p.isFinishing());

        GisData d = GisData.open(path, a);
        GisData.GisLayer trees = d.getLayerByName("Trees");
        assertEquals(1, trees.getFeatureCount());
        GisData.GisLayer.GisFeature f = trees.getFirstFeature();
        assertEquals("Elm", f.getAttributeTextValue(0));
        assertEquals(45.00045, f.getGeometry().getFirstPoint().getLatitude(), 1e-9);
        d.close();
    }

    @Test
    public void offsetWithALoneMinusAsVerticalOffsetLogsWithoutOne() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        String path = makeJob(a);
        openJob(c);
        PointLoggingActivity p = startPointLogging(a, path);
        ((EditText) p.mAttributeViewArray[0]).setText("Oak");
        LineLoggingTest.menu(p, R.id.action_offset);
        PointOffsetActivity o = next(p, PointOffsetActivity.class);
        ((EditText) o.findViewById(R.id.bearing)).setText("90");
        ((EditText) o.findViewById(R.id.distance)).setText("10");
        ((EditText) o.findViewById(R.id.vertical_offset)).setText("-");
        shadowOf(o).clickMenuItem(R.id.action_done);
        back(p, o);
        // Start is tapped after the first fix, and the remaining identical fixes end averaging.
        // The averaged point is 45, -73, 50 m, which the offset moves 10 m east.
        for (int i = 0; i < 12; i++) {
            AppRun.feed(AppRun.fix(45.0, -73.0, 50, 1.0f));
            if (i == 0)
                shadowOf(p).clickMenuItem(R.id.action_start);
        }
        assertTrue(p.isFinishing());

        GisData d = GisData.open(path, a);
        GisData.GisLayer.GisFeature.GisPoint pt = d.getLayerByName("Trees").getFirstFeature().getGeometry().getFirstPoint();
        float[] fromFix = new float[1];
        Location.distanceBetween(45.0, -73.0, pt.getLatitude(), pt.getLongitude(), fromFix);
        assertEquals(10.0, fromFix[0], 0.05);
        assertEquals(50.0, pt.getAltitude(), 1e-6);
        d.close();
    }

    @Test
    public void twoDistanceOffsetStoresTheIntersectionTheFlipSelects() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        String path = makeJob(a);
        openJob(c);
        PointLoggingActivity p = startPointLogging(a, path);
        ((EditText) p.mAttributeViewArray[0]).setText("Oak");

        LineLoggingTest.menu(p, R.id.action_two_distance_offset);
        PointOffsetActivity first = next(p, PointOffsetActivity.class);
        // The first two-distance screen hides the bearing field.
        assertEquals(View.GONE, first.findViewById(R.id.bearing).getVisibility());
        ((EditText) first.findViewById(R.id.distance)).setText("20");
        ((EditText) first.findViewById(R.id.vertical_offset)).setText("1.5");
        shadowOf(first).clickMenuItem(R.id.action_done);
        back(p, first);

        // first centre A averaged on the point screen; second centre B about 15 m north of A
        AppRun.feed(AppRun.fix(45.0, -73.0, 50, 1.0f));
        shadowOf(p).clickMenuItem(R.id.action_start);
        for (int i = 0; i < 11; i++)
            AppRun.feed(AppRun.fix(45.0, -73.0, 50, 1.0f));
        // After averaging at A, the point screen starts TwoDistanceOffsetActivity instead of
        // finishing.
        assertFalse("no bearing yet", p.isFinishing());
        TwoDistanceOffsetActivity t = next(p, TwoDistanceOffsetActivity.class);
        // B is 15 m due north of A.
        double northLat = 45.0 + 15.0 / 111132.0;
        for (int i = 0; i < 11; i++) {
            AppRun.feed(AppRun.fix(northLat, -73.0, 50, 1.0f));
            if (i == 0)
                shadowOf(t).clickMenuItem(R.id.action_start);
        }
        PointOffsetActivity second = next(t, PointOffsetActivity.class);
        ((EditText) second.findViewById(R.id.distance)).setText("25");
        shadowOf(second).clickMenuItem(R.id.action_done);
        back(t, second);
        // With A at the origin and B at (0, 15), the circles x²+y²=400 and x²+(y-15)²=625 give
        // -30y+225=225, so y=0 and x=±20. The two candidates are 20 m due east and west of A. Flip
        // picks the east one, the one the longitude check expects.
        shadowOf(t).clickMenuItem(R.id.action_flip);
        shadowOf(t).clickMenuItem(R.id.action_done);
        back(p, t);
        assertTrue(p.isFinishing());

        GisData d = GisData.open(path, a);
        GisData.GisLayer.GisFeature.GisPoint pt = d.getLayerByName("Trees").getFirstFeature().getGeometry().getFirstPoint();
        float[] fromA = new float[1];
        float[] fromB = new float[1];
        Location.distanceBetween(45.0, -73.0, pt.getLatitude(), pt.getLongitude(), fromA);
        Location.distanceBetween(northLat, -73.0, pt.getLatitude(), pt.getLongitude(), fromB);
        assertEquals(20.0, fromA[0], 0.05);
        assertEquals(25.0, fromB[0], 0.05);
        assertTrue("the flip selects the intersection east of the baseline", pt.getLongitude() > -73.0);
        // 50 m from the fixes plus the 1.5 m vertical offset from the first screen.
        assertEquals(51.5, pt.getAltitude(), 1e-6);
        d.close();
    }

    @Test
    public void stopConfirmedAfterTwoDistanceAveragingEndedKeepsTheSecondCentre() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        String path = makeJob(a);
        openJob(c);
        PointLoggingActivity p = startPointLogging(a, path);
        ((EditText) p.mAttributeViewArray[0]).setText("Oak");
        LineLoggingTest.menu(p, R.id.action_two_distance_offset);
        PointOffsetActivity first = next(p, PointOffsetActivity.class);
        ((EditText) first.findViewById(R.id.distance)).setText("20");
        shadowOf(first).clickMenuItem(R.id.action_done);
        back(p, first);
        AppRun.feed(AppRun.fix(45.0, -73.0, 50, 1.0f));
        shadowOf(p).clickMenuItem(R.id.action_start);
        for (int i = 0; i < 11; i++)
            AppRun.feed(AppRun.fix(45.0, -73.0, 50, 1.0f));
        TwoDistanceOffsetActivity t = next(p, TwoDistanceOffsetActivity.class);

        // Stop is tapped during averaging, the last fixes end it, then the user confirms Stop.
        double northLat = 45.0 + 15.0 / 111132.0;
        for (int i = 0; i < 11; i++) {
            AppRun.feed(AppRun.fix(northLat, -73.0, 50, 1.0f));
            if (i == 0)
                shadowOf(t).clickMenuItem(R.id.action_start);
            // Stop is tapped mid-averaging; the remaining fixes still end averaging before the
            // confirm button is clicked.
            if (i == 5)
                shadowOf(t).clickMenuItem(R.id.action_stop);
        }
        AppRun.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        PointOffsetActivity second = next(t, PointOffsetActivity.class);
        ((EditText) second.findViewById(R.id.distance)).setText("25");
        shadowOf(second).clickMenuItem(R.id.action_done);
        back(t, second);
        shadowOf(t).clickMenuItem(R.id.action_done);
        back(p, t);

        GisData d = GisData.open(path, a);
        GisData.GisLayer.GisFeature.GisPoint pt = d.getLayerByName("Trees").getFirstFeature().getGeometry().getFirstPoint();
        float[] fromB = new float[1];
        Location.distanceBetween(northLat, -73.0, pt.getLatitude(), pt.getLongitude(), fromB);
        // Only the distance from B is checked: with no flip, either intersection may be stored.
        assertEquals(25.0, fromB[0], 0.05);
        d.close();
    }

    @Test
    public void trotterStartAveragesThroughTheLevelledCameraScreen() throws Exception {
        // With Build.DISPLAY set to this value, Start opens TrotterLoggingActivity instead of
        // averaging on the point screen.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "SP20.1.4");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        // Registers camera 0, which the preview then opens.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        String path = makeJob(a);
        openJob(c);
        SharedPreferences.Editor shared = a.getSharedPreferences(Consts.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        // An averaging time of 4 means five accepted fixes end averaging, matching the default
        // case of 10 and 11 fixes.
        shared.putInt(Consts.KEY_AVERAGING_TIME, 4);
        AppSettings.setAntennaHeight(shared, 1.3f);
        shared.commit();
        PointLoggingActivity p = startPointLogging(a, path);
        ((EditText) p.mAttributeViewArray[0]).setText("Oak");
        shadowOf(p).clickMenuItem(R.id.action_start);
        TrotterLoggingActivity t = next(p, TrotterLoggingActivity.class);
        assertEquals(1.3f, t.getIntent().getFloatExtra("antenna_height", 0), 1e-6);

        CamPreview preview = t.findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake surface does not call back on its own, so surfaceCreated is sent by hand to
        // open the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        Menu menu = new RoboMenu(t);
        t.onCreateOptionsMenu(menu);
        t.onPrepareOptionsMenu(menu);
        assertFalse("Start waits for the level pose", menu.findItem(R.id.action_start).isEnabled());
        // held 20 degrees forward and level sideways
        double pitch = Math.toRadians(20);
        // Gravity for a 20° forward tilt and no sideways roll: (0, 9.81·sin20 ≈ 3.36, 9.81·cos20 ≈
        // 9.22).
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setTimestamp(1)
                .setValues(new float[] {0f, (float) (9.81 * Math.sin(pitch)), (float) (9.81 * Math.cos(pitch))}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setTimestamp(1)
                .setValues(new float[] {0f, 30f, -30f}).build());
        AppRun.feed(AppRun.fix(45.0, -73.0, 50, 1.0f));
        LineLoggingTest.menu(t, R.id.action_start);
        assertEquals(t.getString(R.string.averaging), t.getTitle().toString());
        // Fixes 0..4 average at i = 2. The fix fed before Start is again left out.
        feedFixes(0, 5);
        back(p, t);
        assertTrue(p.isFinishing());

        GisData d = GisData.open(path, a);
        GisData.GisLayer.GisFeature.GisPoint pt = d.getLayerByName("Trees").getFirstFeature().getGeometry().getFirstPoint();
        assertEquals(45.00002, pt.getLatitude(), 1e-9);
        assertEquals(-72.99998, pt.getLongitude(), 1e-9);
        // The averaged 52 m less the 1.3 m antenna height gives 50.7 m.
        assertEquals(52.0 - 1.3, pt.getAltitude(), 1e-5);
        d.close();
    }
}
