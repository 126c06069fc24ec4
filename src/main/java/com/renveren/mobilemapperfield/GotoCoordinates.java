package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Takes a destination in the current coordinate system, as decimal degrees when it is geographic
 * or as X and Y in the user's linear units otherwise, and navigates to it with NavExtraActivity.
 */
public class GotoCoordinates extends Activity {
    public static final String EXTRA_IS_GEOGRAPHIC = "com.renveren.mobilemapperfield.Unit_IS_GEOGRAPHIC";
    public static final String EXTRA_UNIT_NAME = "com.renveren.mobilemapperfield.UNIT_NAME";

    private boolean mIsGeographic;
    private String mUnitName;
    private CoordinatesEdit mCoordinatesEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goto_coordinates);
        setTitle(R.string.title_activity_goto);

        Intent intent = getIntent();
        mIsGeographic = intent.getBooleanExtra(EXTRA_IS_GEOGRAPHIC, true);
        mUnitName = intent.getStringExtra(EXTRA_UNIT_NAME);
        if (mUnitName == null) {
            mUnitName = "";
        }

        mCoordinatesEdit = new CoordinatesSimpleEdit(findViewById(R.id.goto_coordinates), mIsGeographic, mUnitName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.goto_coordinates, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_goto) {
            return super.onOptionsItemSelected(item);
        }

        // For a projected system getLongitude gives X and getLatitude Y.
        double x = mCoordinatesEdit.getLongitude();
        double y = mCoordinatesEdit.getLatitude();
        String title;
        if (mIsGeographic) {
            title = String.format(Locale.US, "%.8f, %.8f", y, x);
        } else {
            title = String.format(Locale.US, "%.3f, %.3f %s", x, y, mUnitName);
        }

        startNavigation(this, x, y, title);
        finish();
        return true;
    }

    /**
     * Converts a point of the current coordinate system to WGS 84 and starts NavExtraActivity on
     * it. The system is the one chosen in Settings, in the user's linear units as the map shows
     * it.
     */
    static void startNavigation(Activity activity, double x, double y, String title) {
        CoordinateSystem coordinateSystem = new CoordinateSystem();
        coordinateSystem.set(AppSettings.getWkt(activity));
        int linearUnits = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("l_units", "0"));
        coordinateSystem.setLinearUnits(linearUnits);

        // toWgs returns longitude, latitude and height.
        double[] wgs = coordinateSystem.toWgs(x, y, 0.0);

        Intent intent = new Intent(activity, NavExtraActivity.class);
        intent.putExtra(NavExtraActivity.EXTRA_LATITUDE_GOTO, wgs[CoordinateSystem.LATITUDE]);
        intent.putExtra(NavExtraActivity.EXTRA_LONGITUDE_GOTO, wgs[CoordinateSystem.LONGITUDE]);
        intent.putExtra(NavExtraActivity.EXTRA_TITLE_GOTO, title);
        activity.startActivity(intent);
    }
}
