/*
 * Drives MapActivity through AppRun by feeding it location fixes and reading back the text views
 * of the position panel. The first test checks the formatted fields and that accuracy turns red
 * past the position filter. It then checks that the panel clears once fixes stop for two seconds,
 * and that trial expiry is measured against the time carried in fixes rather than the device
 * clock. The second test changes the length unit between pause and resume, then checks that both
 * the shown values and the accuracy filter are read in the new unit.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.renveren.mobilemapperfield.Pandora.Trial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class PositionPanelTest {
    /**
     * Casts without checking, so an id whose view is not a TextView fails the test with a
     * ClassCastException.
     */
    private static TextView text(MapActivity a, int id) {
        return (TextView) a.findViewById(id);
    }

    @Test
    public void fixFillsPanelWhichClearsWhenFixesStopAndTrialClockFollowsFixTime() throws Exception {
        MapActivity a = AppRun.launchWithTrial().get();
        Location fix = AppRun.fix(45.5, -73.25, 100, 2.5f);
        AppRun.feed(fix);

        // 45.5° is 45°30'00" and -73.25° is 73°15'00"; the sign picks the hemisphere letter N or
        // W, and the altitude keeps three decimals.
        assertEquals("45°30'00.0000\"N  73°15'00.0000\"W  100.000m", text(a, R.id.position).getText().toString());
        assertEquals("2.5m", text(a, R.id.accuracy).getText().toString());
        assertEquals("3.8m", text(a, R.id.vrms).getText().toString());
        assertEquals("12", text(a, R.id.satellites).getText().toString());
        assertEquals("1.5", text(a, R.id.pdop).getText().toString());
        assertEquals(a.getString(R.string.status_fixed), text(a, R.id.status).getText().toString());
        assertEquals("1" + a.getString(R.string.s), text(a, R.id.age).getText().toString());
        assertEquals(View.VISIBLE, text(a, R.id.age).getVisibility());
        assertNotEquals(Color.RED, text(a, R.id.accuracy).getCurrentTextColor());

        // above the default 100 m position filter the accuracy turns red
        AppRun.feed(AppRun.fix(45.5, -73.25, 100, 150f));
        assertEquals(Color.RED, text(a, R.id.accuracy).getCurrentTextColor());

        // no fix for 2 s: the panel clears
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("", text(a, R.id.position).getText().toString());
        assertEquals(View.INVISIBLE, text(a, R.id.accuracy).getVisibility());
        assertEquals(View.INVISIBLE, text(a, R.id.satellites).getVisibility());

        // the trial clock follows the fix time: a fix dated 31 days on ends the trial
        Location late = AppRun.fix(45.5, -73.25, 100, 2.5f);
        // The long literal keeps the product in long, because 31 days is 2,678,400,000 ms and that
        // is beyond the int range.
        late.setTime(System.currentTimeMillis() + 31L * 24 * 3600 * 1000);
        // Checked before the fix is fed, to show that the fix time alone is what moves the trial
        // past its end.
        assertFalse(new Trial(a).isTrialModeExpired());
        AppRun.feed(late);
        assertTrue(new Trial(a).isTrialModeExpired());
    }

    @Test
    public void unitChangeShowsPositionInNewUnitsAndFilterInNewUnits() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity a = c.get();
        // filter of 10 in the user unit; settings then switch the unit to feet (10 ft = 3.048 m)
        a.getSharedPreferences("shared", Context.MODE_PRIVATE).edit().putFloat("position_filter_accuracy", 10f).commit();
        c.pause();
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("l_units", "1").commit();
        // The unit changes while paused, so the activity has to pick the new value up on resume.
        c.resume();
        AppRun.idle();

        AppRun.feed(AppRun.fix(45.5, -73.25, 100, 5f));
        // 100 m of altitude is shown as 328.084 ft.
        assertTrue(text(a, R.id.position).getText().toString().endsWith("  328.084ft"));
        assertEquals("16ft", text(a, R.id.accuracy).getText().toString());
        // A 5 m accuracy shows as 16 ft (16.4 rounded) and is above the 3.048 m filter, so it is
        // red even though it is under 10.
        assertEquals(Color.RED, text(a, R.id.accuracy).getCurrentTextColor());
    }
}
