/*
 * Reads decimal latitude and longitude from the DMS editor. On the goto action it passes them to
 * GotoCoordinates.startNavigation, which converts the point from the coordinate system chosen in
 * Settings to WGS 84, and then the activity closes. Other menu items go to the default handling.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Takes a destination in the current geographic coordinate system as degrees, minutes and
 * seconds, and navigates to it with NavExtraActivity.
 */
public class GotoCoordinatesFullAngleFormat extends Activity {

    private CoordinatesEdit mCoordinatesEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goto_coordinates_dms);
        setTitle(R.string.title_activity_goto);

        mCoordinatesEdit = new CoordinatesDmsEdit(findViewById(R.id.goto_coordinates));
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

        double latitude = mCoordinatesEdit.getLatitude();
        double longitude = mCoordinatesEdit.getLongitude();
        String title = String.format(Locale.US, "%.8f, %.8f", latitude, longitude);

        // startNavigation takes x then y, so longitude goes first. The title keeps latitude first,
        // with eight decimals and a dot separator.
        GotoCoordinates.startNavigation(this, longitude, latitude, title);
        finish();
        return true;
    }
}
