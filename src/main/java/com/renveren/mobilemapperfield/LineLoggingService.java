/*
 * Runs as a started Android service that records GPS fixes as vertices into one or more open
 * features of a GIS job at the same time. Commands arrive as intent extras in onStartCommand and
 * are dispatched to start, stop, pause, resume or delete handlers. Each started feature owns one
 * slot, at the same index, in a set of parallel lists, and the m-prefixed working fields are
 * reloaded from a slot before that feature is touched. Accepted fixes are summed, averaged and
 * handed to addPoint, which writes the point to every unpaused feature and announces it by local
 * broadcast. The lists and settings are mirrored in the default SharedPreferences, so a system
 * restart with a null intent can rebuild them through restore and loadState.
 */
package com.renveren.mobilemapperfield;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Implements LocationListener itself, so the same instance is passed to requestLocationUpdates and
 * to removeUpdates in onDestroy.
 */
public class LineLoggingService extends Service implements LocationListener {
    private static final String TAG = "LineLoggingService";

    /**
     * Preference key for the service status: 1 started, 3 paused, 4 resumed. restore acts only on
     * these values, so 0 or an absent key restores nothing.
     */
    private static final String SERVICE_STATUS = "com.renveren.mobilemapperfield.line_logging.STATUS";
    /**
     * Per-feature preference keys are built by appending the feature index to a base key, for
     * example KEY_PAUSED + 0 gives "paused0".
     */
    private static final String KEY_FEATURE_COUNT = "feature_count";
    private static final String KEY_PAUSED = "paused";

    /**
     * Values for EXTRA_COMMAND; an intent without the extra reads COMMAND_UNKNOWN, which matches
     * no case in onStartCommand and does nothing.
     */
    public static final int COMMAND_UNKNOWN = 0;
    public static final int COMMAND_START   = 1;
    public static final int COMMAND_STOP    = 2;
    public static final int COMMAND_PAUSE   = 3;
    public static final int COMMAND_RESUME  = 4;
    public static final int COMMAND_DELETE  = 5;

    /**
     * These extra names also serve as SharedPreferences keys: job-level values use the name as is,
     * and per-feature values append the feature index.
     */
    public static final String EXTRA_COMMAND                    = "com.renveren.mobilemapperfield.COMMAND";
    public static final String EXTRA_JOB_NAME                   = "com.renveren.mobilemapperfield.JOB_NAME";
    public static final String EXTRA_LAYER_INDEX                = "com.renveren.mobilemapperfield.LAYER_INDEX";
    public static final String EXTRA_FEATURE_ID                 = "com.renveren.mobilemapperfield.FEATURE_ID";
    public static final String EXTRA_FEATURE_INDEX              = "com.renveren.mobilemapperfield.FEATURE_INDEX";
    public static final String EXTRA_GEOMETRY_TYPE              = "com.renveren.mobilemapperfield.GEOMETRY_TYPE";
    public static final String EXTRA_VERTEX_ID                  = "com.renveren.mobilemapperfield.VERTEX_ID";
    public static final String EXTRA_OFFSET_DIRECTION           = "com.renveren.mobilemapperfield.OFFSET_DIRECTION";
    public static final String EXTRA_OFFSET_DISTANCE            = "com.renveren.mobilemapperfield.OFFSET_DISTANCE";
    public static final String EXTRA_VERTICAL_OFFSET            = "com.renveren.mobilemapperfield.VERTICAL_OFFSET";
    public static final String EXTRA_LOGGING_INTERVAL           = "com.renveren.mobilemapperfield.LOGGING_INTERVAL";
    public static final String EXTRA_LOG_BY_DISTANCE            = "com.renveren.mobilemapperfield.LOG_BY_DISTANCE";
    public static final String EXTRA_MANUAL_LOGGING             = "com.renveren.mobilemapperfield.LOGGING_MODE";
    public static final String EXTRA_FILTER_ACCURACY            = "com.renveren.mobilemapperfield.FILTER_ACCURACY";
    public static final String EXTRA_FILTER_VERTICAL_ACCURACY   = "com.renveren.mobilemapperfield.FILTER_VERTICAL_ACCURACY";
    public static final String EXTRA_AVERAGING_TIME             = "com.renveren.mobilemapperfield.AVERAGING_TIME";

    /**
     * Extras carried by the local broadcasts that addPoint and onLocationChanged send.
     */
    public static final String EXTRA_LATITUDE                   = "com.renveren.mobilemapperfield.LATITUDE";
    public static final String EXTRA_LONGITUDE                  = "com.renveren.mobilemapperfield.LONGITUDE";
    public static final String EXTRA_AVERAGING_COUNT            = "com.renveren.mobilemapperfield.AVERAGING_COUNT";

    public static final String  LINELOGGING_CHANNEL_ID = "LineLogging channel id";
    public static final String  LINELOGGING_CHANNEL_NAME = "LineLogging channel name";
    /**
     * Feature 0 uses this id for the foreground notification; feature i uses NOTIFICATION_ID + i,
     * so three features post ids 2, 3 and 4.
     */
    private static final int    NOTIFICATION_ID = 2;

