/*
 * Changes list preferences in a SettingsActivity opened from a running MapActivity, then checks
 * that the map screen uses them after a restart. The first test covers the length, area and angle
 * formats and the map type. The second checks that the raw data switch is present only when the
 * pogopin.present property reports a receiver, and that turning it on during the trial opens no
 * dialog.
 */
package com.renveren.mobilemapperfield;

import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(GdalTestRunner.class)
public class SettingsTest {
    /**
     * ListPreference.setValue persists the value to shared preferences, the same way a user's
     * choice would.
     */
    private static void set(SettingsActivity s, String key, String value) {
        ((ListPreference) s.findPreference(key)).setValue(value);
    }

    @Test
    public void unitsAngleFormatAndMapTypeAreStoredAndUsed() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        SettingsActivity s = CoordinateSystemTest.openSettings(c);
        set(s, "l_units", "1");
        set(s, "sq_units", "2");
        set(s, "angle_formats", "0");
        set(s, "map_type", Integer.toString(GoogleMap.MAP_TYPE_SATELLITE));
        // Restart, start and resume bring MapActivity back to the front, so it reads the new
        // settings.
        c.restart().start().resume();
        AppRun.idle();
        AppRun.feed(AppRun.fix(52.5, -21.25, 100, 0.02f));

        MapActivity map = c.get();
        String pos = ((TextView) map.findViewById(R.id.position)).getText().toString();
        // With angle format 0 the position is shown in decimal degrees to eight places, and 100 m
        // becomes 328.084 ft.
        assertTrue(pos, pos.startsWith("52.50000000°N  21.25000000°W  328.084" + map.getString(R.string.ft)));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, AppRun.map(map).getMapType());
        // Area unit 2 shows 10,000 m² as 1.000 ha, and length unit 1 shows 1 m as 3.281 ft.
        assertEquals("1.000 " + map.getString(R.string.ha), map.formatArea(10000));
        assertEquals("3.281 " + map.getString(R.string.ft), map.formatLinear(1));
    }

    @Test
    public void rawDataSwitchOnlyOnSupportedDevicesAndFreeInTrial() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        // Neither the PoGoPin device nor an ArdbegV2/Kingfisher build: the switch is removed.
        assertNull(CoordinateSystemTest.openSettings(c).findPreference("raw_data_recording"));
        // Brings MapActivity back before Settings is reopened with the receiver property set.
        c.restart().start().resume();
        System.setProperty("pogopin.present", "true");
        try {
            SettingsActivity s = CoordinateSystemTest.openSettings(c);
            Preference raw = s.findPreference("raw_data_recording");
            // True means the change is accepted, and with no fragment tagged "dialog" no
            // registration is asked for during the trial.
            assertTrue(raw.getOnPreferenceChangeListener().onPreferenceChange(raw, true));
            AppRun.idle();
            assertNull(s.getFragmentManager().findFragmentByTag("dialog"));
        } finally {
            // Cleared in finally, so a failure here cannot leave the property set for other tests.
            System.clearProperty("pogopin.present");
        }
    }
}
