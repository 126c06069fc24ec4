/*
 * Robolectric tests of choosing a coordinate system in Settings and seeing it in the map's
 * position panel. openChooser stores the chooser's request intent in sCsRequest, and done hands
 * the chooser's result back to Settings under that same request, so done must follow the matching
 * openChooser. position brings the stopped map back, feeds a GPS fix through AppRun and parses the
 * panel's three numbers, so tests compare projected metres or feet. The user-system tests read and
 * check UserWKT/User.csl in Downloads after saving from the properties screen.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class CoordinateSystemTest {
    /** Opens Settings from the map's menu; the map stops behind it. */
    static SettingsActivity openSettings(ActivityController<MapActivity> c) {
        shadowOf(c.get()).clickMenuItem(R.id.action_settings);
        // The map is paused and stopped as it would be behind Settings, so position can later
        // bring it back with restart.
        c.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
    }

    /**
     * The value "1" selects feet in the tests below.
     */
    static void setUnits(ActivityController<MapActivity> c, String units) {
        ((ListPreference) openSettings(c).findPreference("l_units")).setValue(units);
    }

    /** Returns to the map, feeds a fix and gives the position panel's numbers. */
    static double[] position(ActivityController<MapActivity> c, double lat, double lon, double alt) {
        c.restart().start().resume();
        AppRun.idle();
        AppRun.feed(AppRun.fix(lat, lon, alt, 0.02f));
        // The panel text is easting, northing and height separated by whitespace; trailing
        // lowercase unit letters on the height are stripped before parsing.
        String[] s = ((TextView) c.get().findViewById(R.id.position)).getText().toString().trim().split("\\s+");
        return new double[] {Double.parseDouble(s[0]), Double.parseDouble(s[1]), Double.parseDouble(s[2].replaceAll("[a-z]+$", ""))};
    }

    /**
     * Request intent of the last chooser opened; done answers it.
     */
    static Intent sCsRequest;

    /** Settings coordinate_system → CoordinateSystemActivity. */
    static CoordinateSystemActivity openChooser(SettingsActivity s) {
        Preference p = s.findPreference("coordinate_system");
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        sCsRequest = shadowOf(s).getNextStartedActivity();
        return Robolectric.buildActivity(CoordinateSystemActivity.class, sCsRequest).setup().get();
    }

    static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    /**
     * Selects by exact text and fails the test if no item matches.
     */
    static void select(Activity a, int id, String item) {
        Spinner sp = spinner(a, id);
        for (int i = 0; i < sp.getCount(); i++) {
            if (item.equals(sp.getItemAtPosition(i))) {
                sp.setSelection(i);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    static void choose(CoordinateSystemActivity cs, String area, String datum, String zone) {
        // Area, datum and zone are set in that order, with the looper idled after each one.
        select(cs, R.id.name, area);
        select(cs, R.id.datum, datum);
        select(cs, R.id.zone, zone);
    }

    /** Done in the chooser; Settings stores the result. */
    static void done(CoordinateSystemActivity cs, SettingsActivity s) {
        shadowOf(cs).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(cs).getResultCode());
        shadowOf(s).receiveResult(sCsRequest, Activity.RESULT_OK, shadowOf(cs).getResultIntent());
    }

    static String storedWkt(Activity a) {
        return AppSettings.getWkt(a);
    }

    @Test
    public void chosenUtmZoneShowsProjectedPositionInMetresAndFeet() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        SettingsActivity s = openSettings(c);
        CoordinateSystemActivity cs = openChooser(s);
        assertEquals("World", spinner(cs, R.id.name).getSelectedItem());  // the default WGS 84 is not listed
        assertEquals(cs.getString(R.string.ellipsoid), spinner(cs, R.id.vertical_datum).getSelectedItem());
        choose(cs, "World", "WGS 84", "UTM 34N");
        done(cs, s);
        assertTrue(storedWkt(s), storedWkt(s).startsWith("COMPD_CS[\"World/WGS 84/UTM 34N\",PROJCS[\"UTM 34N\""));

        // Longitude 21 is the central meridian of UTM 34N, so the easting equals the 500000 false
        // easting.
        double[] p = position(c, 52, 21, 100);
        assertEquals(500000.00, p[0], 0.01);
        assertEquals(5761038.21, p[1], 0.01);
        assertEquals(100.0, p[2], 0.001);

        setUnits(c, "1");
        p = position(c, 52, 21, 100);
        assertEquals(500000.00 / 0.3048, p[0], 0.01);
        // A wider tolerance here: the metres value is given to 0.01, which is about 0.033 in feet.
        assertEquals(5761038.21 / 0.3048, p[1], 0.04);
        assertEquals(100 / 0.3048, p[2], 0.001);

        // The map stores the system in feet under its list name, by which the chooser preselects it.
        s = openSettings(c);
        assertTrue(storedWkt(s), storedWkt(s).matches("COMPD_CS\\[\"World/WGS 84/UTM 34N\",PROJCS.*UNIT\\[\"Feet\",0.3048\\].*"));
    }

    @Test
    public void groupLatitudeLongitudeEntryGivesGeographicSystemOfThatDatum() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        SettingsActivity s = openSettings(c);
        CoordinateSystemActivity cs = openChooser(s);
        choose(cs, "Denmark", "ETRS89", "Latitude Longitude");
        done(cs, s);
        assertTrue(storedWkt(s), storedWkt(s).startsWith("COMPD_CS[\"Denmark/ETRS89/Latitude Longitude\",GEOGCS[\"ETRS89\""));
        c.restart().start().resume();
        AppRun.idle();
        AppRun.feed(AppRun.fix(56, 9.5, 100, 0.02f));
        String pos = ((TextView) c.get().findViewById(R.id.position)).getText().toString();
        assertTrue(pos, pos.startsWith("56°00'00.0000\"N  9°30'00.0000\"E  100.000"));
    }

    @Test
    public void addedUserSystemIsWrittenChosenAndViewed() throws Exception {
        File user = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "UserWKT/User.csl");
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        SettingsActivity s = openSettings(c);
        CoordinateSystemActivity cs = openChooser(s);
        choose(cs, "World", "WGS 84", "UTM 34N");
        shadowOf(cs).clickMenuItem(R.id.action_add);
        Intent addRequest = shadowOf(cs).getNextStartedActivity();
        CoordinateSystemPropertiesActivity add = Robolectric.buildActivity(CoordinateSystemPropertiesActivity.class, addRequest).setup().get();
        ((EditText) add.findViewById(R.id.datumName)).setText("MYDATUM");
        ((EditText) add.findViewById(1003)).setText("400000");  // false easting of the Transverse Mercator rows
        shadowOf(add).clickMenuItem(R.id.action_done);
        String line = new String(Files.readAllBytes(user.toPath()), StandardCharsets.UTF_8);
        // The user system is stored under USER/<datum>/ZONE, with empty PROJCS and GEOGCS names.
        assertTrue(line, line.startsWith("COMPD_CS[\"USER/MYDATUM/ZONE\",PROJCS[\"\",GEOGCS[\"\",DATUM[\"MYDATUM\""));

        shadowOf(cs).receiveResult(addRequest, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        AppRun.idle();
        // After the result comes back, the chooser preselects the new user system.
        assertEquals("USER", spinner(cs, R.id.name).getSelectedItem());
        assertEquals("ZONE", spinner(cs, R.id.zone).getSelectedItem());
        done(cs, s);
        double[] p = position(c, 52, 21, 100);
        // The user system copied UTM 34N with a false easting of 400000, so the same fix on its
        // central meridian gives 400000.
        assertEquals(400000.00, p[0], 0.01);
        assertEquals(5761038.21, p[1], 0.01);

        // View and edit the user system from the chooser, where it is preselected.
        cs = openChooser(openSettings(c));
        shadowOf(cs).clickMenuItem(R.id.action_properties);
        CoordinateSystemPropertiesActivity edit = Robolectric.buildActivity(CoordinateSystemPropertiesActivity.class,
                shadowOf(cs).getNextStartedActivity()).setup().get();
        assertEquals("MYDATUM", ((TextView) edit.findViewById(R.id.datumName)).getText().toString());
        assertEquals("400000.0", ((TextView) edit.findViewById(1003)).getText().toString());
        assertEquals("0", ((TextView) edit.findViewById(R.id.dxValue)).getText().toString());
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // Saving the viewed system unchanged leaves a single line, so an edit replaces its line
        // instead of adding one.
        assertEquals(1, Files.readAllLines(user.toPath()).size());
    }

    /** Add in the chooser: the properties screen for a new system based on the chosen one. */
    static CoordinateSystemPropertiesActivity openAdd(CoordinateSystemActivity cs) {
        shadowOf(cs).clickMenuItem(R.id.action_add);
        // peek leaves the intent queued, so the caller can still take it with
        // getNextStartedActivity when delivering the result.
        return Robolectric.buildActivity(CoordinateSystemPropertiesActivity.class, shadowOf(cs).peekNextStartedActivity()).setup().get();
    }

    @Test
    public void userSystemWhoseNameExtendsAnotherKeepsBoth() throws Exception {
        CoordinateSystemActivity cs = openChooser(openSettings(AppRun.launchWithTrial()));
        choose(cs, "World", "WGS 84", "UTM 34N");
        for (String zone : new String[] {"ZONE", "ZONE 2"}) {
            CoordinateSystemPropertiesActivity add = openAdd(cs);
            ((EditText) add.findViewById(R.id.datumName)).setText("MYDATUM");
            ViewGroup projection = (ViewGroup) add.findViewById(R.id.tabProjection);
            for (int i = 0; i < projection.getChildCount(); i++) {
                if (projection.getChildAt(i) instanceof EditText) {
                    ((EditText) projection.getChildAt(i)).setText(zone);  // the zone name
                }
            }
            shadowOf(add).clickMenuItem(R.id.action_done);
            shadowOf(cs).receiveResult(shadowOf(cs).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
            AppRun.idle();
        }
        // Choosing succeeds only if "ZONE" is still an item after "ZONE 2" was added.
        choose(cs, "USER", "MYDATUM", "ZONE");  // still listed beside ZONE 2
    }

    @Test
    public void clearedFalseEastingIsNotSaved() throws Exception {
        CoordinateSystemActivity cs = openChooser(openSettings(AppRun.launchWithTrial()));
        choose(cs, "World", "WGS 84", "UTM 34N");
        CoordinateSystemPropertiesActivity add = openAdd(cs);
        ((EditText) add.findViewById(1003)).setText("");  // false easting of the Transverse Mercator rows
        shadowOf(add).clickMenuItem(R.id.action_done);
        // A blank false easting keeps the properties screen open instead of saving.
        assertFalse(add.isFinishing());
    }
}
