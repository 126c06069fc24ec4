/*
 * Averages GPS fixes while the device is held at a set tilt, then hands the sums back to the
 * caller. onCreate reads antenna height, units, accuracy filters and averaging time, then
 * registers for GPS updates and inclinometer values. onValues tracks levelling, which enables the
 * start item and cancels averaging when lost. onLocationChanged adds each fix that passes both
 * filters to running sums and, after mAveragingTime + 1 accepted fixes, writes sums, count and
 * last-fix details into the launching intent and finishes with RESULT_OK. A flag cleared 2000 ms
 * after the latest fix tells whether a fix is recent.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TrotterLoggingActivity extends Activity implements LocationListener, InclinometerConsumer {

	/**
	 * Extra keys for the launching intent: ANT_HEIGHT is read as input, the rest are written as
	 * results.
	 */
	static protected String KEY_LATITUDE = "latitude";
	static protected String KEY_LONGITUDE = "longitude";
	static protected String KEY_ALTITUDE = "altitude";
	static protected String KEY_LOC_COUNT = "count";
	static protected String KEY_HOR_ACCURACY = "accuracy";
	static protected String KEY_VRMS = "VRMS";
	static protected String KEY_LOCATION_TIME= "location_time";
	static protected String KEY_TIME = "time";
	static protected String KEY_SATELLITES= "satellites";
	static protected String KEY_PDOP= "PDOP";
	static protected String KEY_STATUS = "status";
	static protected String ANT_HEIGHT = "antenna_height";
	
	/**
	 * Status moves to IN_PROGRESS in startAveraging, back to NOT_STARTED in stopAveraging, and to
	 * FINISHED just before finish().
	 */
	private static final int AVERAGING_NOT_STARTED = 0;
	private static final int AVERAGING_IN_PROGRESS = 1;
	private static final int AVERAGING_FINISHED    = 2;
	
	/**
	 * mAveragingTime counts accepted fixes, not elapsed time; averaging ends at mAveragingTime + 1
	 * fixes.
	 */
	private int mAveragingTime = 0;
	private int mAveragingCount = 0;
	private int mAveragingStatus = AVERAGING_NOT_STARTED;
	
	/**
	 * Updated from every fix, accepted or not; the start check and the result use these latest
	 * values.
	 */
	private float mHorizontalAccuracy = 0;
	private float mVerticalAccuracy = 0;
	private int mSatellites = 0;
	private float mPdop = 0;
	private int mStatus = LocationProvider.OUT_OF_SERVICE;
	/**
	 * Returned as raw sums; the receiver divides by KEY_LOC_COUNT to get the mean.
	 */
	private double mSumLatitude;
	private double mSumLongitude;
	private double mSumAltitude;
	private long mLocationTime;
	private long mTime;
	
	/**
	 * Held in the user's linear units and converted with mUnits.toMeters before each comparison
	 * with fix accuracies in metres.
	 */
	private float mPositionFilterAccuracy;
	private float mPositionFilterVerticalAccuracy;
	
	private LinearUnits mUnits;
	
	private boolean mIsLevelled = false;
	
	TextView mTimeRemaining;
	ProgressBar mProgress;
	
	LocationStatus mLocStatus;

	private Inclinometer mInclinometer;
	
	private static final int LOCATION_TIMEOUT = 2000;
	private Handler mLocationTimeoutHandler = new Handler();
	/**
	 * True after any fix; the runnable clears it once LOCATION_TIMEOUT passes with no newer fix.
	 */
	boolean mGotLocation = false;
	
	private Runnable mLocationTimeoutRunable = new Runnable() {
		public void run() {
			mGotLocation = false;
		}
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_view_logging);
		
		CamTargetView targetView = (CamTargetView)findViewById(R.id.target);
		CamPreview preview = (CamPreview)findViewById(R.id.preview);
		targetView.setCamPreview(preview);
		
		Intent intent = getIntent();
	    float antHeight = 1.2f;
		if (intent != null) {
			antHeight = intent.getFloatExtra(ANT_HEIGHT, 1.2f);
			// A height outside 1.0 to 1.5 falls back to 1.2, so an extra of 2.0 gives 1.2.
			if (antHeight < 1.0f || antHeight > 1.5f)
				antHeight = 1.2f;
		}
		targetView.setAntHeight(antHeight);
		
		// Get current preferences
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    // Get the modes and set to the current mode
	    String mode = pref.getString("l_units", "0");
	    mUnits = new LinearUnits(this);
	    // The unit index is stored as a string, and Integer.parseInt throws if it is not numeric.
	    mUnits.set(Integer.parseInt(mode));
	    
	    // Set filter parameters
	    SharedPreferences shared = getSharedPreferences("shared", 0);
	    // The default filter is 100 when the unit index is 0 and 300 for any other index.
	    mPositionFilterAccuracy = shared.getFloat("position_filter_accuracy", mUnits.get() == 0 ? 100.0f : 300.0f);
	    mPositionFilterVerticalAccuracy = shared.getFloat("position_filter_vertical_accuracy", mUnits.get() == 0 ? 100.0f : 300.0f);
	    
	    // Get averaging time from settings
	    mAveragingTime = shared.getInt("averaging_time", 10);
		
	    mTimeRemaining = (TextView)findViewById(R.id.time_remaining);
		mProgress = (ProgressBar)findViewById(R.id.progress);
		
		// Register for location callbacks
		mLocStatus = new LocationStatus(this, this);
		LocationManager locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
		if (locMgr != null) {
			// Both listeners receive the same GPS updates; only this activity accumulates fixes.
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocStatus);
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}
		
		mTimeRemaining.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.VISIBLE);
		mInclinometer = new Inclinometer(this, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Remove location callbacks
		LocationManager locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
		if (locMgr != null) {
			locMgr.removeUpdates(mLocStatus);
			locMgr.removeUpdates(this);
		}
		mInclinometer.stop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trotter_logging, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item;
		item = menu.findItem(R.id.action_start);
		// Start is shown whenever averaging is not running but is enabled only while the device is
		// levelled.
		item.setEnabled(mAveragingStatus!=AVERAGING_IN_PROGRESS && mIsLevelled);
		item.setVisible(mAveragingStatus!=AVERAGING_IN_PROGRESS);
		
		item = menu.findItem(R.id.action_stop);
		item.setEnabled(mAveragingStatus==AVERAGING_IN_PROGRESS);
		item.setVisible(mAveragingStatus==AVERAGING_IN_PROGRESS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Cancel resets the averaging but leaves the activity open.
		case R.id.action_cancel:
			stopAveraging();
			return true;
		case R.id.action_start:
			// Requires a fix within the last 2000 ms.
			if (!mGotLocation) {
				MessageBoxDialog.show(R.string.cannot_log_data, R.string.location_not_available, this);
				return true;
			}
			// Applies the same two filters that onLocationChanged uses to accept fixes.
			if (mHorizontalAccuracy > mUnits.toMeters(mPositionFilterAccuracy) ||
					mVerticalAccuracy > mUnits.toMeters(mPositionFilterVerticalAccuracy))
				MessageBoxDialog.show(R.string.cannot_log_data, R.string.insufficient_accuracy, this);
			else 
				startAveraging();
			return true;
		case R.id.action_stop:
			stopAveraging();
			break;
		default:
			break;
		}
		return false;
	}

	public void onLocationChanged(Location location) {
		mHorizontalAccuracy = location.getAccuracy();
		// The vertical accuracy comes from the "VRMS" extra and stays 0 when the fix has no
		// extras.
		mVerticalAccuracy = 0;
		Bundle extras = location.getExtras();
		if (extras != null) mVerticalAccuracy = extras.getFloat("VRMS");
		if (mAveragingStatus == AVERAGING_IN_PROGRESS) {
			// Rejected fixes add nothing but still refresh the remaining count and progress.
			if (location.getAccuracy() <= mUnits.toMeters(mPositionFilterAccuracy) &&
					mVerticalAccuracy <= mUnits.toMeters(mPositionFilterVerticalAccuracy)) {
				mSumLatitude += location.getLatitude();
				mSumLongitude += location.getLongitude();
				mSumAltitude += location.getAltitude();
				mLocationTime = location.getTime();
				// Reset on each accepted fix, so these hold the last accepted fix's values, or 0
				// and OUT_OF_SERVICE when it has no extras.
				mSatellites = 0;
				mPdop = 0;
				mStatus = LocationProvider.OUT_OF_SERVICE;
				if (extras != null) {
					mSatellites = extras.getInt("satellites");
					mPdop = extras.getFloat("PDOP");
					mStatus = extras.getInt("status");
				}
				mTime = System.currentTimeMillis();
				mAveragingCount++;
			}
			// With mAveragingTime 10 and 4 accepted fixes, the remaining count is 7 and progress
			// is (int)(4/11*100) = 36.
			int timeRemaining = mAveragingTime - mAveragingCount + 1;
			mTimeRemaining.setText(String.format(getString(R.string.time_remaining), timeRemaining));
	        mProgress.setProgress((int)((float)mAveragingCount/(mAveragingTime + 1)*100));
			// The count rises by one per accepted fix, so an equality test is enough to catch the
			// end.
			if (mAveragingCount == mAveragingTime + 1) {
				Intent intent = getIntent();
				if (intent != null) {
					intent.putExtra(KEY_LATITUDE, mSumLatitude);
					intent.putExtra(KEY_LONGITUDE, mSumLongitude);
					intent.putExtra(KEY_ALTITUDE, mSumAltitude);
					intent.putExtra(KEY_LOC_COUNT, mAveragingCount);
					intent.putExtra(KEY_HOR_ACCURACY, mHorizontalAccuracy);
					intent.putExtra(KEY_VRMS, mVerticalAccuracy);
					intent.putExtra(KEY_LOCATION_TIME, mLocationTime);
					intent.putExtra(KEY_TIME, mTime);
					intent.putExtra(KEY_SATELLITES, mSatellites);
					intent.putExtra(KEY_PDOP, mPdop);
					intent.putExtra(KEY_STATUS, mStatus);
					setResult(RESULT_OK, intent);
				}
				// FINISHED stops further callbacks from adding fixes before the activity is
				// destroyed.
				mAveragingStatus = AVERAGING_FINISHED;
				finish();
			}
		}
		mGotLocation = true;
		// Removing the pending runnable first keeps one timeout queued, restarted from this fix.
		mLocationTimeoutHandler.removeCallbacks(mLocationTimeoutRunable);
		mLocationTimeoutHandler.postDelayed(mLocationTimeoutRunable, LOCATION_TIMEOUT);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Only the count is reset here; the sums are cleared by stopAveraging.
	 */
	private void startAveraging() {
		mAveragingStatus = AVERAGING_IN_PROGRESS;
		mAveragingCount = 0;
		setTitle(getString(R.string.averaging));
		mAveragingStatus = AVERAGING_IN_PROGRESS;
		mTimeRemaining.setText(String.format(getString(R.string.time_remaining), mAveragingTime));
		mTimeRemaining.setVisibility(View.VISIBLE);
		mProgress.setProgress(0);
		mProgress.setVisibility(View.VISIBLE);
		// Makes onPrepareOptionsMenu run again so start and stop swap.
		invalidateOptionsMenu();
	}
	
	private void stopAveraging() {
		mAveragingCount = 0;
		mSumLatitude = 0;
		mSumLongitude = 0;
		mSumAltitude = 0;
        mAveragingStatus = AVERAGING_NOT_STARTED;
		mTimeRemaining.setText("");
		mProgress.setProgress(0);
		invalidateOptionsMenu();
	}

	@Override
	public void onValues(float[] values) {
	    // values[1] and values[2] are multiplied by 180 here and divided by Math.PI below, which
	    // converts radians to degrees. For example, -0.349 becomes about -20 degrees and passes
	    // the first test.
	    double xAngle = values[1] * 180;
	    double yAngle = values[2] * 180;
		boolean isLevelled = false;
		// Levelled when the device is tilted by about -20 degrees on one axis and flat on the other
	    if (Math.abs(xAngle/Math.PI - (-20)) <= 2 && Math.abs(yAngle/Math.PI - 0) <= 2)
	    	isLevelled = true;
	    // Acts only on a change, and losing level cancels any averaging in progress.
	    if (isLevelled != mIsLevelled) {
			mIsLevelled = isLevelled;
			if (!mIsLevelled)
				stopAveraging();
			invalidateOptionsMenu();
	    }
	}
}
