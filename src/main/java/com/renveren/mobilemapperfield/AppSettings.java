package com.renveren.mobilemapperfield;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renveren.mobilemapperfield.Gis.DataUtils;

/**
 * Settings read and written by several screens. The antenna height lives in the "shared"
 * preference file in the user's linear units; the coordinate system WKT lives in MapActivity's
 * preferences.
 */
public class AppSettings {
    private static final String KEY_ANTENNA_HEIGHT = "antenna_height";
    private static final float DEFAULT_ANTENNA_HEIGHT = 0.0f;

    /**
     * Antenna height in the user's linear units, as entered in AntennaHeightDialog.
     * @param prefs The "shared" preference file.
     */
    public static float getAntennaHeight(SharedPreferences prefs) {
        return prefs.getFloat(KEY_ANTENNA_HEIGHT, DEFAULT_ANTENNA_HEIGHT);
    }

    /**
     * Stores the antenna height, in the user's linear units.
     * @param editor Editor of the "shared" preference file.
     */
    public static void setAntennaHeight(SharedPreferences.Editor editor, float height) {
        editor.putFloat(KEY_ANTENNA_HEIGHT, height);
    }

    /**
     * Antenna height in meters: the stored value converted with the current "l_units" setting.
     * For example, 5 stored with feet selected gives 1.524.
     */
    public static float getAntennaHeight(Context context) {
        SharedPreferences shared = context.getSharedPreferences(Consts.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        LinearUnits units = new LinearUnits(context);
        units.set(Integer.parseInt(preferences.getString("l_units", "0")));
        return (float) units.toMeters(getAntennaHeight(shared));
    }

    /**
     * WKT of the current coordinate system, as stored by SettingsActivity. The default is WGS 84
     * geographic with ellipsoidal height, the same default MapActivity uses.
     */
    public static String getWkt(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                MapActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return settings.getString(MapActivity.CURRENT_CS_WKT, CoordinateSystem.wktWGS84);
    }

    /**
     * The public application folder, {@code <external storage>/MM Field}, created when missing.
     */
    public static String getAppPublicFolder() {
        // getPublicFolder does not use its context argument.
        return DataUtils.getPublicFolder(null);
    }
}
