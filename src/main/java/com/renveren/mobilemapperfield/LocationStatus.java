/*
 * Listens for GPS locations and shows each fix's quality in the activity's views: horizontal
 * accuracy, vertical RMS, PDOP, satellite count, fix status and correction age, taken from the
 * Location and its extras. Items with no value are hidden. An accuracy above its filter threshold
 * turns red. Units come from the default preferences and thresholds from the "shared" preferences.
 * resume reloads both, and clear hides everything. The context is held weakly, and update does
 * nothing once that context is gone.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LocationStatus implements LocationListener
{
    /**
     * A weak reference lets this listener outlive its context without keeping it alive. update and
     * updateStatus check it before using it.
     */
    private WeakReference<Context> mContext;

    // Android UI views
    private TextView mPositionView;
    private TextView mSatellitesView;
    private TextView mPdopView;
    private TextView mAccuracyView;
    private TextView mStatusView;
    private TextView mAgeView;
    private TextView mFilterView;
    private TextView mSatellitesTitle;
    private TextView mPdopTitle;
    private TextView mAccuracyTitle;
    private TextView mStatusTitle;
    private TextView mAgeTitle;

    // filter values
    private double mPositionFilterAccuracy;
    /**
     * Set by loadUnits. It converts accuracies for display and converts stored thresholds to
     * meters.
     */
    private LinearUnits mLinearUnits;
    private TextView mVAccuracyTitle;
    private TextView mVAccuracyView;
    /**
     * Both filter thresholds are kept in meters so they can be compared directly with Location
     * accuracy values.
     */
    private double mPositionFilterVerticalAccuracy;

    // strings
    private String mUnitString;
    private String mAccuracyString;
    private String mFilterString;

    // view color
    private int mTextColor;

    // progress bar
    private ProgressBar mProgress;
    private TextView mTimeRemainingView;

    public LocationStatus(Context context, Activity activity)
    {
        // create a weak reference to the context
        mContext = new WeakReference<Context>(context);

        // retrieve preference values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int lunits = Integer.parseInt(prefs.getString("l_units", "0"));

        // load linear units
        mLinearUnits = new LinearUnits(context);

        // load units and filter values
        loadUnits(context);
        // loadFilter reads the unit that loadUnits has just set. Keep this order, or the
        // thresholds are converted with an unset unit.
        loadFilter(context);

        // find views
        mPositionView = (TextView) activity.findViewById(R.id.position);
        mSatellitesView = (TextView) activity.findViewById(R.id.satellites);
        mPdopView = (TextView) activity.findViewById(R.id.pdop);
        mAccuracyView = (TextView) activity.findViewById(R.id.accuracy);
        mStatusView = (TextView) activity.findViewById(R.id.status);
        mAgeView = (TextView) activity.findViewById(R.id.age);
        mFilterView = (TextView) activity.findViewById(R.id.filter);
        mSatellitesTitle = (TextView) activity.findViewById(R.id.satellites_title);
        // Titles start hidden and appear only when update finds a value. The accuracy titles use
        // INVISIBLE, which keeps their space, while the others use GONE.
        mSatellitesTitle.setVisibility(View.GONE);
        mPdopTitle = (TextView) activity.findViewById(R.id.pdop_title);
        mPdopTitle.setVisibility(View.GONE);
        mAccuracyTitle = (TextView) activity.findViewById(R.id.accuracy_title);
        mAccuracyTitle.setVisibility(View.INVISIBLE);
        mVAccuracyTitle = (TextView) activity.findViewById(R.id.vrms_title);
        mVAccuracyTitle.setVisibility(View.INVISIBLE);
        mVAccuracyView = (TextView) activity.findViewById((R.id.vrms));
        mStatusTitle = (TextView) activity.findViewById(R.id.status_title);
        mStatusTitle.setVisibility(View.GONE);
        mAgeTitle = (TextView) activity.findViewById(R.id.age_title);
        mAgeTitle.setVisibility(View.GONE);

        mTimeRemainingView = (TextView) activity.findViewById(R.id.time_remaining);
        // The time-remaining view and progress bar are optional in the layout, so both are
        // null-checked before use.
        if (mTimeRemainingView != null)
            mTimeRemainingView.setVisibility(View.GONE);

        mProgress = (ProgressBar) activity.findViewById(R.id.progress);
        if (mProgress != null)
        {
            mProgress.getProgressDrawable().setColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN);
            mProgress.setVisibility(View.GONE);
        }

        mAccuracyString = context.getString(R.string.accuracy);
        mFilterString = context.getString(R.string.filter);
        // Stores the title's default colour so that update can put accuracy text back to it after
        // showing it in red.
        mTextColor = mAccuracyTitle.getCurrentTextColor();
    }

    private void loadUnits(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int lunits = Integer.parseInt(prefs.getString("l_units", "0"));
        mLinearUnits.set(lunits);
        mUnitString = mLinearUnits.getName();
    }

    private void loadFilter(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
        // The default is 100 when the unit is meters and 300 in any other unit. Stored values are
        // in display units: 300 ft becomes 300 × 0.3048 = 91.44 m.
        float paDefault = mLinearUnits.get() == LinearUnits.METERS ? 100 : 300;
        mPositionFilterAccuracy = mLinearUnits.toMeters(prefs.getFloat("position_filter_accuracy", paDefault));
        float pvaDefault = mLinearUnits.get() == LinearUnits.METERS ? 100 : 300;
        mPositionFilterVerticalAccuracy =
                mLinearUnits.toMeters(prefs.getFloat("position_filter_vertical_accuracy", pvaDefault));
    }

    @Override
    public void onLocationChanged(Location location)
    {
        update(location);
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
     * Shows or hides one title/value pair. Decimals depend on the size of the value after
     * conversion to display units.
     */
    private void updateAccuracy(TextView accuracyTitle, TextView accuracyView, float accuracy)
    {
        int visibility = View.INVISIBLE;
        // Zero or a negative accuracy means no value, so the pair is made INVISIBLE.
        if (accuracy > 0)
        {
            visibility = View.VISIBLE;
            String format = "%.0f%s";
            float acc = (float) mLinearUnits.fromMeters(accuracy);
            // In meters, 12.34 shows as "12m", 2.345 as "2.3m" and 0.1234 as "0.123m", each
            // followed by the unit label.
            if (acc >= 10)
                format = "%.0f%s";
            else if (acc >= 1)
                format = "%.1f%s";
            else
                format = "%.3f%s";
            accuracyView.setText(String.format(Locale.ENGLISH, format, acc, mUnitString));
        }

        accuracyTitle.setVisibility(visibility);
        accuracyView.setVisibility(visibility);
    }

    private void updateSats(Bundle extras)
    {
        int visibility = View.GONE;
        // Bundle.getInt gives 0 when the key is missing, so a fix without a satellite count hides
        // the pair.
        int satellites = extras.getInt("satellites");
        if (satellites > 0)
        {
            visibility = View.VISIBLE;
            mSatellitesView.setText(String.format(Locale.ENGLISH, "%d", satellites));
        }
        mSatellitesTitle.setVisibility(visibility);
        mSatellitesView.setVisibility(visibility);
    }

    private void updateStatus(Bundle extras)
    {
        int visibility = View.GONE;
        int status = extras.getInt("status");
        // If the context is gone, this returns before touching the views, so the status views keep
        // their earlier state.
        Context c = mContext.get();
        if (c == null)
            return;
        if (status > 0)
        {
            visibility = View.VISIBLE;
            mStatusView.setText(getStatusName(c, status));
        }
        mStatusTitle.setVisibility(visibility);
        mStatusView.setVisibility(visibility);
    }

    /**
     * The name of a fix status code: 1 autonomous, 2 DGPS, 4 fixed, 5 float; "" for any other.
     */
    static String getStatusName(Context c, int status)
    {
        switch (status)
        {
            case 1:
                return c.getString(R.string.status_autonomous);
            case 2:
                return c.getString(R.string.status_dgps);
            case 4:
                return c.getString(R.string.status_fixed);
            case 5:
                return c.getString(R.string.status_float);
            default:
                return "";
        }
    }

    public void update(Location location)
    {
        Context c = mContext.get();
        if (c == null)
            return;

        // Horizontal accuracy is refreshed on every fix, even when there are no extras.
        updateAccuracy(mAccuracyTitle, mAccuracyView, location.getAccuracy());

        int visibility = View.GONE;
        Bundle extras = location.getExtras();
        if (extras != null)
        {
            // hide items that don't exist
            updateSats(extras);

            // get vert rms
            float vrms = extras.getFloat("VRMS");
            // When VRMS is missing or 0, the vertical pair is not updated and keeps whatever it
            // showed before.
            if (vrms > 0)
            {
                updateAccuracy(mVAccuracyTitle, mVAccuracyView, vrms);
            }

            visibility = View.GONE;
            float pdop = extras.getFloat("PDOP");
            if (pdop > 0)
            {
                visibility = View.VISIBLE;
                mPdopView.setText(String.format(Locale.ENGLISH, "%.1f", pdop));
            }
            mPdopTitle.setVisibility(visibility);
            mPdopView.setVisibility(visibility);

            updateStatus(extras);

            // show correction age
            visibility = View.GONE;
            // The cast truncates the age, so 0.8 s becomes 0 and the age is hidden, while 2.7 s
            // shows as "2" plus the seconds label.
            int age = (int) extras.getFloat("age");
            if (age > 0)
            {
                visibility = View.VISIBLE;
                mAgeView.setText(String.format(Locale.ENGLISH, "%d%s", age, c.getString(R.string.s)));
            }
            mAgeTitle.setVisibility(visibility);
            mAgeView.setVisibility(visibility);
        }
        // Location accuracy and the threshold are both in meters. For example, 120 against a
        // threshold of 100 shows red.
        mAccuracyView.setTextColor(location.getAccuracy() > mPositionFilterAccuracy ? Color.rgb(255, 0, 0)
                : mTextColor);
        // VRMS is read again here because the earlier value exists only inside the extras block.
        // With no extras it stays 0 and is never red.
        float vrms = 0;
        Bundle bundle = location.getExtras();
        if (bundle != null)
            vrms = bundle.getFloat("VRMS");
        mVAccuracyView.setTextColor(vrms > mPositionFilterVerticalAccuracy ? Color.rgb(255, 0, 0) : mTextColor);
    }

    /**
     * Hides every item with INVISIBLE, so the layout keeps its space, and empties the filter text.
     * LoggingActivity calls this when no fix has arrived within its timeout.
     */
    public void clear()
    {
        // hide accuracy, sats, status and age
        mAccuracyTitle.setVisibility(View.INVISIBLE);
        mAccuracyView.setVisibility(View.INVISIBLE);
        mVAccuracyTitle.setVisibility(View.INVISIBLE);
        mVAccuracyView.setVisibility(View.INVISIBLE);
        mSatellitesTitle.setVisibility(View.INVISIBLE);
        mSatellitesView.setVisibility(View.INVISIBLE);
        mPdopTitle.setVisibility(View.INVISIBLE);
        mPdopView.setVisibility(View.INVISIBLE);
        mStatusTitle.setVisibility(View.INVISIBLE);
        mStatusView.setVisibility(View.INVISIBLE);
        mAgeTitle.setVisibility(View.INVISIBLE);
        mAgeView.setVisibility(View.INVISIBLE);
        mFilterView.setText("");
    }

    /**
     * Reloads units and thresholds, in the same order as the constructor, so changed preferences
     * take effect.
     */
    public void resume(Context context)
    {
        loadUnits(context);
        loadFilter(context);
    }
}
