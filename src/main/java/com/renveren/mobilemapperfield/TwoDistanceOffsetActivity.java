/*
 * Finds a target point from two measured distances: a first point and its distance come in the
 * launching Intent, and the device's GPS position becomes the second point. The second point is
 * either the latest fix or an average over mAveragingTime accepted fixes. Its distance comes back
 * from PointOffsetActivity or an earlier local broadcast. TwoDistanceOffset then intersects the
 * two circles to get a bearing from the first point, and PointOffset projects that bearing to
 * place the target marker. The mAveragingStatus state (not started, in progress, finished) decides
 * how each fix is handled and which menu actions are shown. The Done action returns the bearing to
 * the caller.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Gets GPS fixes itself as a LocationListener, and gets the early-stop request from
 * StopAveragingDialog through onStopAveraging.
 */
public class TwoDistanceOffsetActivity extends Activity implements LocationListener, StopAveragingDialog.Listener {

    public static final String EXTRA_LATITUDE = "com.renveren.mobilemapperfield.LATITUDE";
    public static final String EXTRA_LONGITUDE = "com.renveren.mobilemapperfield.LONGITUDE";
    /**
     * The same key is read three times: for the first distance in the launching Intent, for the
     * second distance in the PointOffsetActivity result, and in the MEASURED broadcast (there in
     * meters).
     */
    public static final String EXTRA_DISTANCE = "com.renveren.mobilemapperfield.DISTANCE";
    public static final String EXTRA_LAYER_NAME = "com.renveren.mobilemapperfield.LAYER_NAME";
    public static final String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";

    /**
     * Request code that onActivityResult matches for the PointOffsetActivity result.
     */
    private static final int OFFSET_REQUEST = 1;

    /**
     * Private preferences file holding the averaging count and the accuracy filters. The units
     * setting is read from the default preferences instead.
     */
    private static final String SHARED_PREFERENCES_NAME = "shared";

    private final static String KEY_AVERAGING_TIME = "averaging_time";
    private final static int DEFAULT_AVERAGING_TIME = 10;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry the second point and the
     * averaging progress across recreation.
     */
    private final static String KEY_LATITUDE2 = "latitude2";
    private final static String KEY_LONGITUDE2 = "longitude2";
    private final static String KEY_DISTANCE2 = "distance2";
    private final static String KEY_DIRECTION = "direction";

    private final static String KEY_AVERAGING_STATUS = "averaging_status";
    private final static String KEY_LOCATION_COUNT = "location_count";

    /**
     * Lifecycle of the second point; onPrepareOptionsMenu, onLocationChanged and the broadcast
     * receiver all branch on these values.
     */
    private static final int AVERAGING_NOT_STARTED = 0;
    private static final int AVERAGING_IN_PROGRESS = 1;
    private static final int AVERAGING_FINISHED = 2;

    /**
     * First circle, taken from the Intent; the distance is in the user's linear units and goes
     * through toMeters before any geometry.
     */
    private double mLatitude = 0.0;
    private double mLongitude = 0.0;
    private double mDistance = 0.0;

    /**
     * Before averaging starts, holds the latest fix. During averaging, the latitude and longitude
     * are running sums. After finishAveraging, they are divided by mLocationCount.
     */
    private double mLatitude2 = 0.0;
    private double mLongitude2 = 0.0;
    private double mDistance2 = 0.0;

    /**
     * Either 0 or 1, toggled by the flip action and passed as the last argument of
     * TwoDistanceOffset.apply.
     */
    private int mDirection = 0;

    /**
     * Set from getBearing1 after a successful intersection and returned by the Done action.
     */
    private double mBearing = 0.0;

    private GMapAdapter mMapAdapter;

    LocationStatus mLocationStatus;

    private LinearUnits mUnits;

    /**
     * Default thresholds in the user's units; every comparison converts them with toMeters first.
     */
    private final static float DEFAULT_POSITION_FILTER_ACCURACY_METERS = 100.0f;
    private final static float DEFAULT_POSITION_FILTER_ACCURACY_FEET = 300.0f;

    private final static String KEY_POSITION_FILTER_ACCURACY = "position_filter_accuracy";
    private float mPositionFilterAccuracy;

    private final static String KEY_POSITION_FILTER_VERTICAL_ACCURACY = "position_filter_vertical_accuracy";
    private float mPositionFilterVerticalAccuracy;

    /**
     * Horizontal accuracy of the last fix in meters, plus the vertical value from the "VRMS"
     * extra; both stop updating once averaging is finished.
     */
    private float mAccuracy = 0.0f;
    private float mVerticalAccuracy = 0.0f;

