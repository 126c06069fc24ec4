package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.NavUtils;

import com.renveren.mobilemapperfield.GisData.GisLayer;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature.GisGeometry;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature.GisPoint;

import java.text.DateFormat;
import java.util.Date;

/**
 * An activity to get data collector to the place of a GIS feature (read "from data").
 *
 */
public class NavActivity extends Activity implements LocationListener {
    public static final String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";
    public static final String EXTRA_LAYER_INDEX = "com.renveren.mobilemapperfield.LAYER_INDEX";
    public static final String EXTRA_FEATURE_ID = "com.renveren.mobilemapperfield.FEATURE_ID";

    /**
     * Keys for saving and restoring instance state.
     */
    private static final String JOB_NAME = "jobName";
    private static final String LAYER_INDEX = "layerIndex";
    private static final String FEATURE_ID = "featureId";
    private static final String STAKEOUT = "stakeout";
    private static final String STAKEOUT_HEADING = "stakeout_heading";
    /**
     * Job name
     */
    private String mJobName;
    /**
     * Index of currently selected layer.
     */
    private int mLayerIndex;
    /**
     * GisData object the layer belongs to.
     */
    private GisData mGisData;
    /**
     * Currently selected layer.
     */
    private GisLayer mLayer;
    /**
     * The destination location
     */
    private Location mDestination = null;
    /**
     * The direction arrow and distance view.
     */
    NavView mNavView;
    StakeoutView mStakeoutView;
    /**
     * Is stakeout switched on?
     */
    private boolean mStakeout = false;
    /**
     * Heading at the moment when stakeout was switched on.
     */
    private float mStakeoutHeading = 0;
    /**
     * ID of the currently selected feature.
     */
    private long mFeatureId = -1;
    /**
     * Map with navigation marker.
     */
    private GMapNavAdapter mMapAdapter;
    /**
     * GIS data with marker.
     */
    private GisData mMapData;
    /**
     * Native distance units (for shorter distances).
     */
    private LinearUnits mDistanceUnits;
    /**
     * Distance units for longer distances.
     */
    private LinearUnits mLongDistanceUnits;
    /**
     * Flag indicating if the currently selected feature is the first one.
     */
    private boolean mIsFirstFeature = false;
    /**
     * Flag indicating if the currently selected feature is the last one.
     */
    private boolean mIsLastFeature = false;
    /**
     * Feature position in feature list
     */
    private int mFeaturePos;

