/*
 * Robolectric tests, run with GdalTestRunner, that go through MapActivity's Go to chooser rows
 * (typed coordinates, a feature list, a tapped map marker) to a navigation screen, feed location
 * fixes through AppRun.feed, and check what that screen shows. Drawn records what the navigation
 * and stakeout views draw, so the tests can read the distance text and the arrow angle without
 * comparing pixels. The fix, goTo and menu helpers hold the steps the tests share. The tests start
 * from the job and the LAT and LON fixture in MapDisplayTest.
 */
package com.renveren.mobilemapperfield;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.renveren.mobilemapperfield.MapDisplayTest.LAT;
import static com.renveren.mobilemapperfield.MapDisplayTest.LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class NavigationTest {
    /** Metres per degree of latitude at 45°. */
    private static final double M_PER_DEG = 111132.0;

    /** What a view draws: its texts and its lines. */
    static final class Drawn extends Canvas {
        /**
         * Texts in the order the view draws them; the tests read index 0 as the distance label.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Each entry is {x0, y0, x1, y1}, in screen pixels with y growing downward.
         */
        final List<float[]> lines = new ArrayList<>();

        Drawn(View v) {
            super(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
            // Layout comes before draw so the view draws at the same 600×200 size as the bitmap
            // rather than at zero size.
            v.layout(0, 0, 600, 200);
            v.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            lines.add(new float[] {x0, y0, x1, y1});
        }

        /** Direction of the first line (the arrow shaft, tip first) in degrees clockwise from up. */
        double arrow() {
            float[] l = lines.get(0);
            // atan2(dx, dy) with dx = tipX - tailX and dy = tailY - tipY (flipped because screen y
            // grows down) gives degrees clockwise from up. A tip straight above the tail gives 0,
            // and a tip level with the tail and to its left gives atan2(-n, 0) = -90.
            return Math.toDegrees(Math.atan2(l[0] - l[2], l[3] - l[1]));
        }
    }

    private static Location fix(double lat, double lon, float bearing) {
        // The third argument is altitude (200 m) and the fourth is accuracy (0.02 m). The bearing
        // is the heading the arrow is drawn against.
        Location l = AppRun.fix(lat, lon, 200.0, 0.02f);
        l.setBearing(bearing);
        return l;
    }

    /** Go to, then the row of the goto_parameters chooser. */
    private static void goTo(MapActivity a, int row) {
        shadowOf(a).clickMenuItem(R.id.action_goto);
        AlertDialog chooser = AppRun.latestAlertDialog();
        // The chooser must have exactly three rows: 0 opens coordinate entry, 1 the feature list,
        // 2 picking on the map.
        assertEquals(3, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(row);
        AppRun.idle();
    }

    private static Menu menu(android.app.Activity a) {
        // A fresh menu is created and prepared on each call, so enabled states reflect the
        // activity as it is now.
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    @Test
    public void goToCoordinatesShowsDistanceThenStakeout() throws Exception {
        ActivityController<MapActivity> c = MapDisplayTest.startWithJob(false);
        MapActivity a = c.get();
        AppRun.feed(fix(LAT, LON, 0f));
        goTo(a, 0);
        GotoCoordinatesFullAngleFormat entry = MapDisplayTest.next(a, GotoCoordinatesFullAngleFormat.class);
        // The target lies 100 m due north of the start fix.
        double north = LAT + 100.0 / M_PER_DEG;
        ((EditText) entry.findViewById(R.id.latitude_degree)).setText("45");
        ((EditText) entry.findViewById(R.id.latitude_minute)).setText("0");
        ((EditText) entry.findViewById(R.id.latitude_second)).setText(String.format(Locale.US, "%.5f", (north - LAT) * 3600));
        ((EditText) entry.findViewById(R.id.longitude_degree)).setText("5");
        // Go to on the entry screen must finish that screen and start NavExtraActivity with the
        // entered point.
        shadowOf(entry).clickMenuItem(R.id.action_goto);
        assertTrue(entry.isFinishing());
        NavExtraActivity nav = MapDisplayTest.next(entry, NavExtraActivity.class);
        AppRun.idle();
        Marker target = AppRun.map(nav).getMarkers().get(0);
        assertEquals(north, target.getPosition().latitude, 1e-7);

        // Facing east (bearing 90) with the target due north, the arrow must point left: -90°
        // within 0.5°.
        AppRun.feed(fix(LAT, LON, 90f));
        Drawn drawn = new Drawn(nav.findViewById(R.id.nav));
        assertEquals("100 m", drawn.texts.get(0));
        assertEquals(-90.0, drawn.arrow(), 0.5);

        // 0.6 m short of the target the screen switches from the arrow to the stakeout view. The
        // stakeout view shows 0.600 m north and 0.000 m east.
        AppRun.feed(fix(north - 0.6 / M_PER_DEG, LON, 0f));
        assertEquals(View.VISIBLE, nav.findViewById(R.id.stakeout).getVisibility());
        assertEquals(View.GONE, nav.findViewById(R.id.nav).getVisibility());
        List<String> offsets = new Drawn(nav.findViewById(R.id.stakeout)).texts;
        assertTrue(offsets.toString(), offsets.contains("0.600 m") && offsets.contains("0.000 m"));
    }

    @Test
    public void stakeoutOffsetsAreInTheUserUnit() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        // "1" as l_units makes lengths show in feet, per the "2.000 ft" check below. pause/resume
        // makes the activity read the new values.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("l_units", "1").putString("angle_formats", "0").commit();
        c.pause().resume();
        // Go to here opens GotoCoordinates directly, with no chooser dialog.
        shadowOf(a).clickMenuItem(R.id.action_goto);
        GotoCoordinates entry = MapDisplayTest.next(a, GotoCoordinates.class);
        ((EditText) entry.findViewById(R.id.latitude)).setText(String.valueOf(LAT));
        ((EditText) entry.findViewById(R.id.longitude)).setText(String.valueOf(LON));
        shadowOf(entry).clickMenuItem(R.id.action_goto);
        NavExtraActivity nav = MapDisplayTest.next(entry, NavExtraActivity.class);
        // 0.6096 m is exactly 2 × 0.3048 m, so the north offset must read 2.000 ft.
        AppRun.feed(fix(LAT + 0.6096 / M_PER_DEG, LON, 0f));
        List<String> offsets = new Drawn(nav.findViewById(R.id.stakeout)).texts;
        assertTrue(offsets.toString(), offsets.contains("2.000 ft"));
    }

    @Test
    public void goToFromListStepsThroughFeaturesAndUpdates() throws Exception {
        // AsyncTasks run at once on the calling thread, so the list is filled by the time
        // AppRun.idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MapActivity> c = MapDisplayTest.startWithJob(false);
        MapActivity a = c.get();
        goTo(a, 1);
        GotoActivity list = MapDisplayTest.next(a, GotoActivity.class);
        AppRun.idle();
        assertEquals(4, list.getListAdapter().getCount());
        int ash = -1;
        // Finds the row whose text contains Ash. If several rows match, the last one wins; if none
        // does, ash stays -1.
        for (int i = 0; i < 4; i++) {
            if (list.getListAdapter().getItem(i).toString().contains("Ash")) {
                ash = i;
            }
        }
        list.getListView().performItemClick(null, ash, ash);
        NavActivity nav = MapDisplayTest.next(list, NavActivity.class);
        assertEquals("Ash", nav.getTitle().toString());
        AppRun.feed(fix(LAT, LON, 0f));
        assertEquals("100 m", new Drawn(nav.findViewById(R.id.nav)).texts.get(0));

        // Elm is the last feature to step to, so Next is disabled there. After Previous, Ash has
        // neighbours both ways and both items are enabled.
        shadowOf(nav).clickMenuItem(R.id.action_next);
        assertEquals("Elm", nav.getTitle().toString());
        assertFalse(menu(nav).findItem(R.id.action_next).isEnabled());
        shadowOf(nav).clickMenuItem(R.id.action_previous);
        assertEquals("Ash", nav.getTitle().toString());
        assertTrue(menu(nav).findItem(R.id.action_next).isEnabled());
        assertTrue(menu(nav).findItem(R.id.action_previous).isEnabled());

        shadowOf(nav).clickMenuItem(R.id.action_update);
        Intent update = shadowOf(nav).getNextStartedActivity();
        assertEquals(PointLoggingActivity.class.getName(), update.getComponent().getClassName());
        // The default is true, so a missing extra fails this check just as a true one would.
        assertFalse(update.getBooleanExtra("com.renveren.mobilemapperfield.NEW_FEATURE", true));
        assertEquals(2L, update.getLongExtra(NavActivity.EXTRA_FEATURE_ID, -1));
    }

    @Test
    public void navigationToALayerTheJobNoLongerHasCloses() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapActivity a = MapDisplayTest.startWithJob(false).get();
        goTo(a, 1);
        GotoActivity list = MapDisplayTest.next(a, GotoActivity.class);
        AppRun.idle();
        list.getListView().performItemClick(null, 0, 0);
        // Overrides the layer index with 9, a layer the job does not have, on the intent the list
        // would have started.
        Intent i = shadowOf(list).getNextStartedActivity().putExtra(NavActivity.EXTRA_LAYER_INDEX, 9);
        // A screen finished in onCreate is not started (Robolectric's setup would start it).
        assertTrue(Robolectric.buildActivity(NavActivity.class, i).create().get().isFinishing());
    }

    @Test
    public void goToOnMapNavigatesToTheTappedFeature() throws Exception {
        ActivityController<MapActivity> c = MapDisplayTest.startWithJob(false);
        MapActivity a = c.get();
        goTo(a, 2);
        // Row 2 switches the map into pick mode, shown by the Go to title.
        assertEquals(a.getString(R.string.title_activity_goto), a.getTitle().toString());
        GoogleMap map = AppRun.map(a);
        // LAT + 0.0018° is about 0.0018 × 111132 ≈ 200 m north, which matches the 200 m Elm
        // distance checked below.
        map.clickMarker(MapDisplayTest.markerAt(map, LAT + 0.0018));
        NavActivity nav = MapDisplayTest.next(a, NavActivity.class);
        assertEquals("Elm", nav.getTitle().toString());
        AppRun.feed(fix(LAT, LON, 0f));
        assertEquals("200 m", new Drawn(nav.findViewById(R.id.nav)).texts.get(0));
    }
}
