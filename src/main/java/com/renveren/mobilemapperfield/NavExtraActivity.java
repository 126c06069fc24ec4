package com.renveren.mobilemapperfield;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * An activity to get data collector to a point given by latitude and longitude.
 */
public class NavExtraActivity extends Activity implements LocationListener {
    /**
     * Absent latitude or longitude extras default to 0.
     */
    public static final String EXTRA_LATITUDE_GOTO = "com.renveren.mobilemapperfield.EXTRA_LATITUDE_GOTO";
    public static final String EXTRA_LONGITUDE_GOTO = "com.renveren.mobilemapperfield.EXTRA_LONGITUDE_GOTO";
    public static final String EXTRA_TITLE_GOTO = "com.renveren.mobilemapperfield.EXTRA_TITLE";
    /**
     * Keys for saving and restoring instance state.
     */
    private static final String LATITUDE_GOTO = "latitudeGoto";
    private static final String LONGITUDE_GOTO = "longitudeGoto";
    private static final String TITLE_GOTO = "titleGoTo";
    private static final String STAKEOUT = "stakeout";
    private static final String STAKEOUT_HEADING = "stakeout_heading";
    /**
     * The destination location
     */
    private Location mDestination = null;
    /**
     * The destination point
     */
    private double mLatitudeGoTo;
    private double mLongitudeGoTo;
    /**
     * Title
     */
    private String mTitle;
    /**
     * The direction arrow and distance view.
     */
    private NavView mNavView;
    private StakeoutView mStakeoutView;
    /**
     * Is stakeout switched on?
     */
    private boolean mStakeout = false;
    /**
     * Heading at the moment when stakeout was switched on.
     */
    private float mStakeoutHeading = 0;
    /**
     * Map with navigation marker.
     */
    private GMapNavAdapter mMapAdapter;
    /**
     * Native distance units (for shorter distances).
     */
    private LinearUnits mDistanceUnits;
    /**
     * Distance units for longer distances.
     */
    private LinearUnits mLongDistanceUnits;

