package com.renveren.mobilemapperfield;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.renveren.mobilemapperfield.Pandora.DeviceId;

/**
 * Screen for logging a point feature. Start averages the accepted GPS fixes, then stores the point
 * with its attributes and the GPS attributes of the last accepted fix. Map instead takes a point
 * picked on the map, which Save stores. With NEW_FEATURE false the feature FEATURE_ID gets the new
 * position and attributes; otherwise a new feature is added, pre-filled from FEATURE_ID when given
 * (Repeat). Averaging time, position filter and antenna height are the ones line logging keeps in
 * the "shared" preferences; they can be changed here before Start and are stored at once.
 * Two-distance offset takes the first distance here and, once averaging ends, the bearing from
 * TwoDistanceOffsetActivity. On a Trotter device Start averages through TrotterLoggingActivity.
 */
public class PointLoggingActivity extends LoggingActivity implements
        StopAveragingDialog.Listener,
        AveragingTimeDialog.Listener,
        AntennaHeightDialog.Listener,
        PositionFilterDialog.Listener
{
    private static final int REQUEST_OFFSET = 1;
    private static final int REQUEST_FIRST_DISTANCE = 2;
    private static final int REQUEST_TWO_DISTANCE_OFFSET = 3;
    private static final int REQUEST_MAPPING = 4;
    private static final int REQUEST_TROTTER_LOGGING = 5;

    private static final int AVERAGING_NOT_STARTED = 0;
    private static final int AVERAGING_IN_PROGRESS = 1;
    private static final int AVERAGING_FINISHED = 2;

    /**
     * Keys for saving and restoring instance state.
     */
    private static final String KEY_AVERAGING_STATUS = "averaging_status";
    private static final String KEY_AVERAGING_COUNT = "averaging_count";
    private static final String KEY_SUM_LATITUDE = "sum_latitude";
    private static final String KEY_SUM_LONGITUDE = "sum_longitude";
    private static final String KEY_SUM_ALTITUDE = "sum_altitude";
    private static final String KEY_LAST_LOCATION = "last_location";
    private static final String KEY_OFFSET_BEARING = "offset_bearing";
    private static final String KEY_OFFSET_DISTANCE = "offset_distance";
    private static final String KEY_VERTICAL_OFFSET = "vertical_offset";
    private static final String KEY_TWO_DISTANCE_OFFSET = "two_distance_offset";
    private static final String KEY_MAPPED = "mapped";
    private static final String KEY_MAPPED_LATITUDE = "mapped_latitude";
    private static final String KEY_MAPPED_LONGITUDE = "mapped_longitude";

    /**
     * Number of fixes to average, plus one: averaging ends after mAveragingTime + 1 accepted fixes,
     * as in LineLoggingService. With 0 the fix shown when Start is chosen is stored.
     */
    private int mAveragingTime;
    private int mAveragingStatus = AVERAGING_NOT_STARTED;
    private int mAveragingCount = 0;
    private double mSumLatitude = 0;
    private double mSumLongitude = 0;
    private double mSumAltitude = 0;
    /**
     * The last fix that entered the average. The GPS attributes are taken from it.
     */
    private Location mLastLocation = null;

    /**
     * Filter limits and antenna height are in user units, like the values line logging stores.
     */
    private float mPositionFilterAccuracy;
    private float mPositionFilterVerticalAccuracy;
    private float mAntennaHeight;

    /**
     * Offset from the averaged position: bearing in degrees, distances in user units, as
     * PointOffsetActivity edits them. A distance of 0 means no horizontal offset.
     */
    private double mOffsetBearing = 0.0;
    private double mOffsetDistance = 0.0;
    private double mVerticalOffset = 0.0;
    /**
     * Set when the offset distance is the first of a two-distance offset; the bearing then comes
     * from TwoDistanceOffsetActivity.
     */
    private boolean mTwoDistanceOffset = false;

    /**
     * Set when MappingActivity returned a point. From then on the menu offers only Save.
     */
    private boolean mMapped = false;
    private double mMappedLatitude;
    private double mMappedLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(Consts.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        mAveragingTime = prefs.getInt(Consts.KEY_AVERAGING_TIME, Consts.DEFAULT_AVERAGING_TIME);
        float defaultAccuracy = (mLinearUnits.get() == 0) ? Consts.DEFAULT_POSITION_FILTER_ACCURACY_METERS
                                                           : Consts.DEFAULT_POSITION_FILTER_ACCURACY_FEET;
        mPositionFilterAccuracy = prefs.getFloat(Consts.KEY_POSITION_FILTER_ACCURACY, defaultAccuracy);
        mPositionFilterVerticalAccuracy = prefs.getFloat(Consts.KEY_POSITION_FILTER_VERTICAL_ACCURACY, defaultAccuracy);
        mAntennaHeight = AppSettings.getAntennaHeight(prefs);

        if (savedInstanceState != null)
        {
            mAveragingStatus = savedInstanceState.getInt(KEY_AVERAGING_STATUS, AVERAGING_NOT_STARTED);
            mAveragingCount = savedInstanceState.getInt(KEY_AVERAGING_COUNT, 0);
            mSumLatitude = savedInstanceState.getDouble(KEY_SUM_LATITUDE, 0);
            mSumLongitude = savedInstanceState.getDouble(KEY_SUM_LONGITUDE, 0);
            mSumAltitude = savedInstanceState.getDouble(KEY_SUM_ALTITUDE, 0);
            mLastLocation = savedInstanceState.getParcelable(KEY_LAST_LOCATION);
            mOffsetBearing = savedInstanceState.getDouble(KEY_OFFSET_BEARING, 0.0);
            mOffsetDistance = savedInstanceState.getDouble(KEY_OFFSET_DISTANCE, 0.0);
            mVerticalOffset = savedInstanceState.getDouble(KEY_VERTICAL_OFFSET, 0.0);
            mTwoDistanceOffset = savedInstanceState.getBoolean(KEY_TWO_DISTANCE_OFFSET, false);
            mMapped = savedInstanceState.getBoolean(KEY_MAPPED, false);
            mMappedLatitude = savedInstanceState.getDouble(KEY_MAPPED_LATITUDE, 0.0);
            mMappedLongitude = savedInstanceState.getDouble(KEY_MAPPED_LONGITUDE, 0.0);

            if (mAveragingStatus == AVERAGING_IN_PROGRESS)
                showAveragingProgress();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_AVERAGING_STATUS, mAveragingStatus);
        outState.putInt(KEY_AVERAGING_COUNT, mAveragingCount);
        outState.putDouble(KEY_SUM_LATITUDE, mSumLatitude);
        outState.putDouble(KEY_SUM_LONGITUDE, mSumLongitude);
        outState.putDouble(KEY_SUM_ALTITUDE, mSumAltitude);
        outState.putParcelable(KEY_LAST_LOCATION, mLastLocation);
        outState.putDouble(KEY_OFFSET_BEARING, mOffsetBearing);
        outState.putDouble(KEY_OFFSET_DISTANCE, mOffsetDistance);
        outState.putDouble(KEY_VERTICAL_OFFSET, mVerticalOffset);
        outState.putBoolean(KEY_TWO_DISTANCE_OFFSET, mTwoDistanceOffset);
        outState.putBoolean(KEY_MAPPED, mMapped);
        outState.putDouble(KEY_MAPPED_LATITUDE, mMappedLatitude);
        outState.putDouble(KEY_MAPPED_LONGITUDE, mMappedLongitude);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        boolean averaging = (mAveragingStatus == AVERAGING_IN_PROGRESS);
        boolean idle = !averaging && !mMapped;

        // Without attributes a feature row cannot be stored, so Start, Map and Save are hidden,
        // as line logging hides Start.
        boolean canStore = mLayer.getAttributeCount() > 0;

        showItem(menu.findItem(R.id.action_start), idle && canStore);
        showItem(menu.findItem(R.id.action_stop), averaging);
        showItem(menu.findItem(R.id.action_cancel), averaging);
        showItem(menu.findItem(R.id.action_offset), idle);
        showItem(menu.findItem(R.id.action_two_distance_offset), idle);
        showItem(menu.findItem(R.id.action_map), idle && canStore);
        showItem(menu.findItem(R.id.action_save), mMapped && canStore);
        showItem(menu.findItem(R.id.action_averaging_time), idle);
        showItem(menu.findItem(R.id.action_antenna_height), idle);
        showItem(menu.findItem(R.id.action_position_filter), idle);

        return true;
    }

    /**
     * The logging menu is shared with the layout resources; an item it does not hold is skipped.
     */
    private void showItem(MenuItem item, boolean show)
    {
        if (item == null)
            return;
        item.setEnabled(show);
        item.setVisible(show);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.action_start:
                // The camera screen checks the fixes itself and returns their sums.
                if (DeviceId.isTrotter())
                {
                    if (areFieldsValid())
                    {
                        intent = new Intent(this, TrotterLoggingActivity.class);
                        intent.putExtra(TrotterLoggingActivity.ANT_HEIGHT, (float) mLinearUnits.toMeters(mAntennaHeight));
                        startActivityForResult(intent, REQUEST_TROTTER_LOGGING);
                    }
                    return true;
                }

                if (!mGotLocation)
                {
                    MessageBoxDialog.show(R.string.cannot_log_data, R.string.location_not_available, this);
                    return true;
                }

                // The fix accuracy is in metres and the limits in user units.
                if (mLocation.getAccuracy() > mLinearUnits.toMeters(mPositionFilterAccuracy)
                        || getVerticalAccuracy(mLocation) > mLinearUnits.toMeters(mPositionFilterVerticalAccuracy))
                {
                    MessageBoxDialog.show(R.string.cannot_log_data, R.string.insufficient_accuracy, this);
                    return true;
                }

                if (!areFieldsValid())
                    return true;

                startAveraging();
                // With no averaging the fix just checked is the point.
                if (mAveragingTime == 0)
                {
                    addFix(mLocation);
                    saveAveragedPoint();
                }
                return true;

            case R.id.action_stop:
                new StopAveragingDialog().show(getFragmentManager(), "StopAveragingDialog");
                return true;

            case R.id.action_cancel:
                stopAveraging();
                return true;

            case R.id.action_offset:
            case R.id.action_two_distance_offset:
                // For a two-distance offset the bearing is hidden: it comes later from the circles.
                boolean twoDistance = (item.getItemId() == R.id.action_two_distance_offset);
                intent = new Intent(this, PointOffsetActivity.class);
                intent.putExtra(PointOffsetActivity.EXTRA_BEARING, mOffsetBearing);
                intent.putExtra(PointOffsetActivity.EXTRA_DISTANCE, mOffsetDistance);
                intent.putExtra(PointOffsetActivity.EXTRA_VERTICAL_OFFSET, mVerticalOffset);
                intent.putExtra(PointOffsetActivity.EXTRA_HIDE_BEARING, twoDistance);
                startActivityForResult(intent, twoDistance ? REQUEST_FIRST_DISTANCE : REQUEST_OFFSET);
                return true;

            case R.id.action_map:
                intent = new Intent(this, MappingActivity.class);
                intent.putExtra(MappingActivity.EXTRA_JOB_NAME, mJobName);
                intent.putExtra(MappingActivity.EXTRA_LAYER_NAME, mLayer.getName());
                startActivityForResult(intent, REQUEST_MAPPING);
                return true;

            case R.id.action_save:
                if (!areFieldsValid())
                    return true;
                // A mapped point has no height and no GPS attributes.
                savePoint(mMappedLatitude, mMappedLongitude, 0.0, null);
                return true;

            case R.id.action_averaging_time:
                AveragingTimeDialog averagingTimeDialog = new AveragingTimeDialog();
                averagingTimeDialog.setAveragingTime(mAveragingTime);
                averagingTimeDialog.show(getFragmentManager(), "AveragingTimeDialog");
                return true;

            case R.id.action_antenna_height:
                AntennaHeightDialog antennaHeightDialog = new AntennaHeightDialog();
                antennaHeightDialog.setAntennaHeight(mAntennaHeight);
                antennaHeightDialog.show(getFragmentManager(), "AntennaHeightDialog");
                return true;

            case R.id.action_position_filter:
                PositionFilterDialog positionFilterDialog = new PositionFilterDialog();
                positionFilterDialog.setAccuracy(mPositionFilterAccuracy);
                positionFilterDialog.setVerticalAccuracy(mPositionFilterVerticalAccuracy);
                positionFilterDialog.show(getFragmentManager(), "PositionFilterDialog");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A two-distance offset left without a bearing stores nothing.
        if (requestCode == REQUEST_TWO_DISTANCE_OFFSET && resultCode != RESULT_OK)
            stopAveraging();

        if (resultCode != RESULT_OK || data == null)
            return;

        switch (requestCode)
        {
            case REQUEST_OFFSET:
            case REQUEST_FIRST_DISTANCE:
                mTwoDistanceOffset = (requestCode == REQUEST_FIRST_DISTANCE);
                mOffsetBearing = data.getDoubleExtra(PointOffsetActivity.EXTRA_BEARING, 0.0);
                mOffsetDistance = data.getDoubleExtra(PointOffsetActivity.EXTRA_DISTANCE, 0.0);
                mVerticalOffset = data.getDoubleExtra(PointOffsetActivity.EXTRA_VERTICAL_OFFSET, 0.0);
                break;

            case REQUEST_MAPPING:
                mMappedLatitude = data.getDoubleExtra(MappingActivity.EXTRA_LATITUDE, 0.0);
                mMappedLongitude = data.getDoubleExtra(MappingActivity.EXTRA_LONGITUDE, 0.0);
                mMapped = true;
                invalidateOptionsMenu();
                break;

            case REQUEST_TWO_DISTANCE_OFFSET:
                mOffsetBearing = data.getDoubleExtra(PointOffsetActivity.EXTRA_BEARING, 0.0);
                saveAveragedPoint();
                break;

            case REQUEST_TROTTER_LOGGING:
                mSumLatitude = data.getDoubleExtra(TrotterLoggingActivity.KEY_LATITUDE, 0.0);
                mSumLongitude = data.getDoubleExtra(TrotterLoggingActivity.KEY_LONGITUDE, 0.0);
                mSumAltitude = data.getDoubleExtra(TrotterLoggingActivity.KEY_ALTITUDE, 0.0);
                mAveragingCount = data.getIntExtra(TrotterLoggingActivity.KEY_LOC_COUNT, 0);
                // The last fix's GPS attributes come back under the extra names a fix carries.
                mLastLocation = new Location(LocationManager.GPS_PROVIDER);
                mLastLocation.setAccuracy(data.getFloatExtra(TrotterLoggingActivity.KEY_HOR_ACCURACY, 0));
                mLastLocation.setExtras(data.getExtras());
                saveAveragedPoint();
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        super.onLocationChanged(location);

        // The time field shows the time of the latest fix, as in line logging.
        int count = mLayer.getAttributeCount();
        for (int i = 0; i < count; i++)
        {
            if (mLayer.getAttributeType(i) == 1 && mLayer.getAttributeName(i).equals(getString(R.string.time)))
                ((TextView) mAttributeViewArray[i]).setText(getTimeAttributeValue(System.currentTimeMillis()));
        }

        if (mAveragingStatus != AVERAGING_IN_PROGRESS)
            return;

        // Fixes outside the position filter do not enter the average.
        if (location.getAccuracy() > mLinearUnits.toMeters(mPositionFilterAccuracy)
                || getVerticalAccuracy(location) > mLinearUnits.toMeters(mPositionFilterVerticalAccuracy))
            return;

        addFix(location);

        if (mAveragingCount > mAveragingTime)
        {
            saveAveragedPoint();
        }
        else
        {
            // Count 1 shows mAveragingTime remaining and 0 %, count mAveragingTime + 1 would give
            // 100 %, as on the map screen.
            mTimeRemainingView.setText(String.format(getString(R.string.time_remaining), mAveragingTime - mAveragingCount + 1));
            mProgress.setProgress(((mAveragingCount - 1) * 100) / mAveragingTime);
        }
    }

    @Override
    public void onStopAveraging()
    {
        // Ends averaging early with the fixes taken so far. Without any there is nothing to store.
        if (mAveragingStatus != AVERAGING_IN_PROGRESS)
            return;
        if (mAveragingCount > 0)
            saveAveragedPoint();
        else
            stopAveraging();
    }

    @Override
    public void onAveragingTimeSelected(DialogFragment dialog)
    {
        mAveragingTime = ((AveragingTimeDialog) dialog).getAveragingTime();
        SharedPreferences.Editor editor = getSharedPreferences(Consts.SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit();
        editor.putInt(Consts.KEY_AVERAGING_TIME, mAveragingTime);
        editor.apply();
    }

    @Override
    public void onAntennaHeightSet(DialogFragment dialog)
    {
        mAntennaHeight = ((AntennaHeightDialog) dialog).getAntennaHeight();
        SharedPreferences.Editor editor = getSharedPreferences(Consts.SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit();
        AppSettings.setAntennaHeight(editor, mAntennaHeight);
        editor.apply();
    }

    @Override
    public void onSetPositionFilter(DialogFragment dialog)
    {
        PositionFilterDialog positionFilterDialog = (PositionFilterDialog) dialog;
        mPositionFilterAccuracy = positionFilterDialog.getAccuracy();
        mPositionFilterVerticalAccuracy = positionFilterDialog.getVerticalAccuracy();

        SharedPreferences.Editor editor = getSharedPreferences(Consts.SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit();
        editor.putFloat(Consts.KEY_POSITION_FILTER_ACCURACY, mPositionFilterAccuracy);
        editor.putFloat(Consts.KEY_POSITION_FILTER_VERTICAL_ACCURACY, mPositionFilterVerticalAccuracy);
        editor.apply();

        // The status panel colours the accuracy against the new limits.
        mLocationStatus.resume(this);
    }

    /**
     * "VRMS" extra in metres; 0 when the receiver gives none, which passes the filter.
     */
    private float getVerticalAccuracy(Location location)
    {
        Bundle extras = location.getExtras();
        if (extras != null)
            return extras.getFloat("VRMS");
        return 0;
    }

    private void addFix(Location location)
    {
        mSumLatitude += location.getLatitude();
        mSumLongitude += location.getLongitude();
        mSumAltitude += location.getAltitude();
        mLastLocation = location;
        ++mAveragingCount;
    }

    private void startAveraging()
    {
        mAveragingCount = 0;
        mSumLatitude = 0;
        mSumLongitude = 0;
        mSumAltitude = 0;
        mLastLocation = null;
        mAveragingStatus = AVERAGING_IN_PROGRESS;
        mProgress.setProgress(0);
        if (mAveragingTime > 0)
            showAveragingProgress();
        invalidateOptionsMenu();
    }

    private void showAveragingProgress()
    {
        setTitle(getString(R.string.averaging));
        int remaining = (mAveragingCount == 0) ? mAveragingTime : mAveragingTime - mAveragingCount + 1;
        mTimeRemainingView.setText(String.format(getString(R.string.time_remaining), remaining));
        mTimeRemainingView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the fixes taken so far and goes back to the state before Start.
     */
    private void stopAveraging()
    {
        mAveragingStatus = AVERAGING_NOT_STARTED;
        mAveragingCount = 0;
        mSumLatitude = 0;
        mSumLongitude = 0;
        mSumAltitude = 0;
        mLastLocation = null;
        mTimeRemainingView.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mProgress.setProgress(0);
        setTitle(mLayer.getName());
        invalidateOptionsMenu();
    }

    /**
     * Stores the mean of the accepted fixes, moved by the offset along the entered bearing. The
     * height gets the vertical offset and loses the antenna height, both converted to metres.
     * A two-distance offset first takes its bearing from TwoDistanceOffsetActivity.
     */
    private void saveAveragedPoint()
    {
        double latitude = mSumLatitude / mAveragingCount;
        double longitude = mSumLongitude / mAveragingCount;
        double altitude = mSumAltitude / mAveragingCount;

        if (mTwoDistanceOffset && mAveragingStatus != AVERAGING_FINISHED)
        {
            mAveragingStatus = AVERAGING_FINISHED;
            Intent intent = new Intent(this, TwoDistanceOffsetActivity.class);
            intent.putExtra(TwoDistanceOffsetActivity.EXTRA_LATITUDE, latitude);
            intent.putExtra(TwoDistanceOffsetActivity.EXTRA_LONGITUDE, longitude);
            intent.putExtra(TwoDistanceOffsetActivity.EXTRA_DISTANCE, mOffsetDistance);
            intent.putExtra(TwoDistanceOffsetActivity.EXTRA_LAYER_NAME, mLayer.getName());
            intent.putExtra(TwoDistanceOffsetActivity.EXTRA_JOB_NAME, mJobName);
            startActivityForResult(intent, REQUEST_TWO_DISTANCE_OFFSET);
            return;
        }

        if (mOffsetDistance > 0.0)
        {
            PointOffset offset = new PointOffset(mOffsetBearing, mLinearUnits.toMeters(mOffsetDistance));
            offset.apply(latitude, longitude);
            latitude = offset.getLatitude();
            longitude = offset.getLongitude();
        }
        altitude += mLinearUnits.toMeters(mVerticalOffset) - mLinearUnits.toMeters(mAntennaHeight);

        if (!savePoint(latitude, longitude, altitude, mLastLocation))
            stopAveraging();
    }

    /**
     * Adds a new point feature, or updates FEATURE_ID when editing, then finishes. If the layer
     * refuses the feature the screen stays open.
     */
    private boolean savePoint(double latitude, double longitude, double altitude, Location location)
    {
        GisData.GisLayer.GisFeature feature;
        GisData.GisLayer.GisFeature.GisGeometry geometry;
        boolean saved;
        long featureId;

        if (mIsNewFeature)
        {
            feature = mLayer.newFeature();
            getAttributeValues(feature);
            setPredefinedAttributes(feature, location);
            // The geometry is attached before the feature is added; the feature row and its point
            // are then written together.
            geometry = feature.newGeometry(1);
            geometry.addPoint(latitude, longitude, altitude);
            feature.setGeometry(geometry);
            saved = mLayer.addFeature(feature);
            featureId = feature.getId();
        }
        else
        {
            feature = mLayer.getFeature(mFeatureId);
            getAttributeValues(feature);
            setPredefinedAttributes(feature, location);
            geometry = feature.getGeometry();
            if (geometry != null)
            {
                geometry.setPoint(latitude, longitude, altitude);
            }
            else
            {
                geometry = feature.newGeometry(1);
                geometry.addPoint(latitude, longitude, altitude);
                feature.setGeometry(geometry);
            }
            saved = mLayer.updateFeature(feature);
            featureId = mFeatureId;
        }
        feature.close();

        if (!saved)
            return false;

        setLastFeatureId(featureId);
        setLastLayerIndex(mLayerIndex);

        mAveragingStatus = AVERAGING_NOT_STARTED;
        finish();
        return true;
    }

    /**
     * Stamps the time attribute with the current time and, when a fix is given, fills satellites,
     * PDOP, status, HRMS and VRMS from it. Attributes are matched by their localized names and
     * predefined types; HRMS and VRMS are stored in metres.
     */
    private void setPredefinedAttributes(GisData.GisLayer.GisFeature feature, Location location)
    {
        Bundle extras = (location != null) ? location.getExtras() : null;
        int count = mLayer.getAttributeCount();
        for (int i = 0; i < count; i++)
        {
            String name = mLayer.getAttributeName(i);
            switch (mLayer.getAttributeType(i))
            {
                case 1: // text
                    if (name.equals(getString(R.string.time)))
                        feature.setAttributeValue(i, getTimeAttributeValue(System.currentTimeMillis()));
                    else if (name.equals(getString(R.string.status)) && extras != null)
                        feature.setAttributeValue(i, LocationStatus.getStatusName(this, extras.getInt("status")));
                    break;

                case 2: // integer
                    if (name.equals(getString(R.string.satellites)) && extras != null)
                        feature.setAttributeValue(i, extras.getInt("satellites"));
                    break;

                case 3: // decimal
                    if (location == null)
                        break;
                    if (name.equals(getString(R.string.hrms)))
                        feature.setAttributeValue(i, (double) location.getAccuracy());
                    else if (name.equals(getString(R.string.vrms)))
                        feature.setAttributeValue(i, (double) getVerticalAccuracy(location));
                    else if (name.equals(getString(R.string.pdop)) && extras != null)
                        feature.setAttributeValue(i, (double) extras.getFloat("PDOP"));
                    break;
            }
        }
    }
}