    /**
     * Setup order matters: units first, then state from the bundle or the intent, then the job,
     * the map and location updates. A restored stakeout mode is re-applied last, once the views
     * exist.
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
        // The unit preference is stored as a string, so it is parsed here. The default is "0", and
        // a non-numeric value throws NumberFormatException.
        final int units = Integer.parseInt(sharedPref.getString("l_units", "0"));

        // Initialize distance units and formatting
        mDistanceUnits = new LinearUnits(this);
        mDistanceUnits.set(units);
        // Units for longer distance
        mLongDistanceUnits = new LinearUnits(this);
        // The long-distance unit and the stakeout scale follow the short unit: 0 pairs with 3, and
        // 1 or 2 pair with 4. Any other value skips all three setters.
        switch (units) {
            case 0:
                mLongDistanceUnits.set(3);
                mStakeoutView.setExtent(1.25f);
                mStakeoutView.setStep(0.5f);
                break;
            case 1:
            case 2:
                mLongDistanceUnits.set(4);
                mStakeoutView.setExtent(3.5f);
                mStakeoutView.setStep(1.0f);
                break;
        }
        // Pass the units to the nav view
        mNavView.setDistanceUnits(mDistanceUnits.getName());
        mNavView.setLongDistanceUnits(mLongDistanceUnits.getName());
        mStakeoutView.setDistanceUnits(mDistanceUnits.getName());

        // The bundle takes precedence over the intent, so a recreated activity keeps the feature
        // reached with next/previous rather than the one it was launched with.
        if (savedInstanceState != null) {
            // On resume after Activity recreated
            mJobName = savedInstanceState.getString(JOB_NAME);
            mLayerIndex = savedInstanceState.getInt(LAYER_INDEX);
            mFeatureId = savedInstanceState.getLong(FEATURE_ID);
            mStakeout = savedInstanceState.getBoolean(STAKEOUT);
            mStakeoutHeading = savedInstanceState.getFloat(STAKEOUT_HEADING);
        } else {
            // Normal start

            // Get preferences or information from intent
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            // Get job name from intent. If not available, get from preferences
            Intent intent = getIntent();
            mJobName = intent.getStringExtra(EXTRA_JOB_NAME);
            if (mJobName == null) {
                mJobName = pref.getString(JOB_NAME, null);
            }
            // Get layer index
            mLayerIndex = intent.getIntExtra(EXTRA_LAYER_INDEX, pref.getInt(LAYER_INDEX, 0));
            // Get feature ID, if available
            mFeatureId = intent.getLongExtra(EXTRA_FEATURE_ID, pref.getLong(FEATURE_ID, -1));
        }

        // Load the job
        mGisData = GisData.open(mJobName, this);
        if (mGisData != null) {
            // An out-of-range layer index closes the screen before the map adapter, the map data
            // and location updates are set up.
            if (mLayerIndex >= mGisData.getLayerCount()) {
                finish();
                return;
            }
            // Get layer of existing features
            mLayer = mGisData.getLayer(mLayerIndex);
        }
        // With no job or layer there is nothing to navigate to, so the screen closes.
        if (mLayer == null) {
            finish();
            return;
        }

        // Get map for navigation
        mMapAdapter = new GMapNavAdapter(this);
        // The job is opened a second time for the map adapter. mGisData keeps the layer that
        // navigation iterates over.
        mMapData = GisData.open(mJobName, this);

        // Get location manager
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Register for location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }

        // Stakeout mode saved in the bundle must hide the map again. The restored mStakeoutHeading
        // stays the reference.
        if (mStakeout) {
            enableStakeout(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Update the map with layers included in the job
        if (mMapData != null) {
            mMapAdapter.dataChanged(mMapData);
        }

        // This walks the layer to find mFeatureId, so mFeaturePos ends as its zero-based index,
        // which movePrev, moveNext and isFirstFeature rely on. If the id is not found, the loop
        // ends with feature null and no destination is set.
        GisFeature feature = mLayer.getFirstFeature();
        mFeaturePos = 0;
        if (feature != null) {
            if (mFeatureId >= 0) {
                // Get currently selected feature
                do {
                    if (mFeatureId == feature.getId()) {
                        // Got it
                        if (feature.getGeometry() != null) {
                            setDestination(feature.getGeometry());
                            setTitle(feature);
                        }
                        break;
                    }
                    feature = mLayer.getNextFeature();
                    mFeaturePos++;
                }
                while (feature != null);
            } else {
                // Very first feature
                mFeatureId = feature.getId();
                // Set destination to the very first feature
                if (feature.getGeometry() != null) {
                    setDestination(feature.getGeometry());
                    setTitle(feature);
                }
            }
        }
    }

    /**
     * The stakeout flag and heading survive only through this bundle. onStop keeps just the job,
     * layer and feature in preferences.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(JOB_NAME, mJobName);
        savedInstanceState.putInt(LAYER_INDEX, mLayerIndex);
        savedInstanceState.putLong(FEATURE_ID, mFeatureId);
        savedInstanceState.putBoolean(STAKEOUT, mStakeout);
        savedInstanceState.putFloat(STAKEOUT_HEADING, mStakeoutHeading);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Preserve current state
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(JOB_NAME, mJobName);
        editor.putInt(LAYER_INDEX, mLayerIndex);
        editor.putLong(FEATURE_ID, mFeatureId);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nav, menu);
        return true;
    }

    private boolean isFirstFeature() {
        return mFeaturePos == 0;
    }

    /**
     * A null feature leaves the selection unchanged. Choosing a feature with geometry always
     * leaves stakeout mode, because the captured heading belongs to the old target.
     * invalidateOptionsMenu re-runs onPrepareOptionsMenu so next/previous reflect the new
     * position.
     */
    private void setFeature(GisFeature feature) {
        if (feature != null) {
            mFeatureId = feature.getId();
            if (feature.getGeometry() != null) {
                setDestination(feature.getGeometry());
                setTitle(feature);
                invalidateOptionsMenu();

                // Stop stakeout
                enableStakeout(false);
                mStakeout = false;
            }
        }
    }

    private void movePrev() {
        // Both moves re-walk the layer from its first feature, counting steps to reach the wanted
        // position.
        mLayer.resetSpatialFilter();
        GisFeature feature = mLayer.getFirstFeature();
        // Get to currently selected feature
        int i = 0;
        // This takes mFeaturePos - 1 steps. Example: at position 3 it takes two steps and lands on
        // index 2. At position 0 or 1 the loop does not run and the first feature is chosen, with
        // position 0.
        while (feature != null && i < mFeaturePos - 1) {
            feature = mLayer.getNextFeature();
            i++;
            mIsFirstFeature = false;
        }
        setFeature(feature);
        mFeaturePos = i;
        mIsLastFeature = mLayer.isLastFeature();
    }