    /**
     * Same setup as NavActivity, but the destination is a fixed coordinate, so there is no job,
     * layer or feature.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav);

        // Get nav view
        mNavView = (NavView) findViewById(R.id.nav);
        mStakeoutView = (StakeoutView) findViewById(R.id.stakeout);
        // Initially, stakeout view is hidden
        mStakeoutView.setVisibility(View.GONE);

        // Get distance units format from preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final int units = Integer.parseInt(sharedPref.getString("l_units", "0"));

        // Initialize distance units and formatting
        mDistanceUnits = new LinearUnits(this);
        mDistanceUnits.set(units);
        // Units for longer distance
        mLongDistanceUnits = new LinearUnits(this);
        // The same unit pairing as NavActivity: 0 pairs with 3, and 1 or 2 pair with 4. Other
        // values skip all three setters.
        switch (units) {
            case 0:
                mLongDistanceUnits.set(3);
                mStakeoutView.setExtent(1.25f);
                mStakeoutView.setStep(0.5f);
                break;
            case 1:
            case 2:
                mStakeoutView.setExtent(3.5f);
                mStakeoutView.setStep(1.0f);
                mLongDistanceUnits.set(4);
                break;
        }
        // Pass the units to the nav view
        mNavView.setDistanceUnits(mDistanceUnits.getName());
        mNavView.setLongDistanceUnits(mLongDistanceUnits.getName());
        mStakeoutView.setDistanceUnits(mDistanceUnits.getName());

        // The bundle takes precedence, so a recreated activity keeps its target and stakeout
        // state.
        if (savedInstanceState != null) {
            // On resume after Activity recreated
            mLatitudeGoTo = savedInstanceState.getDouble(LATITUDE_GOTO);
            mLongitudeGoTo = savedInstanceState.getDouble(LONGITUDE_GOTO);
            mTitle = savedInstanceState.getString(TITLE_GOTO, "");
            mStakeout = savedInstanceState.getBoolean(STAKEOUT);
            mStakeoutHeading = savedInstanceState.getFloat(STAKEOUT_HEADING);
        } else {
            // Normal start

            // Get info from intent, if available
            Intent intent = getIntent();
            mLatitudeGoTo = intent.getDoubleExtra(EXTRA_LATITUDE_GOTO, 0);
            mLongitudeGoTo = intent.getDoubleExtra(EXTRA_LONGITUDE_GOTO, 0);
            // A missing title becomes an empty string so that setTitle always receives a non-null
            // value.
            mTitle = intent.getStringExtra(EXTRA_TITLE_GOTO);
            if (mTitle == null) {
                mTitle = "";
            }
        }

        // Get map for navigation
        mMapAdapter = new GMapNavAdapter(this);
        // The map receives no job data, only the destination marker.
        mMapAdapter.dataChanged(null);
        // This must follow the creation of mMapAdapter, because setDestination places the marker
        // on it.
        setDestination();
        // Update title
        setTitle();

        // Get location manager
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Register for location updates
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        // A restored stakeout mode re-hides the map. The heading from the bundle stays the
        // reference.
        if (mStakeout) {
            enableStakeout(true);
        }
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Nothing is stored in preferences, so the target survives only through this bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putDouble(LATITUDE_GOTO, mLatitudeGoTo);
        savedInstanceState.putDouble(LONGITUDE_GOTO, mLongitudeGoTo);
        savedInstanceState.putString(TITLE_GOTO, mTitle);
        savedInstanceState.putBoolean(STAKEOUT, mStakeout);
        savedInstanceState.putFloat(STAKEOUT_HEADING, mStakeoutHeading);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nav, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu layout is shared with NavActivity. Its feature items make no sense for a bare
     * coordinate, so they are hidden and disabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem miNext = menu.findItem(R.id.action_next);
        MenuItem miPrev = menu.findItem(R.id.action_previous);
        MenuItem miUpdate = menu.findItem(R.id.action_update);
        miUpdate.setEnabled(false);
        miUpdate.setVisible(false);
        miNext.setEnabled(false);
        miNext.setVisible(false);
        miPrev.setEnabled(false);
        miPrev.setVisible(false);
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Once onCreate has run, mDestination is always set.
        if (mDestination == null) {
            return;
        }

        // Get distance between locations
        float distance = location.distanceTo(mDestination);

        if (mStakeout) {
            // Update stakeout view
            updateStakeoutView(location, distance);
        } else {
            // Close enough for stake out mode?
            if (distance < 1) {
                mStakeoutHeading = location.getBearing();
                // Switch stakeout on
                // Update stakeout view
                updateStakeoutView(location, distance);

                // Switch stakeout view on
                enableStakeout(true);
                mStakeout = true;
            } else {
                // Update nav view
                if (distance < 1000) {
                    mNavView.setDistance((float) mDistanceUnits.fromMeters(distance));
                } else {
                    mNavView.setLongDistance((float) mLongDistanceUnits.fromMeters(distance));
                }
                // In degrees, within (-540, 180]. Example: target 90 with heading 30 gives 60.
                mNavView.setDirection(location.bearingTo(mDestination) - location.getBearing());
                mNavView.invalidate();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void setDestination() {
        // The Location object is created once and reused.
        if (mDestination == null) {
            mDestination = new Location(LocationManager.GPS_PROVIDER);
        }

        mDestination.setLatitude(mLatitudeGoTo);
        mDestination.setLongitude(mLongitudeGoTo);
        mMapAdapter.setMarker(mLatitudeGoTo, mLongitudeGoTo);
    }

    private void setTitle() {
        setTitle(mTitle);
    }

    private void updateStakeoutView(Location location, double distance) {
        // Offsets are taken against the heading captured at stakeout start. sin gives the across
        // component and cos the along component, in meters, shown in the user's units.
        double theta = mDestination.bearingTo(location) - mStakeoutHeading;
        theta = theta * Math.PI / 180;
        double offNsVal = distance * Math.sin(theta);
        double offNsDist = offNsVal;
        double offNsDistFt = distance * Math.cos(theta);
        mStakeoutView.update(mDistanceUnits.fromMeters(offNsDist), mDistanceUnits.fromMeters(offNsDistFt));
    }

    /**
     * The map-side views and the stakeout view always have opposite visibility. mStakeout is left
     * to the callers.
     */
    private void enableStakeout(boolean state) {
        int mapViewState = View.VISIBLE;
        int stakeoutViewState = View.GONE;
        if (state) {
            mapViewState = View.GONE;
            stakeoutViewState = View.VISIBLE;
        }
        findViewById(R.id.map).setVisibility(mapViewState);
        findViewById(R.id.scale_bar).setVisibility(mapViewState);
        findViewById(R.id.map_touch_detector).setVisibility(mapViewState);
        mNavView.setVisibility(mapViewState);

        mStakeoutView.setVisibility(stakeoutViewState);
    }
}
