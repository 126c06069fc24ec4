package com.renveren.mobilemapperfield;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Base screen for logging a feature. Builds the location status panel, a hidden progress bar and
 * the attribute editors, and keeps the latest GPS fix.
 */
public class LoggingActivity extends EditAttributesActivity implements LocationListener
{
    /**
     * Static values shared by all logging screens. -1 means nothing has been recorded.
     */
    public static long getLastFeatureId()
    {
        return lastFeatureId;
    }

    public static void setLastFeatureId(long id)
    {
        LoggingActivity.lastFeatureId = id;
    }

    public static int getLastLayerIndex()
    {
        return lastLayerIndex;
    }

    public static void setLastLayerIndex(int index)
    {
        LoggingActivity.lastLayerIndex = index;
    }

    protected ProgressBar mProgress;
    protected TextView mTimeRemainingView;
    protected LocationStatus mLocationStatus;
    protected long mFeatureId;
    protected boolean mIsNewFeature;

    public final static String EXTRA_FEATURE_ID = "com.renveren.mobilemapperfield.FEATURE_ID";
    public final static String EXTRA_NEW_FEATURE = "com.renveren.mobilemapperfield.NEW_FEATURE";
    double mLatitude = 0;
    double mLongitude = 0;
    double mAltitude = 0;
    Location mLocation;
    boolean mHasBearing = false;
    float mBearing = 0;
    boolean mGotLocation = false;
    private Handler mLocationTimeoutHandler = new Handler();
    /**
     * In milliseconds.
     */
    private final static int LOCATION_TIMEOUT = 2000;
    /**
     * Runs when no fix has arrived within LOCATION_TIMEOUT. Blanks the status panel and marks the
     * fix as stale.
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
    private static long lastFeatureId = -1;
    private static int lastLayerIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        // add the status status to the activity view
        layout.addView(getLayoutInflater().inflate(R.layout.location_status, null));
        // LocationStatus looks up its views through this activity, so the status layout must be
        // added to the content view first.
        mLocationStatus = new LocationStatus(this, this);

        // add time remaining to the view
        mTimeRemainingView = new TextView(this);
        mTimeRemainingView.setPadding(16, 8, 0, 0);
        mTimeRemainingView.setVisibility(View.GONE);
        layout.addView(mTimeRemainingView);

        // create progress bar
        mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                         LinearLayout.LayoutParams.WRAP_CONTENT);
        mProgress.setLayoutParams(params);
        mProgress.getProgressDrawable().setColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN);
        mProgress.setVisibility(View.GONE);
        layout.addView(mProgress);

        // add attribute text edit views and labels
        View attrLayout = createAttributeView(true, true);
        if (attrLayout != null)
            layout.addView(attrLayout);

        // get feature id and new feature flag from the intent
        Intent intent = getIntent();
        // -1 means there is no existing feature to load.
        mFeatureId = intent.getLongExtra(EXTRA_FEATURE_ID, -1);
        mIsNewFeature = intent.getBooleanExtra(EXTRA_NEW_FEATURE, true);

        // if editing an existing feature then
        // load attritute values
        if (mFeatureId >= 0)
        {
            GisData.GisLayer.GisFeature feature = mLayer.getFeature(mFeatureId);
            if (feature != null)
            {
                setAttributeValues(feature, !mIsNewFeature);
                // The feature is closed as soon as its values are copied.
                feature.close();
            }
        }

        // if capturing a new feature then
        // so some custom attribute
        // operations
        if (mIsNewFeature)
        {
            // for certain attribute types
            // set a value
            setIdAttributeValue();
        }

        // get a location manager then
        // start position updates
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Both this activity and the status panel receive every GPS fix, with no minimum time or
        // distance.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationStatus);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logging, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // stop position updates and the pending location timeout
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        locationManager.removeUpdates(mLocationStatus);
        mLocationTimeoutHandler.removeCallbacks(mLocationTimeoutRunable);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location)
    {
        mLocation = location;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mAltitude = location.getAltitude();
        mHasBearing = location.hasBearing();
        // Without a bearing in the new fix, mBearing keeps its previous value, so check
        // mHasBearing before using it.
        if (mHasBearing)
            mBearing = location.getBearing();
        mGotLocation = true;

        // timeout the mGotLocation flag after a few seconds
        mLocationTimeoutHandler.removeCallbacks(mLocationTimeoutRunable);
        mLocationTimeoutHandler.postDelayed(mLocationTimeoutRunable, LOCATION_TIMEOUT);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    /**
     * Checks mandatory attributes. Every empty one is marked with an error, but focus goes only to
     * the first. Views that are not EditText are skipped.
     */
    protected boolean areFieldsValid()
    {
        boolean is_valid = true;
        for (int index = 0; index < mLayer.getAttributeCount(); index++)
        {
            // if the attribute has a value constraint flag
            if (mLayer.isAttributeMandatory(index))
            {
                // get the edit text view
                EditText edit_text;
                try
                {
                    edit_text = (EditText) mAttributeViewArray[index];
                }
                catch (ClassCastException e)
                {
                    // skip over non-edit-text views
                    continue;
                }
                try
                {
                    // if the user has not entered a value then
                    // show a message to fill in the attribute value
                    if (edit_text.getText().toString().isEmpty())
                    {
                        // if this is the first field then
                        // set focus to this control
                        if (is_valid)
                            edit_text.requestFocus();

                        // show invalid attribute message
                        edit_text.setError(getString(R.string.should_fill_attr));

                        // overall record validity flag should be false
                        is_valid = false;
                    }
                }
                catch (ClassCastException e2)
                {
                    // skip display text edit field
                    continue;
                }
            }
        }
        return is_valid;
    }

    protected String getTimeAttributeValue(long millis)
    {
        // Uses the default time zone and zero-pads each part, for example 14:05:09.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return String.format(Locale.US, "%02d:%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    /**
     * Sets the attribute named by R.string.id_attribute_name, if it has type 2, to one more than
     * that attribute in the layer's last feature. With no features, it is set to 1.
     */
    private void setIdAttributeValue()
    {
        // set the id attribute value
        String idAttrName = getString(R.string.id_attribute_name);
        int numAttrs = mLayer.getAttributeCount();
        int id_index = 0;
        for (id_index = 0; id_index < numAttrs; id_index++)
        {
            // look for the id named attribute of an integer type
            if (0 == mLayer.getAttributeName(id_index).compareTo(idAttrName))
            {
                if (mLayer.getAttributeType(id_index) == 2)
                {
                    int maxValue = 0;
                    GisData.GisLayer.GisFeature feature = mLayer.getLastFeature();
                    if (feature != null)
                    {
                        maxValue = feature.getAttributeNumericValue(id_index);
                        feature.close();
                    }
                    ((EditText) mAttributeViewArray[id_index])
                            .setText(String.format(Locale.US, "%d", maxValue + 1));
                }
            }
        }
    }
}