    public static final String ACTION_POINT_ADDED = "com.renveren.mobilemapperfield.POINT_ADDED";
    public static final String ACTION_DATA_CHANGED = "com.renveren.mobilemapperfield.DATA_CHANGED";
    public static final String ACTION_AVERAGING_PROGRESS = "com.renveren.mobilemapperfield.AVERAGING_PROGRESS";

    private GisData         mGisData = null;
    private Location        mCurrentLocation;
    private boolean         mManualLogging;
    /**
     * Below zero the next point is appended; zero or more makes the next addPoint replace that
     * vertex through setPoint, after which it goes back to -1. Only resumeLogging sets it.
     */
    private long            mVertexId = -1;

    /**
     * Working fields for the feature being handled; they are overwritten from the parallel lists
     * whenever another feature is processed.
     */
    private LineOffset      mOffset = null;
    private Areameter       mAreameter = null;
    private double          mVerticalOffset = 0.0;
    private GisData.RawLink mRawDataLink;
    private String          mJobName;

    /**
     * Number of active features; startLogging, stopLogging and loadState keep it equal to the size
     * of every parallel list below.
     */
    private int     mFeatureCount = 0;
    /**
     * Raw lists read back with casts; index i in each list describes the same feature, so an add
     * or remove must be done on all of them together.
     */
    private ArrayList mFeatureArray = new ArrayList();  // array of Features
    private ArrayList mGeometryArray = new ArrayList(); // array of Geometries
    private ArrayList mLayerIndexArray = new ArrayList(); // array of LayerIndexes
    private ArrayList mFeatureIdArray = new ArrayList(); // array of FeatureIds
    private ArrayList mGeometryTypeArray = new ArrayList(); // array of GeometryTypes
    private ArrayList mOffsetArray = new ArrayList();
    private ArrayList mVerticalOffsetArray = new ArrayList();
    private ArrayList mAreameterArray = new ArrayList();
    private ArrayList mPausedArray = new ArrayList(); // array of paused flags

    /**
     * Working copies of the current slot's identity and objects, filled by startLogging,
     * loadState, stopLogging and each turn of the addPoint loop.
     */
    private int                 mLayerIndex;
    private long                mFeatureId;
    private int                 mGeometryType;
    GisData.GisLayer.GisFeature          mFeature;
    GisData.GisLayer.GisFeature.GisGeometry mGeometry;
    /**
     * Fixes whose horizontal accuracy or extras "VRMS" value exceed these limits are dropped; both
     * default to 1000 when not supplied.
     */
    private double              mFilterAccuracy;
    private double              mFilterVerticalAccuracy;
    /**
     * addPoint runs once more than this many fixes are summed, so 0 records every accepted fix.
     */
    private int                 mAveragingTime = 0;
    /**
     * Running sums of accepted fixes; addPoint divides them by mAveragingCount and then clears
     * them.
     */
    private double              mSumLatitude = 0;
    private double              mSumLongitude = 0;
    private double              mSumAltitude = 0;
    private int                 mAveragingCount = 0;
    /**
     * mPaused is a service-wide pause that makes onLocationChanged drop every fix; the per-feature
     * flags in mPausedArray only make addPoint skip that feature.
     */
    private boolean             mStarted = false;
    private boolean             mPaused;

    public LineLoggingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through startService intents; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a START_STICKY service receives when the system recreates it after
        // a kill, so state is rebuilt from preferences.
        if (intent == null) {
            restore();
        }
        else {
            int command = intent.getIntExtra(EXTRA_COMMAND, COMMAND_UNKNOWN);
            switch (command) {
                case COMMAND_START:
                    // startLogging must run first so the new feature is already in the lists that
                    // storeState writes out.
                    startLogging(intent);
                    storeState(intent);
                    break;

                case COMMAND_STOP:
                    // With a null intent storeState rewrites only the status and per-feature keys,
                    // leaving the stored job-level settings in place.
                    stopLogging(intent);
                    storeState(null);
                    break;

                // Pause and resume persist only the keys they change themselves and do not call
                // storeState.
                case COMMAND_PAUSE:
                    pauseLogging(intent);
                    break;

                case COMMAND_RESUME:
                    resumeLogging(intent);
                    break;

                case COMMAND_DELETE:
                    deleteVertex(intent);
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after a kill, which leads to the
        // null-intent path above.
        return START_STICKY;
    }

    /**
     * Statuses 1 and 4 give the same result; status 3 restores every feature but keeps the
     * service-wide pause set.
     */
    private void restore() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int status = preferences.getInt(SERVICE_STATUS, 0);

        switch (status) {
            case 1: // started
                loadState();
                mStarted = true;
                mPaused = false;
                break;

            case 3: // paused
                loadState();
                mStarted = true;
                mPaused = true;
                break;

            case 4: // resume
                loadState();
                mStarted = true;
                mPaused = false;
                break;
        }

        // Notifications are reposted only when a known status was found and loadState ran.
        if (mStarted) {
            postNotifications();
        }
    }