    private void moveNext() {
        mLayer.resetSpatialFilter();
        GisFeature feature = mLayer.getFirstFeature();
        int i = 0;
        // This takes mFeaturePos + 1 steps. Example: at position 2 it takes three steps and lands
        // on index 3. Past the end, feature is null and setFeature keeps the old selection.
        while (feature != null && i < mFeaturePos + 1) {
            feature = mLayer.getNextFeature();
            i++;
        }

        setFeature(feature);
        mFeaturePos = i;
        // The flag is read from the layer cursor after the walk, as in movePrev.
        mIsLastFeature = mLayer.isLastFeature();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_update:
                UpdateAttributes();
                return true;
            case R.id.action_next:
                moveNext();
                return true;
            case R.id.action_previous:
                movePrev();
                return true;
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disable some menu items depending on conditions
        super.onPrepareOptionsMenu(menu);
        // Disable "Move to the next feature" at the end of the list
        // Disable "Move to the previous feature" at the beginning of the list
        MenuItem miNext = menu.findItem(R.id.action_next);
        MenuItem miPrev = menu.findItem(R.id.action_previous);
        // mFeatureId < 0 means nothing is selected, so update is disabled as well.
        if (mFeatureId < 0) {
            // No feature selected
            MenuItem miUpd = menu.findItem(R.id.action_update);
            miUpd.setEnabled(false);
            miNext.setEnabled(false);
            miPrev.setEnabled(false);
        } else {
            miNext.setEnabled(!mIsLastFeature);
            miPrev.setEnabled(!isFirstFeature());
        }

        return true;
    }

    private void UpdateAttributes() {
        Intent intent;
        // Geometry type 1 is handled by the point logging screen
        if (mLayer.getGeometryType() == 1) {
            // An existing feature is opened with NEW_FEATURE set to false and the selected
            // mFeatureId.
            intent = new Intent(this, PointLoggingActivity.class);
            intent.putExtra(EXTRA_JOB_NAME, mJobName);
            intent.putExtra(EXTRA_LAYER_INDEX, mLayerIndex);
            intent.putExtra(EXTRA_FEATURE_ID, mFeatureId);
            intent.putExtra("com.renveren.mobilemapperfield.NEW_FEATURE", false);
            startActivity(intent);
        } else {
            intent = new Intent(this, UpdateAttributesActivity.class);
            intent.putExtra(EXTRA_JOB_NAME, mJobName);
            intent.putExtra(EXTRA_LAYER_INDEX, mLayerIndex);
            intent.putExtra(EXTRA_FEATURE_ID, mFeatureId);
            startActivity(intent);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are ignored until a feature with geometry has given a destination.
        if (mFeatureId < 0) {
            return;
        }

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
                // Arrow angle relative to the direction of travel, in degrees. bearingTo gives
                // -180..180 and getBearing gives 0..360 (0 without a bearing), so the value lies
                // in (-540, 180]. Example: target 90 with heading 30 gives 60.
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

    /**
     * Sets the destination to the first point of the geometry.
     *
     * @param geometry feature geometry
     */
    private void setDestination(GisGeometry geometry) {
        // The Location object is created once and reused for every destination.
        if (mDestination == null) {
            mDestination = new Location(LocationManager.GPS_PROVIDER);
        }

        // Only the first point is used, so a line or area is targeted at its first vertex.
        GisPoint point = geometry.getFirstPoint();
        mDestination.setLatitude(point.getLatitude());
        mDestination.setLongitude(point.getLongitude());
        mMapAdapter.setMarker(point.getLatitude(), point.getLongitude());
    }

    private void setTitle(GisFeature feature) {
        // The title comes from attribute 0, and its type code selects the getter. Unlisted types
        // and a null date give an empty title. Numbers use Java string conversion, for example 2.5
        // becomes "2.5".
        int titleAttributeType = mLayer.getAttributeType(0);
        String title = "";

        // Title is built from the first attribute according to its type
        switch (titleAttributeType) {
            case 5:
                boolean val = feature.getAttributeBooleanValue(0);
                if (val) {
                    title += getString(R.string.yes);
                } else {
                    title += getString(R.string.no);
                }
                break;
            case 2:
                title += feature.getAttributeNumericValue(0);
                break;
            case 3:
                double val_double = feature.getAttributeDecimalValue(0);
                title += val_double;
                break;
            case 4:
                DateFormat df = DateFormat.getDateInstance();
                Date val_date = feature.getAttributeDateValue(0);
                if (val_date != null) {
                    title += df.format(val_date);
                }
                break;
            case 1:
            case 6:
                // Through string concatenation, a null text value becomes "null".
                String val_string = feature.getAttributeTextValue(0);
                title += val_string;
                break;
            default:
                break;
        }

        setTitle(title);
    }

    private void updateStakeoutView(Location location, double distance) {
        // theta is the bearing from the destination to the current position, measured against the
        // heading captured when stakeout began, and then converted to radians.
        double theta = mDestination.bearingTo(location) - mStakeoutHeading;
        theta = theta * Math.PI / 180;
        // sin gives the offset across the reference heading and cos the offset along it, both in
        // meters, then shown in the user's units. Example: 0.8 m at 90 degrees gives 0.8 and about 0.
        double offNsVal = distance * Math.sin(theta);
        double offNsDist = offNsVal;
        double offNsDistFt = distance * Math.cos(theta);
        mStakeoutView.update(mDistanceUnits.fromMeters(offNsDist), mDistanceUnits.fromMeters(offNsDistFt));
    }

    /**
     * The map, scale bar, touch detector and nav view share one visibility, and the stakeout view
     * takes the opposite. mStakeout is not changed here; callers set it.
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