    /**
     * True while fixes keep arriving within LOCATION_TIMEOUT; the start action refuses to begin
     * while it is false.
     */
    boolean mGotLocation = false;

    private Handler mLocationTimeoutHandler = new Handler();

    // Location timeout 2 seconds
    private static final int LOCATION_TIMEOUT = 2000;

    /**
     * Runs only when no fix has arrived for 2 seconds, because each fix cancels and reposts it.
     */
    private Runnable mLocationTimeoutRunable = new Runnable()
    {
        @Override
        public void run()
        {
            mLocationStatus.clear();
            mGotLocation = false;
        }
    };

    /**
     * Created on first use on the map, then moved and resized in place rather than added again.
     */
    private Circle mCircle2 = null;
    private Marker mTargetPoint = null;

    private BitmapDescriptor mIcon;

    private GisData mGisData = null;

    /**
     * mAveragingTime is the number of accepted fixes to average; mLocationCount counts them
     * starting at 1.
     */
    int mAveragingTime = 0;
    int mLocationCount = 0;

    ProgressBar mProgressView;
    TextView mTimeRemainingView;

    int mAveragingStatus = AVERAGING_NOT_STARTED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_distance_offset);
        mMapAdapter = new GMapAdapter(this);

        Intent intent = getIntent();

        // Missing extras fall back to 0.0, which would put the first circle at latitude 0,
        // longitude 0 with zero radius.
        mLatitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0.0);
        mLongitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0);
        mDistance = intent.getDoubleExtra(EXTRA_DISTANCE, 0.0);

        String jobName = intent.getStringExtra(EXTRA_JOB_NAME);

        // The job is optional; without it, or if it fails to open, the map shows no job data.
        if (jobName != null) {
            mGisData = GisData.open(jobName, this);

            if (mGisData != null) {
                mMapAdapter.dataChanged(mGisData);
            }
        }

        String layerName = intent.getStringExtra(EXTRA_LAYER_NAME);

        LayerPreference layerPreference = new LayerPreference(this, true);

        String name = layerPreference.getMarkerIconName(layerName);

        PointMarkers pointMarkers = new PointMarkers(this);

        mIcon = pointMarkers.getGMapBitmap(name, this);

        mTimeRemainingView = (TextView) findViewById(R.id.time_remaining);
        mProgressView = (ProgressBar) findViewById(R.id.progress);

        mTimeRemainingView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Units are stored as a string id, so a non-numeric value makes parseInt throw here.
        String unitsId = pref.getString("l_units", "0");
        int i = Integer.parseInt(unitsId);

        mUnits = new LinearUnits(this);
        mUnits.set(i);

        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);

        mAveragingTime = sharedPref.getInt(KEY_AVERAGING_TIME, DEFAULT_AVERAGING_TIME);

        // Get position filter accuracy from shared preferences

        if (mUnits.get() == 0) {
            // The default depends on units: unit 0 gets 100, otherwise 300, which toMeters turns
            // into about 91.4 m if the unit is feet.
            mPositionFilterAccuracy = sharedPref.getFloat(KEY_POSITION_FILTER_ACCURACY, DEFAULT_POSITION_FILTER_ACCURACY_METERS);
            mPositionFilterVerticalAccuracy = sharedPref.getFloat(KEY_POSITION_FILTER_VERTICAL_ACCURACY, DEFAULT_POSITION_FILTER_ACCURACY_METERS);
        }
        else {
            mPositionFilterAccuracy = sharedPref.getFloat(KEY_POSITION_FILTER_ACCURACY, DEFAULT_POSITION_FILTER_ACCURACY_FEET);
            mPositionFilterVerticalAccuracy = sharedPref.getFloat(KEY_POSITION_FILTER_VERTICAL_ACCURACY, DEFAULT_POSITION_FILTER_ACCURACY_FEET);
        }

        // LocationStatus is registered as a separate listener on the same GPS updates, and the
        // timeout runnable clears it.
        mLocationStatus = new LocationStatus(this, this);

        LocationManager mLocationManager  = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        if (mLocationManager != null) {
            // Register the listener with the Location Manager to receive location updates
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationStatus);
            // Zero minimum time and distance, so every GPS fix reaches onLocationChanged.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }

        // The averaging count is not in the bundle because it is re-read from preferences above.
        if (savedInstanceState != null) {
            mLatitude2 = savedInstanceState.getDouble(KEY_LATITUDE2, 0.0);
            mLongitude2 = savedInstanceState.getDouble(KEY_LONGITUDE2, 0.0);
            mDistance2 = savedInstanceState.getDouble(KEY_DISTANCE2, 0.0);
            mDirection = savedInstanceState.getInt(KEY_DIRECTION, 0);
            mLocationCount = savedInstanceState.getInt(KEY_LOCATION_COUNT, 0);
            mAveragingStatus = savedInstanceState.getInt(KEY_AVERAGING_STATUS, AVERAGING_NOT_STARTED);
        }

        // Recreated mid-average: the countdown is shown again, e.g. count 10 with 4 fixes counted
        // shows 6 remaining.
        if (mAveragingStatus == AVERAGING_IN_PROGRESS) {
            setTitle(getString(R.string.averaging));
            int val = mAveragingTime - mLocationCount;
            String timeRemainingText = String.format(getString(R.string.time_remaining), val);

            mTimeRemainingView.setText(timeRemainingText);
            mTimeRemainingView.setVisibility(View.VISIBLE);

            mProgressView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putDouble(KEY_LATITUDE2, mLatitude2);
        outState.putDouble(KEY_LONGITUDE2, mLongitude2);
        outState.putDouble(KEY_DISTANCE2, mDistance2);
        outState.putInt(KEY_DIRECTION, mDirection);
        outState.putInt(KEY_LOCATION_COUNT, mLocationCount);
        outState.putInt(KEY_AVERAGING_STATUS, mAveragingStatus);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.two_distance_offset, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            Intent reply = new Intent();

            // The caller receives only the bearing, under a literal key rather than an EXTRA_
            // constant.
            reply.putExtra("com.renveren.mobilemapperfield.BEARING", mBearing);

            setResult(RESULT_OK, reply);
            finish();
        }

        else if (id == R.id.action_flip) {
            // Flipping switches the direction argument and recomputes the intersection and target
            // marker.
            if (mDirection == 0) {
                mDirection = 1;
            } else {
                mDirection = 0;
            }
            applyOffset();
        }

        else if (id == R.id.action_start) {

            boolean startAveraging = true;

            // A fix must have arrived in the last 2 seconds to start.
            if (!mGotLocation) {
                startAveraging = false;
                MessageBoxDialog.show(R.string.cannot_log_data, R.string.location_not_available, this);
            }
            else {
                // Both accuracies must pass. For example, with a 300 ft threshold (about 91.4 m),
                // a fix reporting 120 m is rejected.
                if (mAccuracy > mUnits.toMeters(mPositionFilterAccuracy)
                    || (mVerticalAccuracy > mUnits.toMeters(mPositionFilterVerticalAccuracy))) {

                    startAveraging = false;
                    MessageBoxDialog.show(R.string.cannot_log_data, R.string.insufficient_accuracy, this);
                }
            }

            if (startAveraging) {
                // With an averaging count of 0, the latest fix already in mLatitude2 and
                // mLongitude2 is used as is, and the user goes straight to entering the second
                // distance.
                if (mAveragingTime == 0) {
                    mAveragingStatus = AVERAGING_FINISHED;

                    Intent intent = new Intent(this, PointOffsetActivity.class);

                    intent.putExtra("com.renveren.mobilemapperfield.DISTANCE", mDistance2);
                    intent.putExtra("com.renveren.mobilemapperfield.HIDE_BEARING", true);
                    intent.putExtra("com.renveren.mobilemapperfield.HIDE_VERTICAL_OFFSET", true);

                    startActivityForResult(intent, OFFSET_REQUEST);

                } else {
                    setTitle(getString(R.string.averaging));
                    String timeRemainingText = String.format(getString(R.string.time_remaining), mAveragingTime);
                    mTimeRemainingView.setText(timeRemainingText);

                    mTimeRemainingView.setVisibility(View.VISIBLE);

                    mProgressView.setProgress(0);
                    mProgressView.setVisibility(View.VISIBLE);

                    // Starts at 1 so the first accepted fix shows mAveragingTime - 1 remaining in
                    // onLocationChanged.
                    mLocationCount = 1;
                    mAveragingStatus = AVERAGING_IN_PROGRESS;
                }

                // Makes onPrepareOptionsMenu run again so the menu matches the new state.
                invalidateOptionsMenu();
            }
        }

        else if (id == R.id.action_stop) {
            // The dialog reports back through onStopAveraging.
            new StopAveragingDialog().show(getFragmentManager(), "StopAveragingDialog");
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each action is shown in exactly one state: Start before averaging, Stop during it, Flip and
     * Done after it.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem startMenuItem = menu.findItem(R.id.action_start);

        startMenuItem.setEnabled(mAveragingStatus == AVERAGING_NOT_STARTED);
        startMenuItem.setVisible(mAveragingStatus == AVERAGING_NOT_STARTED);

        MenuItem stopMenuItem = menu.findItem(R.id.action_stop);
        stopMenuItem.setEnabled(mAveragingStatus == AVERAGING_IN_PROGRESS);
        stopMenuItem.setVisible(mAveragingStatus == AVERAGING_IN_PROGRESS);

        MenuItem flipMenuItem = menu.findItem(R.id.action_flip);
        flipMenuItem.setEnabled(mAveragingStatus == AVERAGING_FINISHED);
        flipMenuItem.setVisible(mAveragingStatus == AVERAGING_FINISHED);

        MenuItem doneMenuItem = menu.findItem(R.id.action_done);
        doneMenuItem.setEnabled(mAveragingStatus == AVERAGING_FINISHED);
        doneMenuItem.setVisible(mAveragingStatus == AVERAGING_FINISHED);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result other than RESULT_OK leaves the map and the second distance unchanged.
        if (requestCode == OFFSET_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {

                // The returned distance is treated as user units, like the value passed in, and
                // converted with toMeters for the circle radius.
                mDistance2 = data.getDoubleExtra(EXTRA_DISTANCE, 0.0);

                if (mCircle2 == null) {
                    mCircle2 = mMapAdapter.mapView().addCircle(new CircleOptions()
                        .center(new LatLng(mLatitude2, mLongitude2))
                        .radius(mUnits.toMeters(mDistance2))
                        .strokeColor(Color.RED));
                }
                else {
                    mCircle2.setCenter(new LatLng(mLatitude2, mLongitude2));
                    mCircle2.setRadius(mUnits.toMeters(mDistance2));
                }

                applyOffset();
            }
        }
    }

    /**
     * Converts both distances to meters and intersects the circles around the first and second
     * points. On success, it projects the first point along getBearing1 by the first distance to
     * place or move the target marker. When apply returns false there is no intersection, and the
     * state falls back to not started.
     */
    private void applyOffset()
    {
        TwoDistanceOffset offset = new TwoDistanceOffset(mUnits.toMeters(mDistance), mUnits.toMeters(mDistance2));

        if (offset.apply(mLatitude, mLongitude, mLatitude2, mLongitude2, mDirection)) {

            mBearing = offset.getBearing1();

            PointOffset pointOffset = new PointOffset(mBearing, mUnits.toMeters(mDistance));

            pointOffset.apply(mLatitude, mLongitude);

            LatLng latLng = new LatLng(pointOffset.getLatitude(), pointOffset.getLongitude());

            if (mTargetPoint == null) {
                mTargetPoint = mMapAdapter.mapView().addMarker(new MarkerOptions().position(latLng).icon(mIcon));
            } else {
                mTargetPoint.setPosition(latLng);
            }
        }
        else {

            // Going back to not started lets the next fix overwrite the second point and shows
            // Start again.
            mAveragingStatus = AVERAGING_NOT_STARTED;
            invalidateOptionsMenu();

            String s = "No intersection.";
            MessageBoxDialog.show(R.string.cannot_log_data, s, this);

        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onLocationChanged(Location location)
    {
        // Accuracy is frozen once finished, so later fixes cannot affect a completed result.
        if (mAveragingStatus != AVERAGING_FINISHED) {
            mAccuracy = location.getAccuracy();

            Bundle extras = location.getExtras();

            if (extras != null) {
                // Bundle.getFloat returns 0 when the "VRMS" key is absent, which always passes the
                // vertical filter.
                mVerticalAccuracy = extras.getFloat("VRMS");
            }
        }

        if (mAveragingStatus != AVERAGING_NOT_STARTED) {
            if (mAveragingStatus == AVERAGING_IN_PROGRESS) {
                // Fixes that fail the filter are neither summed nor counted, so averaging waits
                // for the required number of good fixes.
                if ((mAccuracy <= mUnits.toMeters(mPositionFilterAccuracy)) && (mVerticalAccuracy <= mUnits.toMeters(mPositionFilterVerticalAccuracy))) {

                    mLatitude2 += location.getLatitude();
                    mLongitude2 += location.getLongitude();

                    // Countdown with an averaging count of 3: the first accepted fix shows 2
                    // remaining and 33 percent progress, and the next shows 1 and 66.
                    int val = mAveragingTime - mLocationCount;
                    String timeRemainingText = String.format(getString(R.string.time_remaining), val);
                    mTimeRemainingView.setText(timeRemainingText);

                    mProgressView.setProgress((int) ((mLocationCount / (float) mAveragingTime) * 100));

                    // The post-increment compares the count before raising it, so finishAveraging
                    // is called on the fix whose count before increment equals mAveragingTime.
                    if (mAveragingTime == mLocationCount++) {
                        finishAveraging();
                    }
                }
            }
        }
        else {
            // Before averaging, the second point simply follows the latest fix.
            mLatitude2 = location.getLatitude();
            mLongitude2 = location.getLongitude();
        }
        mGotLocation = true;
        // Removing before reposting keeps a single pending timeout per fix stream.
        mLocationTimeoutHandler.removeCallbacks(mLocationTimeoutRunable);
        mLocationTimeoutHandler.postDelayed(mLocationTimeoutRunable, LOCATION_TIMEOUT);
    }

    /**
     * Reached either from onLocationChanged when the count is met or from the stop dialog, with
     * whatever fixes were summed so far.
     */
    private void finishAveraging()
    {
        mLatitude2 /= mLocationCount;
        mLongitude2 /= mLocationCount;

        // Set before launching PointOffsetActivity so that further fixes stop being summed and the
        // menu shows Flip and Done.
        mAveragingStatus = AVERAGING_FINISHED;

        Intent intent = new Intent(this, PointOffsetActivity.class);

        // Pre-fills the second distance, which the MEASURED broadcast may already have set; the
        // bearing and vertical offset fields are hidden.
        intent.putExtra("com.renveren.mobilemapperfield.DISTANCE", mDistance2);
        intent.putExtra("com.renveren.mobilemapperfield.HIDE_BEARING", true);
        intent.putExtra("com.renveren.mobilemapperfield.HIDE_VERTICAL_OFFSET", true);

        startActivityForResult(intent, OFFSET_REQUEST);

        setTitle(getString(R.string.title_activity_point_offset));

        mTimeRemainingView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);

        invalidateOptionsMenu();
    }

    @Override
    public void onStopAveraging()
    {
        // The guard ignores a stop request that arrives after averaging has already finished.
        if (mAveragingStatus == AVERAGING_IN_PROGRESS) {
            finishAveraging();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Both listeners registered in onCreate are removed here; the job opened in onCreate is
        // closed.
        LocationManager mLocationManager  = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationStatus);
            mLocationManager.removeUpdates(this);
        }

        if (mGisData != null) {
            mGisData.close();
        }
    }

    /**
     * The implementation of our MapAdapter class.
     */
    private class GMapAdapter extends GMapBasicAdapter {
        /**
         * Constructor.
         */
        public GMapAdapter(Activity activity)
        {
            super(activity);
        }

        /**
         * Map objects are not kept in the saved state, so once the map is ready it draws the first
         * circle. If averaging had already finished, it also rebuilds the second circle and the
         * target from the restored fields.
         */
        @Override
        public void onMapReady(GoogleMap map)
        {
            super.onMapReady(map);
            moveToLastKnownPos();

            mapView().addCircle(new CircleOptions()
                .center(new LatLng(mLatitude, mLongitude))
                .radius(mUnits.toMeters(mDistance))
                .strokeColor(Color.RED));

            if (mAveragingStatus == AVERAGING_FINISHED) {

                // Assigned directly, since in a freshly created activity mCircle2 is still null.
                mCircle2 = mMapAdapter.mapView().addCircle(new CircleOptions()
                    .center(new LatLng(mLatitude2, mLongitude2))
                    .radius(mUnits.toMeters(mDistance2))
                    .strokeColor(Color.RED));

                applyOffset();
            }
        }
    }

    // broadcast receiver
    private BroadcastReceiver mOffsetReceiver = new BroadcastReceiver() {
        // The broadcast distance arrives in meters and is stored in user units. It is accepted
        // only before averaging starts, so it can pre-fill PointOffsetActivity.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Distance broadcast
            if (mAveragingStatus == AVERAGING_NOT_STARTED) {
                mDistance2 = mUnits.fromMeters(intent.getDoubleExtra(EXTRA_DISTANCE, 0.0));
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.measured_distance_2), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed, so MEASURED broadcasts sent while paused are not
        // received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOffsetReceiver, new IntentFilter("com.renveren.mobilemapperfield.MEASURED"));
    }

    @Override
    protected void onPause()
    {
        // Unregistered before super.onPause so no broadcast is handled once the activity is
        // pausing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOffsetReceiver);
        super.onPause();
    }
}
