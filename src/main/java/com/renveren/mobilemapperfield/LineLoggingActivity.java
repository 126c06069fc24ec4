/*
 * Records line features for a GIS layer, in one of two ways. In the live path, the start item
 * checks the current fix against the position filter and adds a new feature to the layer. It then
 * starts LineLoggingService with every logging setting converted to meters; the stop, pause and
 * resume items send further command intents to that service. In the drawn path, a line drawn in
 * LineMappingActivity comes back as coordinate arrays, is measured with an Areameter, and is
 * stored by the save item. Settings are read from two preference stores in onCreate and written
 * back in onPause. The static status field, exposed through getStatus and setStatus, is what
 * onPrepareOptionsMenu reads to decide which items to show.
 */
package com.renveren.mobilemapperfield;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

/**
 * Implements six dialog listener interfaces; each callback copies the value chosen in its dialog
 * into the matching field, and the menu is refreshed only where item visibility depends on that
 * value.
 */
public class LineLoggingActivity extends LoggingActivity implements
        LoggingModeDialog.Listener,
        LogByDialog.Listener,
        LoggingIntervalDialog.Listener,
        AveragingTimeDialog.Listener,
        AntennaHeightDialog.Listener,
        PositionFilterDialog.Listener {

    /**
     * Filter defaults are in the user's linear unit, so the feet default is larger than the meters
     * default; they apply only when no filter value has been stored yet.
     */
    private static final float DEFAULT_POSITION_FILTER_ACCURACY_METERS = 100.0f;
    private static final float DEFAULT_POSITION_FILTER_ACCURACY_FEET = 300.0f;
    /**
     * Default averaging time, sent to the service only in manual mode.
     */
    private static final int DEFAULT_AVERAGING_TIME = 10;
    /**
     * Default intervals; the distance interval is in the user's unit and is converted to meters
     * when logging starts, while the time interval is passed on unchanged.
     */
    private static final int DEFAULT_TIME_LOGGING_INTERVAL = 5;
    private static final int DEFAULT_DISTANCE_LOGGING_INTERVAL = 5;

    /**
     * Named preference store shared by onCreate, onPause and onSetPositionFilter; the mode,
     * interval and log-by settings live instead in this activity's own getPreferences store.
     */
    private static final String SHARED_PREFERENCES_NAME = "shared";
    private static final String KEY_CONNECT_RANGEFINDER = "connect_rangefinder";
    private static final String KEY_RANGEFINDER_ADDRESS = "rangefinder_address";
    private static final String KEY_FEATURE_ID = "feature_id";
    private static final String KEY_PAUSED = "paused";
    private static final String KEY_LOGGING_MODE = "logging_mode";
    private static final String KEY_LOG_BY_DISTANCE = "log_by_distance";
    private static final String KEY_TIME_LOGGING_INTERVAL = "time_logging_interval";
    private static final String KEY_DISTANCE_LOGGING_INTERVAL = "distance_logging_interval";
    private static final String KEY_AVERAGING_TIME = "averaging_time";
    private static final String KEY_POSITION_FILTER_ACCURACY = "position_filter_accuracy";
    private static final String KEY_POSITION_FILTER_VERTICAL_ACCURACY = "position_filter_vertical_accuracy";

    /**
     * Extras are read in onCreate only when there is no saved state; EXTRA_GEOMETRY_TYPE also
     * serves as the key in the saved-state bundle.
     */
    public static final String EXTRA_FEATURE_ID = "com.renveren.mobilemapperfield.FEATURE_ID";
    public static final String EXTRA_PAUSED = "com.renveren.mobilemapperfield.PAUSED";
    public static final String EXTRA_GEOMETRY_TYPE = "com.renveren.mobilemapperfield.GEOMETRY_TYPE";

    /**
     * Request codes for onActivityResult; the offset screen is started with the literal code 1
     * instead.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 2;
    private static final int REQUEST_RANGEFINDER_ADDRESS = 3;
    private static final int REQUEST_MAPPING = 4;

    /**
     * The logging mode is sent to the service as a boolean that is true only for manual mode.
     */
    public static final int LOGGING_MODE_AUTOMATIC = 0;
    public static final int LOGGING_MODE_MANUAL = 1;
    private static final int DEFAULT_LOGGING_MODE = 0;

    /**
     * Static, so getLoggingMode can be called without an instance; onCreate reloads it from
     * preferences and onPause saves it.
     */
    private static int mLoggingMode;

    /**
     * Chooses which of the two intervals is sent on start and which one the interval dialog edits.
     */
    private boolean mLogByDistance;

    /**
     * Both intervals are kept, so switching between time and distance logging does not lose the
     * other value.
     */
    private int mTimeLoggingInterval;
    private int mDistanceLoggingInterval;

    private int mAveragingTime;

    /**
     * The flag is set by the rangefinder status broadcast and cleared by the disconnect item. The
     * address persists across sessions so the rangefinder can reconnect automatically in onCreate.
     */
    private boolean mConnectRangefinder;
    private String mRangefinderAddress;
    private float mAntennaHeight;

    /**
     * A value of -1 means no feature is in hand; onCreate loads a feature only for non-negative
     * ids.
     */
    private long mFeatureId = -1;
    private GisData.GisLayer.GisFeature mFeature = null;
    /**
     * Within this class the geometry is assigned only in the save path and cleared on stop and
     * done. addVertex adds a point only while it is non-null.
     */
    GisData.GisLayer.GisFeature.GisGeometry mGeometry = null;
    /**
     * Passed through unchanged to the service; it defaults to 2 when neither the saved state nor
     * the intent carries it.
     */
    private int mGeometryType;

    /**
     * The offset fields are kept in the user's unit; mOffset is rebuilt in meters only when the
     * offset distance is positive.
     */
    private int mOffsetDirection = 0;
    private double mOffsetDistance = 0.0;
    private double mVerticalOffset = 0.0;
    private LineOffset mOffset = null;

    /**
     * Filled from the mapping result; the two arrays pair up by index and feed both mAreameter and
     * the saved geometry.
     */
    private double mLatitudes[];
    private double mLongitudes[];
    private Areameter mAreameter;

    /**
     * Thresholds in the user's unit; they are converted to meters before being compared with a fix
     * or sent to the service.
     */
    private float mPositionFilterAccuracy;
    private float mPositionFilterVerticalAccuracy;

    private LinearUnits mUnits;

    public static final int STATUS_NOT_STARTED = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_AVERAGING = 3;

    /**
     * Static, so the state of a logging run stays visible to other code after this activity
     * finishes.
     */
    private static int mStatus;

    public static int getLoggingMode() {
        return mLoggingMode;
    }

    public static int getStatus() {
        return mStatus;
    }

    public static void setStatus(int status) {
        LineLoggingActivity.mStatus = status;
    }

    /**
     * Set once a mapped line has returned; it switches the menu to offer only the save item.
     */
    private boolean mEnableSaveOption = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First store: this activity's private preferences for the logging mode, the intervals and
        // the log-by choice.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        mLoggingMode = prefs.getInt(KEY_LOGGING_MODE, DEFAULT_LOGGING_MODE);
        mTimeLoggingInterval = prefs.getInt(KEY_TIME_LOGGING_INTERVAL, DEFAULT_TIME_LOGGING_INTERVAL);
        mDistanceLoggingInterval = prefs.getInt(KEY_DISTANCE_LOGGING_INTERVAL, DEFAULT_DISTANCE_LOGGING_INTERVAL);
        mLogByDistance = prefs.getBoolean(KEY_LOG_BY_DISTANCE, false);

        // The unit index is kept as a string in the default preferences; a value that is not an
        // integer makes parseInt throw.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int which = Integer.parseInt(prefs.getString("l_units", "0"));
        mUnits = new LinearUnits(this);
        mUnits.set(which);

        boolean paused = false;
        // Saved state takes precedence over the launching intent, so a recreated activity keeps
        // the feature it had.
        if (savedInstanceState != null)
        {
            mFeatureId = savedInstanceState.getLong(KEY_FEATURE_ID, -1);
            paused = savedInstanceState.getBoolean(KEY_PAUSED, false);
            mGeometryType = savedInstanceState.getInt(EXTRA_GEOMETRY_TYPE, 2);
        }
        else
        {
            Intent intent = getIntent();
            mFeatureId = intent.getLongExtra(EXTRA_FEATURE_ID, -1);
            paused = intent.getBooleanExtra(EXTRA_PAUSED, false);
            mGeometryType = intent.getIntExtra(EXTRA_GEOMETRY_TYPE, 2);
        }

        if (mFeatureId >= 0)
            mFeature = mLayer.getFeature(mFeatureId);

        // Second store, the named shared one, holding the rangefinder, averaging, antenna and
        // filter settings.
        prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        mConnectRangefinder = prefs.getBoolean(KEY_CONNECT_RANGEFINDER, false);
        // Reconnects only if a connection was requested and an address is stored. With Bluetooth
        // off, the user is asked to enable it, and onActivityResult then connects because the
        // address is non-null. Without an adapter nothing happens.
        if (mConnectRangefinder)
        {
            mRangefinderAddress = prefs.getString(KEY_RANGEFINDER_ADDRESS, null);
            if (mRangefinderAddress != null)
            {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    if (!adapter.isEnabled()) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
                    } else
                        connectRangefinder();
                }
            }
        }

        mAveragingTime = prefs.getInt(KEY_AVERAGING_TIME, DEFAULT_AVERAGING_TIME);

        mAntennaHeight = AppSettings.getAntennaHeight(prefs);

        // Unit 0 is meters, otherwise feet
        mPositionFilterAccuracy = prefs.getFloat(KEY_POSITION_FILTER_ACCURACY,
                mUnits.get() == 0 ? DEFAULT_POSITION_FILTER_ACCURACY_METERS : DEFAULT_POSITION_FILTER_ACCURACY_FEET);
        // The vertical filter uses the same unit-dependent default as the horizontal one.
        mPositionFilterVerticalAccuracy = prefs.getFloat(KEY_POSITION_FILTER_VERTICAL_ACCURACY,
                mUnits.get() == 0 ? DEFAULT_POSITION_FILTER_ACCURACY_METERS : DEFAULT_POSITION_FILTER_ACCURACY_FEET);
    }

    /**
     * Closes the loaded feature and stops RangefinderService, so the rangefinder connection does
     * not outlive this screen.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mFeature != null)
            mFeature.close();

        Intent intent = new Intent(this, RangefinderService.class);
        stopService(intent);
    }

    private void setupActionBar()
    {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.line_logging, menu);
        return true;
    }

    /**
     * Dispatches each menu item. Items that must leave the screen call finish; the rest return
     * true and stay.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;

            // Start runs four checks in order and aborts at the first failure: a fix exists, the
            // horizontal accuracy passes, the vertical accuracy passes, and the form fields are
            // valid.
            case R.id.action_start:
                if (!mGotLocation)
                {
                    MessageBoxDialog.show(R.string.cannot_log_data, R.string.location_not_available, this);
                    return true;
                }

                // Location.getAccuracy is in meters, so the filter is converted first; for
                // example, with meters as the unit and a filter of 100, a fix with accuracy 120 is
                // rejected.
                if (mLocation.getAccuracy() > mUnits.toMeters(mPositionFilterAccuracy))
                {
                    MessageBoxDialog.show(R.string.cannot_log_data, R.string.insufficient_accuracy, this);
                    return true;
                }

                // Vertical accuracy comes from the "VRMS" location extra. If the extra is missing,
                // getFloat yields 0, which passes any non-negative filter.
                float verticalAccuracy = 0;
                Bundle extras = mLocation.getExtras();
                if (extras != null) {
                    verticalAccuracy = extras.getFloat("VRMS");
                }
                if (verticalAccuracy > mUnits.toMeters(mPositionFilterVerticalAccuracy))
                {
                    MessageBoxDialog.show(R.string.cannot_log_data, R.string.insufficient_accuracy, this);
                    return true;
                }

                if (!areFieldsValid())
                    return true;

                // A new feature is filled with the form values and the time attribute. The service
                // is started only if the layer accepts the feature, because the service needs its
                // id.
                mFeature = mLayer.newFeature();
                getAttributeValues(mFeature);
                setPredefinedAttributes(mFeature);

                if (mLayer.addFeature(mFeature))
                {
                    mFeatureId = mFeature.getId();

                    intent = new Intent(this, LineLoggingService.class);
                    intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
                    // The layer index is copied from this activity's own launching intent,
                    // defaulting to 0.
                    intent.putExtra("com.renveren.mobilemapperfield.LAYER_INDEX", getIntent().getIntExtra("com.renveren.mobilemapperfield.LAYER_INDEX", 0));

                    intent.putExtra("com.renveren.mobilemapperfield.FEATURE_ID", mFeatureId);
                    // Example with meters as the unit: logging by distance with an interval of 5
                    // sends 5.0 meters, while logging by time sends 5 unchanged.
                    float loggingInterval = mLogByDistance ? (float)mUnits.toMeters(mDistanceLoggingInterval) : mTimeLoggingInterval;
                    intent.putExtra("com.renveren.mobilemapperfield.LOGGING_INTERVAL", loggingInterval);
                    intent.putExtra("com.renveren.mobilemapperfield.LOG_BY_DISTANCE", mLogByDistance);
                    intent.putExtra("com.renveren.mobilemapperfield.LOGGING_MODE", (mLoggingMode == LOGGING_MODE_MANUAL));
                    intent.putExtra("com.renveren.mobilemapperfield.OFFSET_DIRECTION", mOffsetDirection);
                    intent.putExtra("com.renveren.mobilemapperfield.OFFSET_DISTANCE", mUnits.toMeters(mOffsetDistance));
                    // The antenna height is subtracted from the vertical offset; with meters as
                    // the unit, an offset of 0 and a height of 2 send -2.0.
                    intent.putExtra("com.renveren.mobilemapperfield.VERTICAL_OFFSET", mUnits.toMeters(mVerticalOffset) - mUnits.toMeters(mAntennaHeight));

                    intent.putExtra("com.renveren.mobilemapperfield.FILTER_ACCURACY", mUnits.toMeters(mPositionFilterAccuracy));
                    intent.putExtra("com.renveren.mobilemapperfield.FILTER_VERTICAL_ACCURACY", mUnits.toMeters(mPositionFilterVerticalAccuracy));

                    // Automatic mode always sends 0, and that same value decides below whether the
                    // status becomes averaging or in progress.
                    int averagingTime = (mLoggingMode == LOGGING_MODE_MANUAL) ? mAveragingTime : 0;
                    intent.putExtra("com.renveren.mobilemapperfield.AVERAGING_TIME", averagingTime);
                    intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 1);
                    intent.putExtra("com.renveren.mobilemapperfield.GEOMETRY_TYPE", mGeometryType);

                    // From Android 8.0 on, the service is started as a foreground service, which
                    // obliges it to call startForeground soon after starting.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                        startService(intent);
                    } else {
                        startForegroundService(intent);
                    }

                    if (averagingTime > 0)
                        mStatus = STATUS_AVERAGING;
                    else
                        mStatus = STATUS_IN_PROGRESS;

                    // The screen closes while logging continues inside the service.
                    finish();
                }

                return true;

            // Stop sends a command to the service and then writes the geometry and attributes into
            // mFeature. It relies on mFeature having been loaded from the feature id passed to
            // onCreate.
            case R.id.action_stop:
                intent = new Intent(this, LineLoggingService.class);
                intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 2);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    startService(intent);
                } else {
                    startForegroundService(intent);
                }

                if (mGeometry != null)
                    mFeature.setGeometry(mGeometry);

                getAttributeValues(mFeature);
                mLayer.updateFeature(mFeature);

                // In manual mode a notification keyed by the feature id, cast to int, is
                // cancelled.
                if (mLoggingMode == LOGGING_MODE_MANUAL)
                {
                    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel((int)mFeatureId);
                }

                // The base class records the last feature and layer before the ids are reset.
                setLastFeatureId(mFeatureId);
                setLastLayerIndex(mLayerIndex);

                // Resetting the id, the geometry and the static status marks that nothing is in
                // progress for any later instance.
                mFeatureId = -1;
                mGeometry = null;
                mStatus = STATUS_NOT_STARTED;
                finish();
                return true;

            // Pause and resume differ only in the command value and the resulting status;
            // invalidateOptionsMenu makes onPrepareOptionsMenu run again.
            case R.id.action_pause:
                intent = new Intent(this, LineLoggingService.class);
                intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 3);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    startService(intent);
                } else {
                    startForegroundService(intent);
                }
                mStatus = STATUS_PAUSED;
                invalidateOptionsMenu();
                return true;

            case R.id.action_resume:
                intent = new Intent(this, LineLoggingService.class);
                intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 4);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    startService(intent);
                } else {
                    startForegroundService(intent);
                }
                mStatus = STATUS_IN_PROGRESS;
                invalidateOptionsMenu();
                return true;

            // Adds the current position as a vertex through addVertex, applying the offset; a fix
            // is required first.
            case R.id.action_add_vertex:
                if (!mGotLocation)
                {
                    MessageBoxDialog.show(R.string.cannot_log_data, R.string.location_not_available, this);
                    return true;
                }
                addVertex();
                Toast.makeText(getApplicationContext(), getString(R.string.vertex_logged),
                        Toast.LENGTH_SHORT).show();
                return true;

            // Done saves exactly as stop does but sends no command to the service.
            case R.id.action_done:
                if (mGeometry != null)
                    mFeature.setGeometry(mGeometry);

                getAttributeValues(mFeature);
                mLayer.updateFeature(mFeature);

                if (mLoggingMode == LOGGING_MODE_MANUAL)
                {
                    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel((int)mFeatureId);
                }

                setLastFeatureId(mFeatureId);
                setLastLayerIndex(mLayerIndex);

                mFeatureId = -1;
                mGeometry = null;
                mStatus = STATUS_NOT_STARTED;
                finish();
                return true;

            // The offset screen is seeded with the current values; its result returns under
            // request code 1.
            case R.id.action_offset:
                intent = new Intent(this, LineOffsetActivity.class);
                intent.putExtra("com.renveren.mobilemapperfield.DIRECTION", mOffsetDirection);
                intent.putExtra("com.renveren.mobilemapperfield.DISTANCE", mOffsetDistance);
                intent.putExtra("com.renveren.mobilemapperfield.VERTICAL_OFFSET", mVerticalOffset);
                startActivityForResult(intent, 1);
                return true;

            case R.id.action_map:
                intent = new Intent(this, LineMappingActivity.class);
                intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
                intent.putExtra("com.renveren.mobilemapperfield.LAYER_NAME", mLayer.getName());
                startActivityForResult(intent, REQUEST_MAPPING);
                return true;

            // Save builds a feature from the mapped arrays, each point with altitude 0. The extra
            // attributes (length, area, perimeter) come from the mAreameter built in
            // onActivityResult.
            case R.id.action_save:
                if (!areFieldsValid())
                    return true;

                mFeature = mLayer.newFeature();
                getAttributeValues(mFeature);
                setPredefinedAttributes(mFeature);
                setPredefinedAttributesExtra(mFeature);
                if (mLayer.addFeature(mFeature))
                {
                    mFeatureId = mFeature.getId();
                    mGeometry = mFeature.newGeometry();
                    // Each index i pairs mLatitudes[i] with mLongitudes[i], so mLongitudes must be
                    // at least as long as mLatitudes.
                    int n = mLatitudes.length;
                    for (int i = 0; i < n; i++)
                        mGeometry.addPoint(mLatitudes[i], mLongitudes[i], 0.0);

                    mFeature.setGeometry(mGeometry);
                    mFeature.close();

                    setLastFeatureId(mFeatureId);
                    setLastLayerIndex(mLayerIndex);

                    finish();
                }
                return true;

            // Each settings dialog is seeded with the current value and reports back through its
            // listener callback below.
            case R.id.action_log_by:
                LogByDialog logByDialog = new LogByDialog();
                logByDialog.setLogByDistance(mLogByDistance);
                logByDialog.show(getFragmentManager(), "LogByDialog");
                return true;

            case R.id.action_logging_mode:
                LoggingModeDialog loggingModeDialog = new LoggingModeDialog();
                loggingModeDialog.setLoggingMode(mLoggingMode);
                loggingModeDialog.show(getFragmentManager(), "LoggingModeDialog");
                return true;

            case R.id.action_logging_interval:
                LoggingIntervalDialog loggingIntervalDialog = new LoggingIntervalDialog();
                loggingIntervalDialog.setLogByDistance(mLogByDistance);
                // The dialog edits whichever interval matches the current log-by choice.
                loggingIntervalDialog.setLoggingInterval(mLogByDistance ? mDistanceLoggingInterval : mTimeLoggingInterval);
                loggingIntervalDialog.show(getFragmentManager(), "LoggingIntervalDialog");
                return true;

            case R.id.action_averaging_time:
                AveragingTimeDialog averagingTimeDialog = new AveragingTimeDialog();
                averagingTimeDialog.setAveragingTime(mAveragingTime);
                averagingTimeDialog.show(getFragmentManager(), "AveragingTimeDialog");
                return true;

            // With no Bluetooth adapter the item does nothing. If Bluetooth is disabled, the
            // enable request leads on in onActivityResult to the picker or the connection.
            case R.id.action_connect_rangefinder:
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null)
                {
                    return true;
                }
                if (!adapter.isEnabled())
                {
                    intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
                }
                else
                    selectRangefinder();
                return true;

            // Only the in-memory address is cleared; the stored address remains, because onPause
            // writes the address only when it is non-null.
            case R.id.action_disconnect_rangefinder:
                intent = new Intent(this, RangefinderService.class);
                stopService(intent);
                mConnectRangefinder = false;
                mRangefinderAddress = null;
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

    /**
     * Chooses one of two menu layouts. After a mapped line has returned, only save is shown.
     * Otherwise start, map and offset are shown, and each setting appears only before logging
     * begins and only where it fits the mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem item;

        item = menu.findItem(R.id.action_start);
        MenuItem itemStart = item;

        item = menu.findItem(R.id.action_stop);
        MenuItem itemStop = item;

        item = menu.findItem(R.id.action_pause);
        MenuItem itemPause = item;

        item = menu.findItem(R.id.action_resume);
        MenuItem itemResume = item;

        item = menu.findItem(R.id.action_add_vertex);
        MenuItem itemAddVertex = item;

        item = menu.findItem(R.id.action_done);
        MenuItem itemDone = item;

        item = menu.findItem(R.id.action_map);
        MenuItem itemMap = item;

        item = menu.findItem(R.id.action_save);
        MenuItem itemSave = item;

        item = menu.findItem(R.id.action_offset);
        MenuItem itemOffset = item;

        item = menu.findItem(R.id.action_logging_mode);
        MenuItem itemLoggingMode = item;

        item = menu.findItem(R.id.action_log_by);
        MenuItem itemLogBy = item;

        item = menu.findItem(R.id.action_logging_interval);
        MenuItem itemLoggingInterval = item;

        item = menu.findItem(R.id.action_averaging_time);
        MenuItem itemAveragingTime = item;

        item = menu.findItem(R.id.action_antenna_height);
        MenuItem itemAntennaHeight = item;

        item = menu.findItem(R.id.action_position_filter);
        MenuItem itemPositionFilter = item;

        item = menu.findItem(R.id.action_connect_rangefinder);
        MenuItem itemConnectRangefinder = item;

        item = menu.findItem(R.id.action_disconnect_rangefinder);
        MenuItem itemDisconnectRangefinder = item;

        // Assigned only in the second branch, which is the only place it is read.
        boolean enableConnectRangefinder;
        if (mEnableSaveOption) {
            itemStart.setEnabled(false);
            itemStart.setVisible(false);
            itemStop.setEnabled(false);
            itemStop.setVisible(false);
            itemPause.setEnabled(false);
            itemPause.setVisible(false);
            itemResume.setEnabled(false);
            itemResume.setVisible(false);
            itemAddVertex.setEnabled(false);
            itemAddVertex.setVisible(false);
            itemDone.setEnabled(false);
            itemDone.setVisible(false);
            itemMap.setEnabled(false);
            itemMap.setVisible(false);
            itemSave.setEnabled(true);
            itemSave.setVisible(true);
            itemOffset.setEnabled(false);
            itemOffset.setVisible(false);
            itemLoggingMode.setEnabled(false);
            itemLoggingMode.setVisible(false);
            itemLogBy.setEnabled(false);
            itemLogBy.setVisible(false);
            itemLoggingInterval.setEnabled(false);
            itemLoggingInterval.setVisible(false);
            itemAveragingTime.setVisible(false);
            itemAveragingTime.setEnabled(false);
            itemConnectRangefinder.setEnabled(false);
            itemConnectRangefinder.setVisible(false);
            itemDisconnectRangefinder.setEnabled(false);
            itemDisconnectRangefinder.setVisible(false);
            itemAntennaHeight.setEnabled(false);
            itemAntennaHeight.setVisible(false);
            itemPositionFilter.setEnabled(false);
            itemPositionFilter.setVisible(false);
        }
        else
        {
            // Connect and disconnect are mutually exclusive, driven by mConnectRangefinder.
            enableConnectRangefinder = !mConnectRangefinder;
            itemConnectRangefinder.setEnabled(enableConnectRangefinder);
            itemConnectRangefinder.setVisible(enableConnectRangefinder);
            itemDisconnectRangefinder.setEnabled(mConnectRangefinder);
            itemDisconnectRangefinder.setVisible(mConnectRangefinder);

            itemStart.setEnabled(true);
            itemStart.setVisible(true);
            itemStop.setEnabled(false);
            itemStop.setVisible(false);
            itemPause.setEnabled(false);
            itemPause.setVisible(false);
            itemResume.setEnabled(false);
            itemResume.setVisible(false);
            itemAddVertex.setEnabled(false);
            itemAddVertex.setVisible(false);
            itemDone.setEnabled(false);
            itemDone.setVisible(false);
            itemMap.setEnabled(true);
            itemMap.setVisible(true);
            itemSave.setEnabled(false);
            itemSave.setVisible(false);
            itemOffset.setEnabled(true);
            itemOffset.setVisible(true);
            // Logging mode, antenna height and position filter can be changed only while the
            // status is not started.
            itemLoggingMode.setEnabled(mStatus == STATUS_NOT_STARTED);
            itemLoggingMode.setVisible(mStatus == STATUS_NOT_STARTED);
            // The log-by and interval items fit automatic mode, and averaging time fits manual
            // mode.
            itemLogBy.setEnabled((mLoggingMode == LOGGING_MODE_AUTOMATIC) && (mStatus == STATUS_NOT_STARTED));
            itemLogBy.setVisible((mLoggingMode == LOGGING_MODE_AUTOMATIC) && (mStatus == STATUS_NOT_STARTED));
            itemLoggingInterval.setEnabled((mLoggingMode == LOGGING_MODE_AUTOMATIC) && (mStatus == STATUS_NOT_STARTED));
            itemLoggingInterval.setVisible((mLoggingMode == LOGGING_MODE_AUTOMATIC) && (mStatus == STATUS_NOT_STARTED));
            itemAveragingTime.setVisible((mLoggingMode == LOGGING_MODE_MANUAL) && (mStatus == STATUS_NOT_STARTED));
            itemAveragingTime.setEnabled((mLoggingMode == LOGGING_MODE_MANUAL) && (mStatus == STATUS_NOT_STARTED));
            itemAntennaHeight.setEnabled(mStatus == STATUS_NOT_STARTED);
            itemAntennaHeight.setVisible(mStatus == STATUS_NOT_STARTED);
            itemPositionFilter.setEnabled(mStatus == STATUS_NOT_STARTED);
            itemPositionFilter.setVisible(mStatus == STATUS_NOT_STARTED);

            // A layer with no attributes hides start, though drawing on the map remains possible.
            if (mLayer.getAttributeCount() == 0) {
                itemStart.setEnabled(false);
                itemStart.setVisible(false);
            }
        }

        return true;
    }

    /**
     * These registrations pair with the unregistrations in onPause, so broadcasts reach this
     * screen only while it is in the foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mRangefinderStatusReceiver,
                new IntentFilter("com.renveren.mobilemapperfield.STATUS"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mOffsetReceiver,
                new IntentFilter("com.renveren.mobilemapperfield.MEASURED"));
    }

    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRangefinderStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOffsetReceiver);

        super.onPause();

        // Writes both stores back; apply stores asynchronously and does not report failures.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LOGGING_MODE, mLoggingMode);
        editor.putInt(KEY_TIME_LOGGING_INTERVAL, mTimeLoggingInterval);
        editor.putInt(KEY_DISTANCE_LOGGING_INTERVAL, mDistanceLoggingInterval);
        editor.putBoolean(KEY_LOG_BY_DISTANCE, mLogByDistance);
        editor.apply();

        prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean(KEY_CONNECT_RANGEFINDER, mConnectRangefinder);
        // A null address is skipped so the previously stored address survives.
        if (mRangefinderAddress != null)
            editor.putString(KEY_RANGEFINDER_ADDRESS, mRangefinderAddress);

        editor.putInt(KEY_AVERAGING_TIME, mAveragingTime);

        AppSettings.setAntennaHeight(editor, mAntennaHeight);

        editor.putFloat(KEY_POSITION_FILTER_ACCURACY, mPositionFilterAccuracy);
        editor.putFloat(KEY_POSITION_FILTER_VERTICAL_ACCURACY, mPositionFilterVerticalAccuracy);

        editor.apply();
    }

    /**
     * The feature id and geometry type are saved so onCreate can restore them; the paused flag is
     * written only when paused.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        bundle.putLong(KEY_FEATURE_ID, mFeatureId);
        bundle.putInt(EXTRA_GEOMETRY_TYPE, mGeometryType);

        if (mStatus == STATUS_PAUSED)
            bundle.putBoolean(KEY_PAUSED, true);

    }

    /**
     * The menu is refreshed because the log-by, interval and averaging items depend on the mode.
     */
    @Override
    public void onLoggingModeSelected(DialogFragment dialog)
    {
        mLoggingMode = ((LoggingModeDialog)dialog).getLoggingMode();
        invalidateOptionsMenu();
    }

    @Override
    public void onLogByTimeSelected()
    {
        mLogByDistance = false;
    }

    @Override
    public void onLogByDistanceSelected()
    {
        mLogByDistance = true;
    }

    /**
     * The value is stored into the interval that matches the current log-by choice.
     */
    @Override
    public void onLoggingIntervalSelected(DialogFragment dialog)
    {
        int interval = ((LoggingIntervalDialog)dialog).getLoggingInterval();
        if (mLogByDistance)
            mDistanceLoggingInterval = interval;
        else
            mTimeLoggingInterval = interval;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Once Bluetooth is enabled, the flow continues to the picker if no address is known,
            // or connects directly.
            case REQUEST_ENABLE_BLUETOOTH:
                if (resultCode == RESULT_OK)
                {
                    if (mRangefinderAddress == null)
                        selectRangefinder();
                    else
                        connectRangefinder();
                }
                break;

            case REQUEST_RANGEFINDER_ADDRESS:
                if (resultCode == RESULT_OK)
                {
                    mRangefinderAddress = intent.getStringExtra("com.renveren.mobilemapperfield.BLUETOOTH_ADDRESS");
                    connectRangefinder();
                }
                break;
            // A successful mapping result must carry both arrays. Each point is stepped through
            // mAreameter before the on-screen measurements update and the menu switches to
            // save-only.
            case REQUEST_MAPPING :
                if (resultCode == RESULT_OK)
                {
                    mLatitudes = intent.getDoubleArrayExtra("com.renveren.mobilemapperfield.LATITUDES");
                    mLongitudes = intent.getDoubleArrayExtra("com.renveren.mobilemapperfield.LONGITUDES");

                    mAreameter = new Areameter();
                    for (int i = 0; i < mLatitudes.length; i++)
                        mAreameter.step(mLatitudes[i], mLongitudes[i]);

                    updatePredefinedAttributes();

                    mEnableSaveOption = true;
                    invalidateOptionsMenu();
                }
                break;
            // The direction is always stored, but mOffset is rebuilt only for a positive distance,
            // so a result with distance 0 leaves the earlier offset in place.
            case 1:
                if (resultCode == RESULT_OK)
                {
                    mOffsetDirection = intent.getIntExtra("com.renveren.mobilemapperfield.DIRECTION", 0);
                    mOffsetDistance = intent.getDoubleExtra("com.renveren.mobilemapperfield.DISTANCE", 0.0);
                    if (mOffsetDistance > 0.0)
                        mOffset = new LineOffset(mOffsetDirection, mUnits.toMeters(mOffsetDistance));
                    mVerticalOffset = intent.getDoubleExtra("com.renveren.mobilemapperfield.VERTICAL_OFFSET", 0.0);
                }
                break;
        }
    }

    private void selectRangefinder()
    {
        Intent intent = new Intent(this, SelectBluetoothDeviceActivity.class);
        startActivityForResult(intent, REQUEST_RANGEFINDER_ADDRESS);
    }

    /**
     * Hands the address to RangefinderService; the result arrives later through
     * mRangefinderStatusReceiver.
     */
    private void connectRangefinder()
    {
        Intent intent = new Intent(this, RangefinderService.class);
        intent.putExtra("com.renveren.mobilemapperfield.BLUETOOTH_ADDRESS", mRangefinderAddress);
        startService(intent);
    }

    /**
     * Reports each connection outcome with a toast and records it in the connect flag, which
     * onPause persists.
     */
    private BroadcastReceiver mRangefinderStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean connected = intent.getBooleanExtra("com.renveren.mobilemapperfield.CONNECTED", false);
            Toast.makeText(getApplicationContext(), getString(connected ? R.string.rangefinder_connected : R.string.failed_to_connect_rangefinder),
                    Toast.LENGTH_SHORT).show();

            mConnectRangefinder = connected;
        }
    };

    /**
     * With an offset set, LineOffset shifts the current fix using the inherited bearing before the
     * point is added along with the inherited altitude.
     */
    private void addVertex()
    {
        double latitude = mLatitude;
        double longitude = mLongitude;

        if (mOffset != null) {
            mOffset.apply(latitude, longitude, mBearing);
            latitude = mOffset.getLatitude();
            longitude = mOffset.getLongitude();
        }

        if (mGeometry != null)
            mGeometry.addPoint(latitude, longitude, mAltitude);
    }

    @Override
    public void onAveragingTimeSelected(DialogFragment dialog)
    {
        mAveragingTime = ((AveragingTimeDialog)dialog).getAveragingTime();
    }

    @Override
    public void onAntennaHeightSet(DialogFragment dialog)
    {
        mAntennaHeight = ((AntennaHeightDialog)dialog).getAntennaHeight();
    }

    /**
     * The filter is stored at once as well as in onPause; the inherited location status, if
     * present, is then resumed with this activity.
     */
    @Override
    public void onSetPositionFilter(DialogFragment dialog)
    {
        PositionFilterDialog positionFilterDialog = (PositionFilterDialog)dialog;

        mPositionFilterAccuracy = positionFilterDialog.getAccuracy();
        mPositionFilterVerticalAccuracy = positionFilterDialog.getVerticalAccuracy();

        SharedPreferences.Editor prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit();
        prefs.putFloat(KEY_POSITION_FILTER_ACCURACY, mPositionFilterAccuracy);
        prefs.putFloat(KEY_POSITION_FILTER_VERTICAL_ACCURACY, mPositionFilterVerticalAccuracy);
        prefs.apply();

        if (mLocationStatus != null)
            mLocationStatus.resume(this);
    }

    /**
     * The measured distance arrives in meters, is kept in the user's unit like the other offset
     * fields, and is converted back to meters for LineOffset using the current direction.
     */
    private BroadcastReceiver mOffsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            mOffsetDistance = mUnits.fromMeters(intent.getDoubleExtra("com.renveren.mobilemapperfield.DISTANCE", 0.0));
            if (mOffsetDistance > 0.0)
                mOffset = new LineOffset(mOffsetDirection, mUnits.toMeters(mOffsetDistance));

            Toast.makeText(getApplicationContext(), getString(R.string.offset_measured), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * On each fix, refreshes the shown value of the date/time attribute whose name matches the
     * time string.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        super.onLocationChanged(location);

        int count = mLayer.getAttributeCount();
        for (int i = 0; i < count; i++) {

            String name =  mLayer.getAttributeName(i);
            int type = mLayer.getAttributeType(i);

            // Type 1 is a date/time attribute
            if (type == 1)
            {
                if (name.compareTo(getString(R.string.time)) == 0)
                {
                    ((TextView)mAttributeViewArray[i]).setText(getTimeAttributeValue(System.currentTimeMillis()));
                }
            }
        }
    }

    /**
     * At creation, stamps the time attribute of the new feature with the current time.
     */
    private void setPredefinedAttributes(GisData.GisLayer.GisFeature feature) {
        int count = mLayer.getAttributeCount();
        for (int i = 0; i < count; i++) {

            String name =  mLayer.getAttributeName(i);
            int type = mLayer.getAttributeType(i);

            if (type == 1)
            {
                if (name.compareTo(getString(R.string.time)) == 0)
                {
                    feature.setAttributeValue(i, getTimeAttributeValue(System.currentTimeMillis()));
                }
            }
        }
    }

    /**
     * Writes the absolute value of each measurement into the numeric attribute of the same name;
     * it needs the mAreameter built from a mapping result.
     */
    private void setPredefinedAttributesExtra(GisData.GisLayer.GisFeature feature) {
        int count = mLayer.getAttributeCount();
        for (int i = 0; i < count; i++) {

            int type = mLayer.getAttributeType(i);

            // Type 3 is a numeric (double) attribute
            if (type == 3)
            {
                String name =  mLayer.getAttributeName(i);
                if (name.compareTo(getString(R.string.length)) == 0)
                {
                    feature.setAttributeValue(i, Math.abs(mAreameter.getLength()));
                }
                else if (name.compareTo(getString(R.string.area)) == 0)
                {
                    feature.setAttributeValue(i, Math.abs(mAreameter.getArea()));
                }
                else if (name.compareTo(getString(R.string.perimeter)) == 0)
                {
                    feature.setAttributeValue(i, Math.abs(mAreameter.getPerimeter()));
                }
            }
        }
    }

    /**
     * Shows the measurements with three decimals in the inherited linear and area units. Locale.US
     * keeps the decimal point, so a length of 1234.5678 becomes 1234.568 plus the unit name.
     */
    private void updatePredefinedAttributes() {
        int count = mLayer.getAttributeCount();
        for (int i = 0; i < count; i++)
        {
            int type = mLayer.getAttributeType(i);
            if (type == 3)
            {
                String name =  mLayer.getAttributeName(i);
                if (name.equals(getString(R.string.length))) {
                    double value = mAreameter.getLength();
                    ((TextView) mAttributeViewArray[i]).setText(String.format(Locale.US, "%.3f %s", mLinearUnits.fromMeters(value), mLinearUnits.getName()));
                }
                else if (name.equals(getString(R.string.perimeter))) {
                    double value = mAreameter.getPerimeter();
                    ((TextView) mAttributeViewArray[i]).setText(String.format(Locale.US,"%.3f %s", mLinearUnits.fromMeters(value), mLinearUnits.getName()));
                }
                else if (name.equals(getString(R.string.area))) {
                    double value = mAreameter.getArea();
                    ((TextView) mAttributeViewArray[i]).setText(String.format(Locale.US,"%.3f %s", mAreaUnits.fromSquareMeters(value), mAreaUnits.getName()));
                }
            }
        }
    }
}