    /**
     * Reposts one notification per feature from a single reused builder, overwriting its icon,
     * title and text on each pass. Manual logging takes the icon before the paused check, so
     * manual features never show the paused icon or text.
     */
    private void postNotifications() {
        if (mGisData == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        // From API 26 a builder needs a channel id, so the channel is created first.
        if (Build.VERSION.SDK_INT < 26) {
            builder = new NotificationCompat.Builder(this);
        } else {
            createChannel();
            builder = new NotificationCompat.Builder(this, LINELOGGING_CHANNEL_ID);
        }

        // Index 0 becomes the foreground notification and each other index i gets id
        // NOTIFICATION_ID + i, matching the ids used by startLogging, pauseLogging and
        // resumeLogging.
        for (int i = 0; i < mFeatureCount; i++) {
            int icon = R.drawable.ic_logging;
            int text = R.string.logging;
            if (mManualLogging) {
                icon = R.drawable.ic_logging_manual;
            } else if ((boolean) mPausedArray.get(i)) {
                icon = R.drawable.action_pause;
                text = R.string.paused;
            }

            builder.setSmallIcon(icon)
                    .setContentTitle(mGisData.getLayer((int) mLayerIndexArray.get(i)).getName())
                    .setContentText(getString(text));
            if (i == 0) {
                startForeground(NOTIFICATION_ID, builder.build());
            } else {
                notificationManager.notify(NOTIFICATION_ID + i, builder.build());
            }
        }
    }

    /**
     * Job-level settings come from the intent with the same defaults startLogging uses;
     * per-feature values come from the lists. Doubles are written as floats, so stored offsets
     * lose precision.
     */
    private void storeState(Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        if (intent != null) {
            editor.putString(EXTRA_JOB_NAME, intent.getStringExtra(EXTRA_JOB_NAME));
            editor.putInt(EXTRA_LAYER_INDEX, intent.getIntExtra(EXTRA_LAYER_INDEX, 0));
            editor.putLong(EXTRA_FEATURE_ID, intent.getLongExtra(EXTRA_FEATURE_ID, -1));
            editor.putFloat(EXTRA_OFFSET_DISTANCE, (float) intent.getDoubleExtra(EXTRA_OFFSET_DISTANCE, 0.0));
            editor.putInt(EXTRA_OFFSET_DIRECTION, intent.getIntExtra(EXTRA_OFFSET_DIRECTION, 0));
            editor.putFloat(EXTRA_VERTICAL_OFFSET, (float) intent.getDoubleExtra(EXTRA_VERTICAL_OFFSET, 0.0));
            editor.putFloat(EXTRA_LOGGING_INTERVAL, intent.getFloatExtra(EXTRA_LOGGING_INTERVAL, 0));
            editor.putBoolean(EXTRA_LOG_BY_DISTANCE, intent.getBooleanExtra(EXTRA_LOG_BY_DISTANCE, false));
            editor.putBoolean(EXTRA_MANUAL_LOGGING, intent.getBooleanExtra(EXTRA_MANUAL_LOGGING, false));
            editor.putInt(EXTRA_GEOMETRY_TYPE, intent.getIntExtra(EXTRA_GEOMETRY_TYPE, 2));
            editor.putFloat(EXTRA_FILTER_ACCURACY, (float) intent.getDoubleExtra(EXTRA_FILTER_ACCURACY, 1000));
            editor.putFloat(EXTRA_FILTER_VERTICAL_ACCURACY, (float) intent.getDoubleExtra(EXTRA_FILTER_VERTICAL_ACCURACY, 1000));
            editor.putInt(EXTRA_AVERAGING_TIME, intent.getIntExtra(EXTRA_AVERAGING_TIME, 0));
        }

        // Writes 3 only while the service-wide pause is set; otherwise 1, which also replaces an
        // earlier 4 from resumeLogging.
        editor.putInt(SERVICE_STATUS, mPaused ? 3 : 1);
        editor.putInt(KEY_FEATURE_COUNT, mFeatureCount);

        for (int i = 0; i < mFeatureCount; i++) {
            editor.putInt(EXTRA_LAYER_INDEX + i, (int) mLayerIndexArray.get(i));
            editor.putLong(EXTRA_FEATURE_ID + i, (long) mFeatureIdArray.get(i));
            editor.putInt(EXTRA_GEOMETRY_TYPE + i, (int) mGeometryTypeArray.get(i));
            LineOffset offset = (LineOffset) mOffsetArray.get(i);
            // A null offset removes its keys, so loadState reads distance 0 and rebuilds a null
            // offset instead of a stale one.
            if (offset != null) {
                editor.putFloat(EXTRA_OFFSET_DISTANCE + i, (float) offset.getDistance());
                editor.putInt(EXTRA_OFFSET_DIRECTION + i, offset.getDirection());
            }
            else {
                editor.remove(EXTRA_OFFSET_DISTANCE + i);
                editor.remove(EXTRA_OFFSET_DIRECTION + i);
            }
            // The list holds boxed Doubles, as added from the double field mVerticalOffset.
            Double verticalOffset = (Double) mVerticalOffsetArray.get(i);
            editor.putFloat(EXTRA_VERTICAL_OFFSET + i, verticalOffset.floatValue());
            editor.putBoolean(KEY_PAUSED + i, (boolean) mPausedArray.get(i));
        }

        editor.apply();
    }

    /**
     * Opens the job only when a name is set and no data is open yet, so later features reuse the
     * same mGisData.
     */
    private void openGeometry() {
        if ((mJobName != null) && !mJobName.isEmpty() && (mGisData == null)) {
            mGisData = GisOgr.open(mJobName, this);
        }

        if (mGisData == null) {
            return;
        }

        int layerCount = mGisData.getLayerCount();
        // An out-of-range layer index returns without touching mFeature, mGeometry or mAreameter.
        if (mLayerIndex >= layerCount) {
            return;
        }

        mFeature = mGisData.getLayer(mLayerIndex).getFeature(mFeatureId);
        // A fresh Areameter is seeded with every existing vertex, so length and area include
        // points logged before this session.
        mAreameter = new Areameter();

        mGeometry = mFeature.getGeometry();
        if (mGeometry != null) {
            GisData.GisLayer.GisFeature.GisPoint pt = mGeometry.getFirstPoint();
            for (; pt != null; pt = mGeometry.getNextPoint()) {
                mAreameter.step(pt.getLatitude(), pt.getLongitude());
            }
        }
        else {
            // the feature has no geometry yet
            mGeometry = mFeature.newGeometry(mGeometryType);
        }
    }

    /**
     * Reads mManualLogging, which callers set before calling. In manual mode both limits stay 0 so
     * every fix arrives; otherwise the interval is metres when logging by distance, or seconds
     * turned into milliseconds, so 2.5 gives minTime 2500.
     */
    private void subscribeToGps(boolean manualMode, float loggingInterval, boolean logByDistance) {
        float   minDistance = 0;
        long    minTime = 0;

        if (!mManualLogging) {
            if (logByDistance) {
                minDistance = loggingInterval;
            }
            else {
                minTime = (long) (1000 * loggingInterval);
            }
        }

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Registers this service as the listener on the GPS provider only, so updates arrive in
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
    }

    /**
     * Clears every list first so that restoring twice never doubles the slots.
     */
    private void loadState() {
        mLayerIndexArray.clear();
        mFeatureIdArray.clear();
        mGeometryTypeArray.clear();
        mFeatureArray.clear();
        mAreameterArray.clear();
        mGeometryArray.clear();
        mOffsetArray.clear();
        mVerticalOffsetArray.clear();
        mPausedArray.clear();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing job name reads as empty, and openGeometry then skips opening the job.
        mJobName = preferences.getString(EXTRA_JOB_NAME, "");
        mFeatureCount = preferences.getInt(KEY_FEATURE_COUNT, 0);

        // Each pass sets the working identity fields before openGeometry so it opens feature i,
        // then appends the results to all lists at index i.
        for (int i = 0; i < mFeatureCount; i++) {
            mLayerIndex = preferences.getInt(EXTRA_LAYER_INDEX + i, 0);
            mFeatureId = preferences.getLong(EXTRA_FEATURE_ID + i, -1);
            mGeometryType = preferences.getInt(EXTRA_GEOMETRY_TYPE + i, 2);
            openGeometry();

            mOffset = null;
            double offsetDistance = preferences.getFloat(EXTRA_OFFSET_DISTANCE + i, 0.0f);
            // Only a positive stored distance builds an offset, the same rule startLogging applies
            // to the intent.
            if (offsetDistance > 0.0) {
                int direction = preferences.getInt(EXTRA_OFFSET_DIRECTION + i, 0);
                mOffset = new LineOffset(direction, offsetDistance);
            }

            mVerticalOffset = preferences.getFloat(EXTRA_VERTICAL_OFFSET + i, 0.0f);

            mLayerIndexArray.add(mLayerIndex);
            mFeatureIdArray.add(mFeatureId);
            mGeometryTypeArray.add(mGeometryType);
            mFeatureArray.add(mFeature);
            mAreameterArray.add(mAreameter);
            mGeometryArray.add(mGeometry);
            mOffsetArray.add(mOffset);
            mVerticalOffsetArray.add(mVerticalOffset);
            mPausedArray.add(preferences.getBoolean(KEY_PAUSED + i, false));
        }

        // Job-level settings are read after the loop; openGeometry does not depend on them.
        mManualLogging = preferences.getBoolean(EXTRA_MANUAL_LOGGING, false);
        float loggingInterval = preferences.getFloat(EXTRA_LOGGING_INTERVAL, 0);
        boolean logByDistance = preferences.getBoolean(EXTRA_LOG_BY_DISTANCE, false);

        // The last stored interval and mode apply to every restored feature, since there is a
        // single GPS subscription.
        subscribeToGps(mManualLogging, loggingInterval, logByDistance);

        mFilterAccuracy = preferences.getFloat(EXTRA_FILTER_ACCURACY, 1000);
        mFilterVerticalAccuracy = preferences.getFloat(EXTRA_FILTER_VERTICAL_ACCURACY, 1000);
        mAveragingTime = preferences.getInt(EXTRA_AVERAGING_TIME, 0);
    }

    /**
     * Appends a new slot without clearing earlier ones, so each start adds another feature logged
     * in parallel. Interval, filters and averaging are service-wide, so the newest start replaces
     * them for all features.
     */
    private void startLogging(Intent intent) {
        mJobName = intent.getStringExtra(EXTRA_JOB_NAME);
        mLayerIndex = intent.getIntExtra(EXTRA_LAYER_INDEX, 0);
        mFeatureId = intent.getLongExtra(EXTRA_FEATURE_ID, -1);
        mGeometryType = intent.getIntExtra(EXTRA_GEOMETRY_TYPE, 2);
        openGeometry();
        mStarted = true;
        // Starting clears the service-wide pause, so a new feature begins receiving fixes at once.
        mPaused = false;

        mOffset = null;
        double distance = intent.getDoubleExtra(EXTRA_OFFSET_DISTANCE, 0.0);
        if (distance > 0.0) {
            int direction = intent.getIntExtra(EXTRA_OFFSET_DIRECTION, 0);
            mOffset = new LineOffset(direction, distance);
        }

        mVerticalOffset = intent.getDoubleExtra(EXTRA_VERTICAL_OFFSET, 0.0);

        float loggingInterval = intent.getFloatExtra(EXTRA_LOGGING_INTERVAL, 0);
        boolean logByDistance = intent.getBooleanExtra(EXTRA_LOG_BY_DISTANCE, false);
        mManualLogging = intent.getBooleanExtra(EXTRA_MANUAL_LOGGING, false);

        subscribeToGps(mManualLogging, loggingInterval, logByDistance);

        mFilterAccuracy = intent.getDoubleExtra(EXTRA_FILTER_ACCURACY, 1000);
        mFilterVerticalAccuracy = intent.getDoubleExtra(EXTRA_FILTER_VERTICAL_ACCURACY, 1000);
        mAveragingTime = intent.getIntExtra(EXTRA_AVERAGING_TIME, 0);

        // The raw-data link is created only once and shared by all features.
        if (mRawDataLink == null) {
            mRawDataLink = mGisData.createRawLink();
        }

        // Clearing the sums keeps fixes gathered before this start out of the next average.
        mSumLatitude = 0;
        mSumLongitude = 0;
        mSumAltitude = 0;
        mAveragingCount = 0;

        mLayerIndexArray.add(mLayerIndex);
        mFeatureIdArray.add(mFeatureId);
        mGeometryTypeArray.add(mGeometryType);
        mFeatureArray.add(mFeature);
        mAreameterArray.add(mAreameter);
        mGeometryArray.add(mGeometry);
        mOffsetArray.add(mOffset);
        mVerticalOffsetArray.add(mVerticalOffset);
        mPausedArray.add(false);
        mFeatureCount++;

        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT < 26) {
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon((mManualLogging ? R.drawable.ic_logging_manual : R.drawable.ic_logging))
                    .setContentTitle(mGisData.getLayer(mLayerIndex).getName())
                    .setContentText(getString(R.string.logging));
        } else {
            createChannel();
            builder = new NotificationCompat.Builder(this, LINELOGGING_CHANNEL_ID)
                    .setSmallIcon((mManualLogging ? R.drawable.ic_logging_manual : R.drawable.ic_logging))
                    .setContentTitle(mGisData.getLayer(mLayerIndex).getName())
                    .setContentText(getString(R.string.logging));
        }

        // The first feature makes the service foreground; the nth gets id NOTIFICATION_ID + n - 1,
        // so a second feature uses 3, matching postNotifications.
        if (mFeatureCount == 1) {
            startForeground(NOTIFICATION_ID, builder.build());
        }
        else {
            NotificationManager notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID + mFeatureCount - 1, builder.build());
        }

        Toast.makeText(getApplicationContext(), getString(R.string.logging_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops one feature chosen by EXTRA_FEATURE_INDEX, default 0; an index at or beyond
     * mFeatureCount is ignored, and with no features the service stops itself.
     */
    private void stopLogging(Intent intent) {
        if (mFeatureCount > 0) {
            int featureIndex = intent.getIntExtra(EXTRA_FEATURE_INDEX, 0);
            if (featureIndex < mFeatureCount) {
                // Loads the working fields from the slot because saveFeature and
                // setPredefinedAttributes read only those fields.
                mLayerIndex = (int) mLayerIndexArray.get(featureIndex);
                mFeatureId = (long) mFeatureIdArray.get(featureIndex);
                mGeometryType = (int) mGeometryTypeArray.get(featureIndex);
                mFeature = (GisData.GisLayer.GisFeature) mFeatureArray.get(featureIndex);
                mAreameter = (Areameter) mAreameterArray.get(featureIndex);
                mGeometry = (GisData.GisLayer.GisFeature.GisGeometry) mGeometryArray.get(featureIndex);
                mOffset = (LineOffset) mOffsetArray.get(featureIndex);
                mVerticalOffset = (double) mVerticalOffsetArray.get(featureIndex);
                saveFeature();

                Toast.makeText(getApplicationContext(), getString(R.string.logging_stopped), Toast.LENGTH_SHORT).show();
                // Removing the slot shifts later features down one index, so stopping index 1 of 3
                // moves the old index 2 to index 1.
                mLayerIndexArray.remove(featureIndex);
                mFeatureIdArray.remove(featureIndex);
                mGeometryTypeArray.remove(featureIndex);
                mFeatureArray.remove(featureIndex);
                mAreameterArray.remove(featureIndex);
                mGeometryArray.remove(featureIndex);
                mOffsetArray.remove(featureIndex);
                mVerticalOffsetArray.remove(featureIndex);
                mPausedArray.remove(featureIndex);
                mFeatureCount--;

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // All notifications are cancelled and reposted so their ids match the shifted
                // indexes.
                notificationManager.cancelAll();
                postNotifications();

                if (mFeatureCount == 0) {
                    // With no features left, stopSelf leads to onDestroy, which removes the GPS
                    // updates.
                    stopSelf();
                }
            }
        }
        else {
            stopSelf();
        }
    }

    /**
     * The geometry is set first so the attributes and updateFeature see the final shape; the
     * feature is closed last and is not used again after its slot is removed.
     */
    private void saveFeature() {
        mFeature.setGeometry(mGeometry);
        setPredefinedAttributes();
        mGisData.getLayer(mLayerIndex).updateFeature(mFeature);
        mFeature.close();
    }

    /**
     * Ignored while the service-wide pause is set or no feature is active.
     */
    private void pauseLogging(Intent intent) {
        if (!mPaused && (mFeatureCount > 0)) {
            int featureIndex = intent.getIntExtra(EXTRA_FEATURE_INDEX, 0);
            if (featureIndex < mFeatureCount) {
                // Read only for the notification title.
                int layerIndex = (int) mLayerIndexArray.get(featureIndex);

                // In manual mode this ends averaging early: the fixes taken so far become the
                // vertex of the feature being averaged, which addPoint then pauses, and the
                // service waits for the next resume. Neither the preferences nor the notification
                // are updated here.
                if (mManualLogging) {
                    addPoint();
                    mPaused = true;
                } else {
                    // Only this feature is skipped by addPoint; fixes keep being summed for the
                    // others.
                    mPausedArray.set(featureIndex, true);
                    NotificationCompat.Builder builder;

                    if (Build.VERSION.SDK_INT < 26) {
                        builder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.action_pause)
                                .setContentTitle(mGisData.getLayer(layerIndex).getName())
                                .setContentText(getString(R.string.paused));
                    } else {
                        createChannel();
                        builder = new NotificationCompat.Builder(this, LINELOGGING_CHANNEL_ID)
                                .setSmallIcon(R.drawable.action_pause)
                                .setContentTitle(mGisData.getLayer(layerIndex).getName())
                                .setContentText(getString(R.string.paused));
                    }

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Replaces that feature's notification in place using its index-based id.
                    notificationManager.notify(NOTIFICATION_ID + featureIndex, builder.build());
                    Toast.makeText(getApplicationContext(), getString(R.string.logging_paused), Toast.LENGTH_SHORT).show();

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(KEY_PAUSED + featureIndex, true);
                    editor.apply();
                }
            }
            else {
                // Indexes at or beyond mFeatureCount are only logged.
                Log.d(TAG, String.format("Pause Logging: Bad feature index %d", featureIndex));
            }
        }
    }

    /**
     * Clears both the feature flag and the service-wide pause. The vertex id from the intent
     * decides whether the next point is appended, when below zero, or replaces an existing vertex.
     */
    private void resumeLogging(Intent intent) {
        int featureIndex = intent.getIntExtra(EXTRA_FEATURE_INDEX, 0);
        if (featureIndex < mFeatureCount) {
            mPausedArray.set(featureIndex, false);
            mPaused = false;
            mVertexId = intent.getLongExtra(EXTRA_VERTEX_ID, -1);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            // Status 4 makes restore resume unpaused after a restart.
            editor.putInt(SERVICE_STATUS, 4);
            editor.putBoolean(KEY_PAUSED + featureIndex, false);
            editor.apply();

            if (mManualLogging) {
                // don't create a notification for manual logging
                return;
            }

            // Not reached in manual mode because of the return above.
            int layerIndex = (int) mLayerIndexArray.get(featureIndex);
            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT < 26) {
                builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_logging)
                        .setContentTitle(mGisData.getLayer(layerIndex).getName())
                        .setContentText(getString(R.string.logging));
            }
            else {
                createChannel();
                builder = new NotificationCompat.Builder(this, LINELOGGING_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_logging)
                        .setContentTitle(mGisData.getLayer(layerIndex).getName())
                        .setContentText(getString(R.string.logging));
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID + featureIndex, builder.build());

            Toast.makeText(getApplicationContext(), getString(R.string.logging_resumed), Toast.LENGTH_SHORT).show();
        }
        else {
            Log.d(TAG, String.format("Resume Logging: Bad feature index %d", featureIndex));
        }
    }

    @Override
    public void onDestroy() {
        // Stops location delivery so no callbacks reach this service once it is destroyed.
        super.onDestroy();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The service-wide pause drops fixes before they are counted, so manual mode waits here
        // until a resume.
        if (mPaused) {
            return;
        }

        // getAccuracy is in metres; a fix at 12 against a filter of 10 is dropped.
        if (location.getAccuracy() > mFilterAccuracy) {
            return;
        }

        // Without extras vrms stays 0 and always passes; Bundle.getFloat also gives 0 when "VRMS"
        // is absent.
        Bundle bundle = location.getExtras();
        float vrms = 0;
        if (bundle != null) {
            vrms = bundle.getFloat("VRMS");
        }
        if (vrms > mFilterVerticalAccuracy) {
            return;
        }

        mSumLatitude += location.getLatitude();
        mSumLongitude += location.getLongitude();
        mSumAltitude += location.getAltitude();
        ++mAveragingCount;
        // The last accepted fix is kept for its bearing and time in addPoint; it is set whenever
        // mAveragingCount is above zero.
        mCurrentLocation = location;

        // Progress is broadcast only when averaging is enabled; with averaging time 3 the counts
        // 1, 2, 3 and 4 are sent.
        if (mAveragingTime > 0) {
            Intent intent = new Intent(ACTION_AVERAGING_PROGRESS);
            intent.putExtra(EXTRA_AVERAGING_COUNT, mAveragingCount);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        // With averaging time 3 the fourth accepted fix makes the count 4 > 3, so addPoint records
        // the mean of four fixes.
        if (mAveragingCount > mAveragingTime) {
            addPoint();

            if (mManualLogging) {
                // Manual mode takes one point per resume: the service pauses itself and stores
                // status 3 so a restart stays paused.
                mPaused = true;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(SERVICE_STATUS, 3);
                editor.apply();
            }
        }
    }

    /**
     * Writes one averaged point to every unpaused feature, applying that feature's line and
     * vertical offsets, then updates its measurements and sends a broadcast.
     */
    private void addPoint() {
        // With no fixes summed there is nothing to average, for example a manual pause before any
        // fix arrived.
        if (mAveragingCount == 0) {
            return;
        }

        // For example latitudes 10.0 and 10.2 give 10.1; every feature receives the same averaged
        // point.
        double recordedLatitude = mSumLatitude / mAveragingCount;
        double recordedLongitude = mSumLongitude / mAveragingCount;
        double recordedAltitude = mSumAltitude / mAveragingCount;

        // Sums are cleared before the loop so the next average starts from zero whatever happens
        // below.
        mSumLatitude = 0;
        mSumLongitude = 0;
        mSumAltitude = 0;
        mAveragingCount = 0;

        for (int i = 0; i < mFeatureCount; i++) {
            if ((boolean) mPausedArray.get(i)) {
                // this line is paused, continue to the next one
                continue;
            }

            // Loads the slot into the working fields, which stay pointing at the last processed
            // feature after the loop.
            mOffset = (LineOffset) mOffsetArray.get(i);
            mVerticalOffset = (double) mVerticalOffsetArray.get(i);
            mGeometry = (GisData.GisLayer.GisFeature.GisGeometry) mGeometryArray.get(i);
            mAreameter = (Areameter) mAreameterArray.get(i);
            mLayerIndex = (int) mLayerIndexArray.get(i);
            mFeatureId = (long) mFeatureIdArray.get(i);
            mGeometryType = (int) mGeometryTypeArray.get(i);
            mFeature = (GisData.GisLayer.GisFeature) mFeatureArray.get(i);

            double latitude;
            double longitude;
            double altitude;

            // The line offset needs a direction of travel, so without an offset or a bearing on
            // the last fix the raw average is used.
            if (mOffset == null || !mCurrentLocation.hasBearing()) {
                latitude = recordedLatitude;
                longitude = recordedLongitude;
            } else {
                double bearing = mCurrentLocation.getBearing();
                mOffset.apply(recordedLatitude, recordedLongitude, bearing);
                latitude = mOffset.getLatitude();
                longitude = mOffset.getLongitude();
            }

            // For example altitude 120.0 with vertical offset 1.5 gives 121.5.
            if (mVerticalOffset != 0) {
                altitude = recordedAltitude + mVerticalOffset;
            } else {
                altitude = recordedAltitude;
            }

            boolean added;
            // Because mVertexId is reset inside this loop, only the first unpaused feature in a
            // call gets the replacement and any later ones append.
            if (mVertexId < 0) {
                added = mGeometry.addPoint(latitude, longitude, altitude);
            } else {
                added = mGeometry.setPoint(mVertexId, latitude, longitude, altitude);
            }

            if (added) {
                if (mRawDataLink != null) {
                    double offsetValue = 0.0;
                    double offsetBearing = 0.0;

                    if (mOffset != null) {
                        offsetValue = mOffset.getDistance();
                        offsetBearing = mOffset.getBearing();
                    }

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    // The raw record is written only when the raw_data_recording preference is on,
                    // read afresh for each point; it passes the negated vertical offset and the
                    // offset's distance and bearing.
                    if (preferences.getBoolean("raw_data_recording", false)) {
                        mRawDataLink.add(mCurrentLocation.getTime(), longitude, latitude, altitude, mAveragingTime, -mVerticalOffset, offsetValue, offsetBearing);
                    }
                }
            }

            if (mAreameter != null) {
                // An appended point extends the measurement by one step; a replaced vertex needs a
                // full recount from the stored geometry.
                if (mVertexId < 0) {
                    mAreameter.step(latitude, longitude);
                } else {
                    // recalculate areas
                    mAreameter.reset();
                    // Reads the geometry back from the feature and closes that handle after the
                    // recount; the slot's own geometry object stays open.
                    GisData.GisLayer.GisFeature.GisGeometry geom = mFeature.getGeometry();
                    if (geom != null) {
                        GisData.GisLayer.GisFeature.GisPoint p = geom.getFirstPoint();
                        for (; p != null; p = geom.getNextPoint()) {
                            mAreameter.step(p.getLatitude(), p.getLongitude());
                        }
                        geom.close();
                    }
                }
            }

            // In manual mode each feature pauses after receiving its point, and the flag is
            // persisted for restore.
            if (mManualLogging) {
                mPausedArray.set(i, true);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(KEY_PAUSED + i, true);
                editor.apply();
            }

            if (mVertexId < 0) {
                // notify the world that a new vertex has been added
                Intent intent = new Intent(ACTION_POINT_ADDED);
                intent.putExtra(EXTRA_LATITUDE, latitude);
                intent.putExtra(EXTRA_LONGITUDE, longitude);
                intent.putExtra(EXTRA_LAYER_INDEX, mLayerIndex);
                intent.putExtra(EXTRA_FEATURE_ID, mFeatureId);
                intent.putExtra(EXTRA_GEOMETRY_TYPE, mGeometryType);
                // Listeners get the new vertex id so they can later ask for it to be replaced or
                // deleted.
                intent.putExtra(EXTRA_VERTEX_ID, mGeometry.getLastPointId());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                // notify the world that the map needs to be updated
                Intent intent = new Intent(ACTION_DATA_CHANGED);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // Back to append mode after one replacement.
                mVertexId = -1;
            }
        }
    }

    /**
     * Required by LocationListener; provider status changes are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * For each layer attribute with type code 3 whose name exactly equals the localized length,
     * area or perimeter string, stores the absolute value from the current Areameter. It uses the
     * working fields, so the caller must load the slot first.
     */
    private void setPredefinedAttributes() {
        GisData.GisLayer l = mGisData.getLayer(mLayerIndex);
        int attributeCount = l.getAttributeCount();

        for (int i = 0; i < attributeCount; i++) {
            if (l.getAttributeType(i) == 3) {
                String name = l.getAttributeName(i);
                if (name.compareTo(getString(R.string.length)) == 0) {
                    mFeature.setAttributeValue(i, Math.abs(mAreameter.getLength()));
                } else if (name.compareTo(getString(R.string.area)) == 0) {
                    mFeature.setAttributeValue(i, Math.abs(mAreameter.getArea()));
                } else if (name.compareTo(getString(R.string.perimeter)) == 0) {
                    mFeature.setAttributeValue(i, Math.abs(mAreameter.getPerimeter()));
                }
            }
        }
    }

    /**
     * A negative vertex id means the last vertex of the working feature; otherwise the given
     * vertex of the feature at EXTRA_FEATURE_INDEX.
     */
    private void deleteVertex(Intent intent) {
        int featureIndex = intent.getIntExtra(EXTRA_FEATURE_INDEX, 0);
        long vertexId = intent.getLongExtra(EXTRA_VERTEX_ID, -1);

        if (vertexId < 0) {
            deleteLastVertex();
        } else {
            deleteSelectedVertex(featureIndex, vertexId);
        }
    }

    /**
     * Out-of-range indexes are ignored. After the delete the feature's measurements are recounted
     * from all remaining vertices and listeners are told to redraw.
     */
    private void deleteSelectedVertex(int featureIndex, long vertexId) {
        if (featureIndex < mFeatureCount) {
            GisData.GisLayer.GisFeature.GisGeometry g = (GisData.GisLayer.GisFeature.GisGeometry)mGeometryArray.get(featureIndex);
            g.deletePoint(vertexId);

            // re-calculate areas
            Areameter areameter = (Areameter) mAreameterArray.get(featureIndex);
            areameter.reset();
            GisData.GisLayer.GisFeature.GisGeometry geom = ((GisData.GisLayer.GisFeature) mFeatureArray.get(featureIndex)).getGeometry();
            if (geom != null) {
                GisData.GisLayer.GisFeature.GisPoint p = geom.getFirstPoint();
                for (; p != null; p = geom.getNextPoint()) {
                    areameter.step(p.getLatitude(), p.getLongitude());
                }
                geom.close();
            }

            // notify the world that the map needs to be updated
            Intent newIntent = new Intent(ACTION_DATA_CHANGED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
        }
    }

    /**
     * Acts on whatever mGeometry and mFeature last held, set by the last start, stop, restore or
     * addPoint pass. It sends no broadcast.
     */
    private void deleteLastVertex() {
        if (mGeometry != null) {
            mGeometry.deleteLastPoint();

            // re-calculate areas
            mAreameter.reset();
            GisData.GisLayer.GisFeature.GisGeometry g = mFeature.getGeometry();
            if (g != null) {
                GisData.GisLayer.GisFeature.GisPoint p = g.getFirstPoint();
                for (; p != null; p = g.getNextPoint()) {
                    mAreameter.step(p.getLatitude(), p.getLongitude());
                }
                g.close();
            }
        }
    }

    /**
     * Called before each builder on API 26 and later. Low importance keeps the channel's
     * notifications silent.
     */
    @TargetApi(26)
    private void createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel(LINELOGGING_CHANNEL_ID, LINELOGGING_CHANNEL_NAME, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        // getSystemService can return null, so the channel is registered only when a manager was
        // obtained.
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }
}
