/*
 * Runs the main map screen of a field mapping app. It opens a GIS job, feeds GPS locations to a
 * map adapter and a position line, and steers line and vertex logging that runs in
 * LineLoggingService. Menu actions start other screens or send numbered commands to that service.
 * Local broadcasts (POINT_ADDED, AVERAGING_PROGRESS, DATA_CHANGED) bring vertices, averaging
 * progress and data changes back, and three parallel lists hold one entry per logged feature that
 * must grow and shrink together. onCreate reopens the saved job and registers the data receivers;
 * onResume checks permissions, builds the adapter on its first pass and reapplies settings and
 * Pandora option registration; onStop saves the job and display state to preferences.
 */
package com.renveren.mobilemapperfield;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.renveren.mobilemapperfield.Gis.DataUtils;
import com.renveren.mobilemapperfield.GisData.GisLayer;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature;
import com.renveren.mobilemapperfield.Pandora.AppDialog;
import com.renveren.mobilemapperfield.Pandora.DeviceId;
import com.renveren.mobilemapperfield.Pandora.Kingfisher;
import com.renveren.mobilemapperfield.Pandora.Pandora;
import com.renveren.mobilemapperfield.Pandora.RawDataDialog;
import com.renveren.mobilemapperfield.Pandora.Status;
import com.renveren.mobilemapperfield.Pandora.Trial;
import com.renveren.ublox.Recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

/**
 * Besides being the Activity, the class is its own location listener, the callback for the
 * new-file, template and stop-averaging dialogs, and the coordinate formatter and feature click
 * listener handed to GMapMainAdapter in onResume.
 */
public class MapActivity extends Activity implements LocationListener,
        NewFileDialog.Listener,
        UseAsTemplateDialog.Listener,
        StopAveragingDialog.Listener,
        GMapMainAdapter.CoordinateSystem,
        GMapMainAdapter.FeatureClickListener{

    private final String TAG = "MMField.MapActivity";
    public static final String CURRENT_CS_WKT = "CurrentCSWKT";
    /**
     * Second location listener, registered beside this activity in onResume, resumed on every
     * onResume and removed in onDestroy.
     */
    private LocationStatus mLocationStatus;
    private TextView mPositionView;
    private GMapMainAdapter mMapAdapter;
    private CoordinateSystem mCoordinateSystem;
    /**
     * Tracks trial mode: onLocationChanged feeds it each location's time, and onResume asks
     * whether the trial is on or expired.
     */
    private Trial mTrialChecker = null;
    /**
     * Name of the open job, saved under JOB_NAME in onStop and read back in onCreate to reopen the
     * job; null when no job was ever opened.
     */
    private String mJobName = null;
    /**
     * The open job; null or closed when there is none, which is why most uses first check
     * isOpen().
     */
    private GisData mData = null;
    /**
     * Cached layer count of mData, read by onPrepareOptionsMenu; reset to 0 in onJobChanged and
     * refreshed when onResume handles mUpdateAll or when a template is applied.
     */
    private int mLayerCount = 0;
    /**
     * WKT text of the current coordinate system, persisted under CURRENT_CS_WKT; onResume compares
     * it with the stored preference to detect a change made in settings.
     */
    private String mCurCSWKT = null;
    /**
     * When true, each new location recenters the camera; the map adapter changes it through
     * followPosition and onStop persists it.
     */
    private boolean mIsFollowPosition = true;
    /**
     * Lets checkGnssStatus show its GPS-off prompt only once per activity instance.
     */
    private boolean mFirstStart = true;
    /**
     * Set when the user leaves for a screen that may change the job (settings, layers, go-to,
     * open, import), so the next onResume reloads mData and its layer count; cleared once handled.
     */
    private boolean mUpdateAll = true;
    /**
     * True while the user must tap a feature as navigation target; onFeatureSelected then launches
     * NavActivity instead of selecting, and most menu items are hidden while cancel is shown.
     */
    private boolean mSelectDestination = false;
    /**
     * Taken from the angle_formats preference in onResume; true selects degrees-minutes-seconds
     * output in formatAngle and GotoCoordinatesFullAngleFormat in goTo.
     */
    private boolean mFullAngleFormat = true;
    /**
     * Averaging duration, read in onResume from the shared preferences file with
     * DEFAULT_AVERAGING_TIME as default; it is both the divisor of the averaging progress and the
     * start of the countdown.
     */
    private int mAveragingTime;
    /**
     * True once a location has arrived and has not timed out; resuming logging or adding a vertex
     * is refused while it is false.
     */
    private boolean mGotLocation = false;
    /**
     * Makes location updates get requested, and the map adapter get built, only on the first
     * onResume that has all permissions.
     */
    private boolean mFirstRequestLocation = true;
    /**
     * Restarted on every location; if LOCATION_TIMEOUT passes without a new one,
     * mLocationTimeoutRunable runs.
     */
    private Handler mLocationTimeoutHandler = new Handler();
    /**
     * Clears the position display when no location has been received for a while.
     */
    private Runnable mLocationTimeoutRunable = new Runnable() {
        @Override
        public void run() {
            // Resetting mGotLocation here is what blocks the resume and add-vertex actions until a
            // new location arrives.
            mLocationStatus.clear();
            mPositionView.setText("");
            mGotLocation = false;
            mMapAdapter.onPosLost();
        }
    };
    /**
     * Layer name and feature id of the most recently logged feature, the target of the
     * repeat-feature action; the layer is stored by name and matched against layer names when the
     * action runs, and both are saved in onStop only when the job name is non-empty.
     */
    private String mLastLayerName = null;
    private long mLastFeatureId = -1;
    /**
     * Linear and area unit converters; the unit strings below are their display names and are
     * refreshed in onResume only when the unit preference differs from the converter's current
     * index.
     */
    protected LinearUnits mLinearUnits;
    protected AreaUnits mAreaUnits;
    protected String mUnitString;
    protected String mSqUnitString;
    /**
     * Layer index and feature id of the feature that last received a vertex from the logging
     * broadcast; both must be non-negative for delete-last-vertex to show.
     */
    private int mLastVertexLayerIndex = -1;
    private long mLastVertexFeatureId = -1;
    /**
     * Vertex tapped on the map via onVertexSelected, or -1; when set, add-vertex replaces this
     * vertex instead of appending and delete-vertex removes it.
     */
    private long mSelectedVertex = -1;

    /**
     * Positions of the entries of R.array.goto_parameters; goTo receives the chosen dialog index
     * and compares it with these.
     */
    private static final int GOTO_COORDINATES = 0;
    private static final int GOTO_LIST = 1;
    private static final int GOTO_MAP = 2;
    /**
     * Request codes told apart in onActivityResult.
     */
    private static final int OPEN_JOB_NAME_REQUEST = 2;
    private static final int IMPORT_DATA_REQUEST = 3;
    private static final int FIND_FEATURE_REQUEST = 4;
    private static final int REQUEST_CODE_SIGN_IN = 11;
    public static final int PERMISSION_REQUEST_CODE = 14;
    private static final String SHARED_PREFERENCES_NAME = "shared";
    private static final String KEY_AVERAGING_TIME = "averaging_time";
    /**
     * Milliseconds without a location before the position display is cleared.
     */
    private static final int LOCATION_TIMEOUT = 2000;
    /**
     * Averaging time used when none is stored.
     */
    private static final int DEFAULT_AVERAGING_TIME = 10;

    protected static final String CAMERA_LATITUDE_PREF = "cameraLatitude";
    protected static final String CAMERA_LONGITUDE_PREF = "cameraLongitude";
    protected static final String CAMERA_ZOOM_PREF = "cameraZoom";
    private static final String JOB_NAME = "jobName";
    private static final String FOLLOW_POSITION = "followPosition";
    /**
     * Preference keys that mark a registration dialog as pending; onResume reopens the dialog
     * whose flag is set, and a successful registration clears both.
     */
    private static final String KEY_APP_ACTIVATION_DLG = "app_activation_dlg";
    private static final String KEY_RAW_DATA_ACTIVATION_DLG = "raw_data_activation_dlg";
    private static final String KEY_CURRENT_LAYER = "current_layer";
    private static final String KEY_CURRENT_FEATURE = "current_feature";
    /**
     * Keys of the parallel logging lists written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_CURRENT_LAYER_INDEX_ARRAY = "current_layer_index_array";
    private static final String KEY_CURRENT_FEATURE_ID_ARRAY = "current_feature_id_array";
    private static final String KEY_CURRENT_FEATURE_PAUSED_ARRAY = "current_feature_paused_array";
    private static final String KEY_LAST_LAYER_NAME = "last_layer_name";
    private static final String KEY_LAST_FEATURE_ID = "last_feature_id";
    private static final String KEY_LAST_VERTEX_LAYER_INDEX = "last_vertex_layer_index";
    private static final String KEY_LAST_VERTEX_FEATURE_ID = "last_vertex_feature_id";

    /**
     * Built after a successful Google sign-in and passed to the export only when
     * mExportToGoogleDrive is set.
     */
    DriveServiceHelper mDriveServiceHelper = null;
    private boolean mExportToGoogleDrive = false;
    /**
     * Shown while Google sign-in runs and dismissed when its result reaches onActivityResult.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Index of the format chosen from R.array.export_formats, handed unchanged to ExportLayerOGR.
     */
    private int mExportFormat = 0;

    /**
     * Subtracted from each location's altitude before display; reread from AppSettings at the end
     * of each onResume.
     */
    private float mAntennaHeight = 0;

    /**
     * {@link BroadcastReceiver} that notifies of important raw data sessions information.
     */
    private BroadcastReceiver mRawDataNotifier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * {@link BroadcastReceiver} that notifies of successful POPN operations (app/raw data subscription verification/cancellation).
     */
    private BroadcastReceiver mPandoraSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only between onResume and onPause. Task 0 marks a finished registration:
            // for the app option it may close a trial job, for the raw data option it turns
            // recording on. Whatever the task or option, both registration dialog flags are then
            // cleared.
            String option = intent.getStringExtra("com.renveren.mmfield.pandora.option");
            int task = intent.getIntExtra("task", 0);
            // Handle a completed registration of the app or raw data option.
            if (task == 0) {
                if (option.equals(Pandora.OptionCode.APP.getCode()))
                    onAppRegistered();
                else if (option.equals(Pandora.OptionCode.RAW_DATA.getCode()))
                    onRawDataRegistered();
            }
            // Dismiss registration dialogs
            setRegistrationDialogsVisibility(MapActivity.this, false, false);
        }
    };

    /**
     * {@link BroadcastReceiver} that notifies of POPN failure operations (app/raw data subscription verification/cancellation).
     */
    private BroadcastReceiver mPandoraFailure = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only task 1 with status POPN_IN_USE is acted on: the option is unregistered and its
            // registration dialog reopened through onAppPopnBusy or onRawDataPopnBusy. Every other
            // failure is ignored here.
            int status = intent.getIntExtra("com.renveren.mobilemapperfield.pandora.status", 0);
            String option = intent.getStringExtra("com.renveren.mmfield.pandora.option");
            int task = intent.getIntExtra("task", 0);
            if (task == 1) {
                if (status == Status.Kind.POPN_IN_USE.mStatus) {
                    if (option.equals(Pandora.OptionCode.APP.getCode())) {
                        onAppPopnBusy();
                    } else if (option.equals(Pandora.OptionCode.RAW_DATA.getCode())) {
                        onRawDataPopnBusy();
                    }
                }
            }
        }
    };

    // Vector shape part
    private GisLayer mSelectedLayer = null;
    /**
     * Feature selected on the map, or -1; together with mSelectedLayer it drives feature deletion
     * and vertex replacement.
     */
    private long mSelectedFeature = -1;

    /**
     * Feature returned by SearchActivity, held until onResume can show it, because the result
     * arrives before the job data is refreshed.
     */
    private int mShowLayerIndex = -1;
    private long mShowFeatureId = -1;
    private boolean mNeedToShow = false;

    // Line Logging part
    private long mCurrentFeatureId = -1;
    /**
     * Layer and feature that the attribute editor and replaceCurrentFeature work on; -1 when none.
     */
    private int mCurrentLayerIndex = -1;
    /**
     * Parallel lists with one position per logged feature: layer index, feature id and a paused
     * flag (0 running, 1 paused). The position is the FEATURE_INDEX sent to LineLoggingService, so
     * entries must be added and removed at the same index in all three. Example: after logging
     * feature 7 in layer 0 and feature 9 in layer 2, the lists hold [0,2], [7,9] and [0,0].
     */
    private ArrayList mCurrentLayerIndexArray = new ArrayList<>();
    private ArrayList mCurrentFeatureIdArray = new ArrayList<>();
    /**
     * Scratch list of positions in the lists above that qualify for the current pause or resume
     * action; a dialog choice indexes this list, not the parallel lists.
     */
    private ArrayList mCurrentFeatureIndexArray = new ArrayList<>();
    private ArrayList mCurrentFeaturePausedArray = new ArrayList<>();
    /**
     * {@link BroadcastReceiver} that adds a new vertex to the feature being logged.
     */
    private BroadcastReceiver mLineLoggingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int layerIndex = intent.getIntExtra("com.renveren.mobilemapperfield.LAYER_INDEX", 0);
            double latitude = intent.getDoubleExtra("com.renveren.mobilemapperfield.LATITUDE", 0);
            double longitude = intent.getDoubleExtra("com.renveren.mobilemapperfield.LONGITUDE", 0);
            long featureId = intent.getLongExtra("com.renveren.mobilemapperfield.FEATURE_ID", -1);
            long vertexId = intent.getLongExtra("com.renveren.mobilemapperfield.VERTEX_ID", -1);
            int geometryType = intent.getIntExtra("com.renveren.mobilemapperfield.GEOMETRY_TYPE", 0);
            boolean found = false;

            // Looks for an entry with the same layer and feature, so only the first vertex of a
            // feature adds an entry.
            for (int i = 0; i < mCurrentLayerIndexArray.size(); i++) {
                if ((layerIndex == (int)mCurrentLayerIndexArray.get(i)) && (featureId == (long)mCurrentFeatureIdArray.get(i))) {
                    found = true;
                    break;
                }
            }

            // A new feature starts unpaused and becomes both the current feature and the
            // repeat-feature target; invalidating the menu makes the logging actions appear.
            if (!found) {
                mCurrentLayerIndexArray.add(layerIndex);
                mCurrentFeatureIdArray.add(featureId);
                mCurrentFeaturePausedArray.add(0);

                mCurrentLayerIndex = layerIndex;
                mCurrentFeatureId = featureId;
                mLastLayerName = mData.getLayer(mCurrentLayerIndex).getName();
                mLastFeatureId = mCurrentFeatureId;
                invalidateOptionsMenu();
            }

            // The map is updated only when the job is open and the layer index is within its layer
            // count. In logging mode 1 the vertex id goes to the adapter; in other modes -1 is
            // passed.
            if (mData != null && mData.isOpen() && layerIndex < mData.getLayerCount()) {
                GisData.GisLayer layer = mData.getLayer(layerIndex);
                mMapAdapter.updateActiveFeature(layer, featureId, LineLoggingActivity.getLoggingMode() == 1 ? vertexId : -1, latitude, longitude);
            }

            // Remembered for delete-last-vertex, whose menu item needs both values to be
            // non-negative.
            mLastVertexLayerIndex = layerIndex;
            mLastVertexFeatureId = featureId;
        }
    };
    /**
     * Receives a count for each averaging step. Remaining time is mAveragingTime - count + 1 and
     * progress is (count - 1) * 100 / mAveragingTime in integer math: with mAveragingTime 10,
     * count 1 shows 10 left and 0%, count 6 shows 5 left and 50%, and count 11 reaches 100%, which
     * hides the bar, restores the logging title and sets status 1.
     */
    private BroadcastReceiver mAveragingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int count = intent.getIntExtra("com.renveren.mobilemapperfield.AVERAGING_COUNT", 0);
            int timeRemaining = mAveragingTime - count + 1;
            mTimeRemainingView.setText(String.format(getString(R.string.time_remaining), timeRemaining));
            int progress = ((count - 1) * 100) / mAveragingTime;
            mProgress.setProgress(progress);
            if (progress == 100) {
                mProgress.setVisibility(View.GONE);
                mTimeRemainingView.setVisibility(View.GONE);
                setTitle(getString(R.string.logging));
                LineLoggingActivity.setStatus(1);
                invalidateOptionsMenu();
            }
        }
    };
    private TextView mTimeRemainingView;
    private ProgressBar mProgress;
    /**
     * Any data change redraws the whole job on the map and, in logging mode 1, re-adds the
     * vertices of the features being logged.
     */
    private BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mMapAdapter.dataChanged(mData);
            addVertices();
        }
    };

    /**
     * Extracts header and DXF patterns from the application's assets and writes them in the decompressed package directory.
     */
    private void extractDxfPatterns() {
        // Files go to the app's data directory and an existing file is never overwritten, so each
        // asset is copied only while its target is missing.
        String destinationDir = getBaseContext().getApplicationInfo().dataDir;
        String[] fileNames = { "header.dxf", "trailer.dxf" };
        AssetManager assets = getAssets();
        for (String fileName : fileNames) {
            File destinationFile = new File(destinationDir + File.separator +  fileName);
            if (destinationFile.exists())
                continue;
            try (FileOutputStream outputStream = new FileOutputStream(destinationFile);
                 InputStream inputStream = assets.open(fileName)) {
                // A failure is logged and the next file is still tried.
                byte[] buffer = new byte[inputStream.available()];
                int bytesRead = inputStream.read(buffer);
                outputStream.write(buffer, 0, bytesRead);
            } catch (IOException ex) {
                Log.d(TAG, ex.toString());
            }
        }
    }

    /**
     * Copies each file of an asset folder to the app's libdata directory, or, for Geoids, to a
     * Geoids folder under the public Downloads directory. Files already present with non-zero
     * length are kept; File.length() returns 0 for a missing file, so missing and empty targets
     * are written. Per-file errors are logged, while an IOException from listing the folder ends
     * the whole copy.
     */
    private void transferAssetsFilesToSpecifiedFolder(String sourceDir){
        String destinationDir = getBaseContext().getApplicationInfo().dataDir + "/libdata";
        if (sourceDir.equals("Geoids")) {
            destinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/Geoids";
        }
        AssetManager assets = getAssets();
        File dis = new File(destinationDir);
        dis.mkdirs();
        try {
            String[] files = assets.list(sourceDir);
            if(files == null){
                return;
            }
            for (String f:files) {
                File destiantion = new File(destinationDir +"/" +f);
                if(destiantion.length() <= 0) {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(destinationDir + "/" + f);
                        try (InputStream inputStream = assets.open(sourceDir + "/" + f)) {
                            byte[] buffer = new byte[inputStream.available()];
                            int bytesRead = inputStream.read(buffer);
                            if (bytesRead > 0) {
                                outputStream.write(buffer, 0, bytesRead);
                                outputStream.flush();
                            }
                        }finally {
                            outputStream.close();
                        }
                    } catch (IOException ex) {
                        Log.e("tag", ex.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Handles app registration and restarts raw data registration if raw data recording is enabled but not registered.
     */
    private void onAppRegistered() {
        // Close the current job if it's a trial job.
        if (mData != null && mData.isOpen()) {
            // Only a job that DataUtils reports as a trial job is closed, and the map, title and
            // menu are cleared so no closed data stays on screen.
            if (DataUtils.isTrialJob(this, mData.getFilePath())) {
                mData.close();
                mLayerCount = 0;
                if (mMapAdapter != null) {
                    mMapAdapter.dataChanged(null);
                }
                setTitle("");
                invalidateOptionsMenu();
                mData = null;
            }
        }

        // Raw data recording is enabled but its option is not registered: restart its registration.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("raw_data_recording", false);
        // Raw data recording enabled while its option is unregistered takes the same path as a
        // busy option: unregister it and reopen the raw data registration dialog.
        boolean rawDataVerified =  Pandora.isOptionRegistered(Pandora.OptionCode.RAW_DATA, this);
        if (enabled && !rawDataVerified) {
            onRawDataPopnBusy();
        }
    }

    /**
     * Handles the app option being in use on another device.
     */
    private void onAppPopnBusy() {
        // Expiring the trial first makes the next onResume keep asking for registration instead of
        // letting an unexpired trial run.
        Trial trial = new Trial(this);
        // Expire trial mode.
        trial.expire();
        // Un-register option and restart registration.
        new Pandora().unregisterOption(Pandora.OptionCode.APP, this);
        registerApp();
    }

    /**
     * Save raw data recording enabled in default shared preference manager and start raw data recording.
     */
    private void onRawDataRegistered() {
        // Stores the enabled flag that onResume reads, so recording also restarts on later
        // resumes.
        boolean enable = true;
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
        settings.putBoolean("raw_data_recording", enable);
        settings.apply();
        setRawDataRecording(enable);
    }

    /**
     * Handles the raw data option being in use on another device.
     */
    private void onRawDataPopnBusy() {
        // Unregister option and restart registration.
        new Pandora().unregisterOption(Pandora.OptionCode.RAW_DATA, this);
        registerRawData();
    }

    /**
     * Verifies Google Play Services availability on the target device, exiting if not available or if this is not yet installed or updated on the device.
     */
    private void checkGooglePlayServices() {
        // Cancelling and dismissing the error dialog both finish the activity, so the screen does
        // not continue without Play services.
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        int result = gApi.isGooglePlayServicesAvailable(getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            Dialog dialog = gApi.getErrorDialog(this, result, 0);
            dialog.setOnCancelListener(dialogInterface -> finish());
            dialog.setOnDismissListener(dialogInterface -> finish());
            dialog.show();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (mCoordinateSystem == null)
            return null;
        return mCoordinateSystem.greekGridTransfo;
    }

    /**
     * Starts Trotter/Kingfisher service for GPS discipline.
     */
    private void startTrotter() {
        // Scans the running services for the GpsService class name below. Finding it shows a
        // non-cancelable dialog whose button finishes the activity, and nothing is started.
        boolean start = true;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.renveren.gnssloader.GpsService".equals(serviceInfo.service.getClassName())) {
                    start = false;
                    String msg = String.format(Locale.ENGLISH, getString(R.string.app_must_be_closed), getString(R.string.app_name), getString(R.string.app_name));
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(msg)
                            .setTitle(R.string.app_name)
                            .setNeutralButton(R.string.ok, (dialogInterface, i) -> finish())
                            .create().show();
                    break;
                }
            }
        }

        // Starts the GpsService component of another installed package with command 37; from
        // Android O on it must be started as a foreground service. A null ComponentName means the
        // service was not found; this is reported in a dialog whose button finishes the activity.
        if (start) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.renveren.android.space", "com.renveren.mobilemapper300.GpsService"));
            intent.putExtra("com.renveren.mobilemapper300.COMMAND", 37);
            ComponentName result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = startForegroundService(intent);
            } else {
                result = startService(intent);
            }
            Log.d(TAG, "Start service Test\r\n");
            if (result == null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setCancelable(false);
                String appName = getString(R.string.app_name);
                alertDialogBuilder.setMessage(String.format(Locale.ENGLISH, getString(R.string.space_app_not_found), appName));
                alertDialogBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> finish());
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        }
    }


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset so that the first onResume with permissions requests location updates and builds
        // the map adapter for this instance.
        mFirstRequestLocation = true;
        setContentView(R.layout.activity_map);
        // On devices where DeviceId.isTrotter or Kingfisher.isKingfisher is true, the external GPS
        // service is started first.
        if (DeviceId.isTrotter() || Kingfisher.isKingfisher()) {
            startTrotter();
        }
        // Only a stored value of 2 is rewritten, to 1; a missing setting reads as 0 and is left
        // alone.
        if (Settings.System.getInt(getContentResolver(), "location_update_rate", 0) == 2) {
            Settings.System.putInt(getContentResolver(), "location_update_rate", 1);
        }
        mTrialChecker = new Trial(getApplicationContext());
        mLocationStatus = new LocationStatus(this, this);
        mPositionView = (TextView) findViewById(R.id.position);
        mTimeRemainingView = (TextView) findViewById(R.id.time_remaining);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mProgress.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        // The averaging widgets stay hidden until averaging starts in resumeLogging or is found
        // running in onStart.
        mTimeRemainingView.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);

        // Activity-private preferences hold the job name, follow flag, coordinate system and last
        // feature, all written in onStop.
        SharedPreferences settings = getPreferences(0);
        mIsFollowPosition = settings.getBoolean(FOLLOW_POSITION, true);

        mJobName = settings.getString(JOB_NAME, null);
        mData = null;
        // The saved job is reopened only if its file still exists. If it opens, mUpdateAll is
        // cleared because the data is already fresh. The last-feature values are restored even
        // when opening fails.
        if (mJobName != null && new File(DataUtils.getJobPath(mJobName, getApplicationContext())).exists()) {
            mData = GisData.open(DataUtils.getJobPath(mJobName, getApplicationContext()), getApplicationContext());
            if( mData != null && mData.isOpen()) {
                setJobTitle(mJobName);
                mLayerCount = mData.getLayerCount();
                mUpdateAll = false;
            }
            mLastLayerName = settings.getString(KEY_LAST_LAYER_NAME, null);
            mLastFeatureId = settings.getLong(KEY_LAST_FEATURE_ID, -1);
        }

        // Grid and geoid files, then the DXF header and trailer, are copied out of the assets
        // before the coordinate system is set up.
        transferAssetsFilesToSpecifiedFolder("Grids");
        transferAssetsFilesToSpecifiedFolder("Geoids");

        extractDxfPatterns();

        mCoordinateSystem = new CoordinateSystem();
        // Reuses a grid transform retained across a configuration change, or null on a first
        // start.
        mCoordinateSystem.greekGridTransfo = ((CoordinateSystemGreekGrid.GreekGRS87Grid) getLastNonConfigurationInstance());
        // Without a stored coordinate system the default is the WGS 84 geographic system with
        // ellipsoidal height described by this WKT.
        mCurCSWKT = settings.getString(CURRENT_CS_WKT, "COMPD_CS[\"WGS 84\",GEOGCS[\"\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563] ,TOWGS84[0, 0, 0, 0, 0, 0, 0]],PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East],AXIS[\"Lat\",North]],VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1],AXIS[\"Height\",Up]]]");
        mCoordinateSystem.set(mCurCSWKT);
        mLinearUnits = new LinearUnits(this);
        mAreaUnits = new AreaUnits(this);

        // These three receivers live from onCreate to onDestroy, so vertices, averaging progress
        // and data changes are still handled while the activity is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLineLoggingReceiver, new IntentFilter("com.renveren.mobilemapperfield.POINT_ADDED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mAveragingProgressReceiver, new IntentFilter("com.renveren.mobilemapperfield.AVERAGING_PROGRESS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mDataChangedReceiver, new IntentFilter("com.renveren.mobilemapperfield.DATA_CHANGED"));

        // After recreation, the logging lists and the last-vertex target come back from the bundle
        // written in onSaveInstanceState; on a fresh start they keep their empty defaults.
        if (savedInstanceState != null) {
            mCurrentLayerIndex = savedInstanceState.getInt(KEY_CURRENT_LAYER, -1);
            mCurrentFeatureId = savedInstanceState.getLong(KEY_CURRENT_FEATURE, -1);
            mCurrentLayerIndexArray = savedInstanceState.getIntegerArrayList(KEY_CURRENT_LAYER_INDEX_ARRAY);
            mCurrentFeatureIdArray = savedInstanceState.getIntegerArrayList(KEY_CURRENT_FEATURE_ID_ARRAY);
            mCurrentFeaturePausedArray = savedInstanceState.getIntegerArrayList(KEY_CURRENT_FEATURE_PAUSED_ARRAY);
            mLastVertexLayerIndex = savedInstanceState.getInt(KEY_LAST_VERTEX_LAYER_INDEX, -1);
            mLastVertexFeatureId = savedInstanceState.getLong(KEY_LAST_VERTEX_FEATURE_ID, -1);
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the same logging state that onCreate restores; the job itself is kept in
        // preferences by onStop instead.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_LAYER, mCurrentLayerIndex);
        outState.putLong(KEY_CURRENT_FEATURE, mCurrentFeatureId);
        outState.putIntegerArrayList(KEY_CURRENT_LAYER_INDEX_ARRAY, mCurrentLayerIndexArray);
        outState.putIntegerArrayList(KEY_CURRENT_FEATURE_ID_ARRAY, mCurrentFeatureIdArray);
        outState.putIntegerArrayList(KEY_CURRENT_FEATURE_PAUSED_ARRAY, mCurrentFeaturePausedArray);
        outState.putInt(KEY_LAST_VERTEX_LAYER_INDEX, mLastVertexLayerIndex);
        outState.putLong(KEY_LAST_VERTEX_FEATURE_ID, mLastVertexFeatureId);
    }

    /**
     * Checks the status of GPS.
     */
    private void checkGnssStatus() {
        // The flag is cleared only on devices that are neither Trotter nor Kingfisher, where the
        // prompt appears at most once per instance; on those devices the check is skipped every
        // time.
        if (mFirstStart) {
            // Check if the device is a Trotter/Kingfisher and don't enable the GPS if so.
            if (!DeviceId.isTrotter() && !Kingfisher.isKingfisher()) {
                mFirstStart = false;
                // If GPS is not enabled, give the user the choice to enable it.
                LocationManager locationManager = (LocationManager) MapActivity.this.getSystemService(Context.LOCATION_SERVICE);
                // A missing LocationManager is treated like a disabled GPS provider.
                if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.gps_off);
                    // Set dialog message.
                    alertDialogBuilder
                            .setMessage(R.string.Do_you_want_to_change_your_location_settings)
                            .setNegativeButton(R.string.no, (dialogInterface, i) -> dialogInterface.dismiss())
                            .setPositiveButton(R.string.yes, (dialogInterface, i) ->
                                    // On pressing Yes button launch settings.
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
                    alertDialogBuilder.create().show();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If at least one feature was logged without starting another activity.
        setLastFeatureIds();
        // Restores the title and averaging widgets from LineLoggingActivity's status, which may
        // have changed while another activity was in front: status 1 shows the logging title,
        // status 3 the averaging title with progress bar and countdown.
        if (LineLoggingActivity.getStatus() == 1) {
            setTitle(getString(R.string.logging));
            invalidateOptionsMenu();
        } else if (LineLoggingActivity.getStatus() == 3) {
            setTitle(getString(R.string.averaging));
            mTimeRemainingView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
        }
    }
    /**
     * Copies feature and layer ids from LoggingActivity if at least one feature was logged without starting another activity.
     */
    private void setLastFeatureIds() {
        // LoggingActivity keeps the last feature it logged. It is copied only when both values are
        // valid and the layer index fits the open job, and is then reset to -1 so it is applied
        // once.
        long featureId = LoggingActivity.getLastFeatureId();
        int layerIndex = LoggingActivity.getLastLayerIndex();
        if (featureId >= 0 && layerIndex >= 0) {
            if (mData != null && mData.isOpen() && layerIndex < mData.getLayerCount()) {
                GisData.GisLayer layer = mData.getLayer(layerIndex);
                if (layer != null) {
                    mLastLayerName = layer.getName();
                    mLastFeatureId = featureId;
                    LoggingActivity.setLastFeatureId(-1);
                }
            }
        }
    }

    private void replaceCurrentFeature() {
        // Needs both a current layer and a current feature; the adapter replaces its drawn current
        // line with that feature, which also becomes the repeat-feature target.
        if (mCurrentLayerIndex > -1 && mCurrentFeatureId > -1) {
            GisLayer layer = mData.getLayer(mCurrentLayerIndex);
            mMapAdapter.replaceCurrentLine(layer, mCurrentFeatureId);
            mLastLayerName = layer.getName();
            mLastFeatureId = mCurrentFeatureId;
        }
    }
    
    
    /**
     * Persists which registration dialog is pending so onResume can reopen it after the activity
     * is recreated; passing false for both clears it.
     */
    public static void setRegistrationDialogsVisibility(Activity context, boolean app, boolean rawData) {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        settings.putBoolean(KEY_APP_ACTIVATION_DLG, app);
        settings.putBoolean(KEY_RAW_DATA_ACTIVATION_DLG, rawData);
        settings.apply();
    }

    private void registerApp() {
        setRegistrationDialogsVisibility(this, true, false);
        // The fragment tag check keeps a second copy of the dialog from being shown when one is
        // already attached.
        if (getFragmentManager().findFragmentByTag("app_activation") == null) {
            AppDialog appDialog = new AppDialog();
            appDialog.show(getFragmentManager(), "app_activation");
        }
    }

    private void registerRawData() {
        setRegistrationDialogsVisibility(this, false, true);
        if (getFragmentManager().findFragmentByTag("raw_activation") == null) {
            RawDataDialog appDialog = new RawDataDialog();
            appDialog.show(getFragmentManager(), "raw_activation");
        }
    }

    /**
     * Starts or stops raw recording in the Recorder service. The job name is attached only when a
     * job is actually open, while the device's 4-character serial goes with every start.
     */
    private void setRawDataRecording(boolean enable) {
         if (enable) {
            Intent intent = new Intent(this, Recorder.class);
            if (mJobName != null && !mJobName.isEmpty() && mData != null && mData.isOpen())
                intent.putExtra("com.renveren.ublox.job_name", mJobName);
            intent.putExtra("deviceID", DeviceId.get4CharsSerial(this));
            intent.putExtra("com.renveren.ublox.command", "start_raw_record");
            startService(intent);
        } else {
            Intent intent = new Intent(this, Recorder.class);
            intent.putExtra("com.renveren.ublox.command", "stop_raw_record");
            startService(intent);
        }
    }

    @Override
    protected void onPause() {
        // The receivers registered in onResume are unregistered here to keep the pairs balanced.
        // The adapter is closed and its listeners cleared until the next onResume sets them again,
        // and the selected feature is dropped.
        super.onPause();
        if (mMapAdapter != null) {
            mMapAdapter.close();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRawDataNotifier);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPandoraSuccess);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPandoraFailure);

        mSelectedFeature = -1;
        if (mMapAdapter != null) {
            mMapAdapter.setFeatureClickListener(null);
            mMapAdapter.setCoordinateSystem(null);
        }
    }

    @Override
    protected void onResume() {
        // Without every permission, the rest of onResume is skipped; after the request, the result
        // handler either finishes the activity or the following onResume continues.
        super.onResume();
        if(!isHaveAllGrantsDangerousPermissions(this)){
            // permission not granted
            // Request Permission
            requestMultiplePermissions();
            return;
        }

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Runs once per instance: both listeners get GPS updates with no minimum time or distance,
        // and the map adapter is created and given the job. Later resumes reuse that adapter.
        if (mFirstRequestLocation && locationManager != null) {
            mFirstRequestLocation = false;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationStatus);
            mMapAdapter = new GMapMainAdapter(this);
            if (mData != null) {
                mMapAdapter.dataChanged(mData);
            }
        }
        checkGnssStatus();
        checkGooglePlayServices();
        if (mLocationStatus != null) {
            mLocationStatus.resume(this);
        }
        mMapAdapter.setCoordinateSystem(this);
        mMapAdapter.setFeatureClickListener(this);
        // Registered here and removed in onPause, so registration results reach only a resumed
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPandoraSuccess, new IntentFilter("com.renveren.mobilemapperfield.pandora.success"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPandoraFailure, new IntentFilter("com.renveren.mobilemapperfield.pandora.failure"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Start or stop GPX logging.
        Intent intent = new Intent(this, Recorder.class);
        // GPX recording follows the gpx_recording preference on every resume, with an explicit
        // stop command when it is off.
        if (preferences.getBoolean("gpx_recording", false)) {
            intent.putExtra("com.renveren.ublox.command", "start_gpx");
        } else {
            intent.putExtra("com.renveren.ublox.command", "stop_gpx");
        }
        startService(intent);

        // Start or stop raw data recording.
        boolean enabled = preferences.getBoolean("raw_data_recording", false);

        // Only one registration step runs per resume, in this order: reopen a pending raw data or
        // app dialog; else ask for app registration when it is unregistered and no unexpired trial
        // runs; else revalidate the app option; else, when raw recording is enabled and app
        // validation is not active, revalidate the raw data option.
        if (preferences.getBoolean(KEY_RAW_DATA_ACTIVATION_DLG, false))
            registerRawData();
        else if (preferences.getBoolean(KEY_APP_ACTIVATION_DLG, false))
            registerApp();
        else if (!Pandora.isOptionRegistered(Pandora.OptionCode.APP, this)) {
            // App is not registered: ask for registration unless an unexpired trial is running.
            if (!mTrialChecker.isTrialModeOn() || mTrialChecker.isTrialModeExpired()) {
                registerApp();
            }
        }
        else if (!Pandora.isOptionValidated(Pandora.OptionCode.APP, this)) {
            // App registration needs revalidation.
            Pandora pm = new Pandora();
            pm.verifyOptionRegistration(Pandora.OptionCode.APP, this);
        }
        else if (!Pandora.isOptionValidated(Pandora.OptionCode.RAW_DATA, this) && !Pandora.isOptionValidatingActive(Pandora.OptionCode.APP, this)) {
            // Raw data registration needs revalidation if raw data recording is enabled.
            if (enabled) {
                Pandora pm = new Pandora();
                pm.verifyOptionRegistration(Pandora.OptionCode.RAW_DATA, this);
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mRawDataNotifier, new IntentFilter("com.com.renveren.raw_data_service.session_error"));

        // If trial mode has expired then don't allow raw data recording even if it was enabled, unless both options are registered.
        boolean trialModeExpired = mTrialChecker != null && mTrialChecker.isTrialModeExpired();
        // Recording starts when enabled and either the trial has not expired or both options are
        // registered. When it is enabled but neither holds, no command is sent; when it is
        // disabled, it is stopped.
        boolean isAuthenticatedDevice = Pandora.isOptionRegistered(Pandora.OptionCode.APP, getApplicationContext()) && Pandora.isOptionRegistered(Pandora.OptionCode.RAW_DATA, getApplicationContext());
        if (enabled && (!trialModeExpired || isAuthenticatedDevice)) {
            setRawDataRecording(true);
        } else if (!enabled){
            setRawDataRecording(false);
        }

        // The preference lists store indexes as strings, hence parseInt, with "0" as default.
        int linearUnitIndex = Integer.parseInt(preferences.getString("l_units", "0"));
        String cswkt = getPreferences(0).getString(CURRENT_CS_WKT, "COMPD_CS[\"WGS 84\",GEOGCS[\"\",DATUM[\"WGS 84\",SPHEROID[\"WGS 84\",6378137,298.257223563] ,TOWGS84[0, 0, 0, 0, 0, 0, 0]],PRIMEM[\"Greenwich\",0],UNIT[\"Degrees\",0.0174532925199433],AXIS[\"Long\",East],AXIS[\"Lat\",North]],VERT_CS[\"\",VERT_DATUM[\"Ellipsoid\",2002],UNIT[\"Meters\",1],AXIS[\"Height\",Up]]]");
        // Check if coordinate system changed.
        if (!mCurCSWKT.equals(cswkt)) {
            // A changed coordinate system is applied and given the current linear unit; when
            // setLinearUnits reports a change, the stored WKT is taken from the system so that it
            // carries that unit.
            mCurCSWKT = cswkt;
            mCoordinateSystem.set(mCurCSWKT);
            if (mCoordinateSystem.setLinearUnits(linearUnitIndex)) {
                mCurCSWKT = mCoordinateSystem.getWkt();
            }
        }
        // A new linear unit also updates the unit label used in every formatted position and may
        // rewrite the WKT as above.
        if (mLinearUnits.get() != linearUnitIndex) {
            mLinearUnits.set(linearUnitIndex);
            mUnitString = mLinearUnits.getName();
            if (mCoordinateSystem.setLinearUnits(linearUnitIndex)) {
                mCurCSWKT = mCoordinateSystem.getWkt();
            }
        }
        int squareUnitsIndex = Integer.parseInt(preferences.getString("sq_units", "0"));
        if (mAreaUnits.get() != squareUnitsIndex) {
            mAreaUnits.set(squareUnitsIndex);
            mSqUnitString = mAreaUnits.getName();
        }

        // Value 1 of angle_formats selects degrees, minutes and seconds; any other value selects
        // the decimal form.
        mFullAngleFormat = Integer.parseInt(preferences.getString("angle_formats", "1")) == 1;

        mAveragingTime = getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getInt(KEY_AVERAGING_TIME, DEFAULT_AVERAGING_TIME);

        // The job is reloaded only after a screen that may have changed it; the adapter is
        // refreshed and logging vertices redrawn either way.
        if (mUpdateAll) {
            if (mData != null && mData.isOpen()) {
                mData.update();
                mLayerCount = mData.getLayerCount();
            }
            mUpdateAll = false;
        }
        mMapAdapter.dataChanged(mData);
        addVertices();
        mMapAdapter.resume();
        invalidateOptionsMenu();
        // A search result stored in onActivityResult is shown now, after the data above has been
        // refreshed.
        if (mNeedToShow) {
            mNeedToShow = false;
            showFeatureProperties(mShowLayerIndex, mShowFeatureId);
        }
        mAntennaHeight = AppSettings.getAntennaHeight(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the current job and display settings.
        SharedPreferences.Editor editor = getPreferences(0).edit();
        // Only a job with a non-empty name is saved, together with its last feature; the
        // coordinate system and follow flag are saved every time.
        if (mJobName != null && !mJobName.isEmpty()) {
            editor.putString(JOB_NAME, mJobName);
            editor.putString(KEY_LAST_LAYER_NAME, mLastLayerName);
            editor.putLong(KEY_LAST_FEATURE_ID, mLastFeatureId);
        }
        editor.putString(CURRENT_CS_WKT, mCurCSWKT);
        editor.putBoolean(FOLLOW_POSITION, mIsFollowPosition);
        editor.apply();
        if (mMapAdapter != null)
            mMapAdapter.stop();
    }

    /**
     * Static, and used on confirmed exit and when permissions are refused. On Trotter or
     * Kingfisher devices the external GpsService also receives command 40.
     */
    public static void stop(Context context){
        context.stopService(new Intent(context, RangefinderService.class));
        context.stopService(new Intent(context, Recorder.class));
        if (DeviceId.isTrotter() || Kingfisher.isKingfisher()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.renveren.android.space", "com.renveren.mobilemapper300.GpsService"));
            intent.putExtra("com.renveren.mobilemapper300.COMMAND", 40);
            context.startService(intent);
        }
    }

    private void stopAllLogging() {
        // Sends command 2, as stopLogging does, for every logged feature, counting down from the
        // last position, then sets the logging status to 0. Unlike stopLogging, the local lists
        // are left untouched.
        for (int i = mCurrentFeatureIdArray.size()-1; i >= 0; i--) {
            Intent intent = new Intent(MapActivity.this, LineLoggingService.class);
            intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 2);
            intent.putExtra("com.renveren.mobilemapperfield.FEATURE_INDEX", i);
            startService(intent);
        }
        LineLoggingActivity.setStatus(0);
    }

    @Override
    public void onBackPressed() {
        // Exit needs confirmation; yes stops all logging, the background services and the
        // activity.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.do_you_want_to_exit_the_app_))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel())
                .setPositiveButton(getString(R.string.yes), (dialogInterface, which) -> {
                    stopAllLogging();
                    stop(MapActivity.this);
                    finish();
                }).create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    /**
     * dest is the index chosen in the go-to dialog. The list choice opens GotoActivity for the
     * job; the map choice enters destination picking, handled in onFeatureSelected; coordinates
     * open the full-angle entry screen for a geographic system with full format on, else
     * GotoCoordinates with the unit name and geographic flag.
     */
    void goTo(int dest) {
        if (dest == GOTO_LIST) {
            Intent intent = new Intent(this, GotoActivity.class);
            intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
            startActivity(intent);
        }
        else if (dest == GOTO_MAP) {
            mSelectDestination = true;
            setTitle(R.string.title_activity_goto);
            invalidateOptionsMenu();
        } else {
            if (mCoordinateSystem.isGeographic() && mFullAngleFormat) {
                startActivity(new Intent(this, GotoCoordinatesFullAngleFormat.class));
            } else {
                Intent intent = new Intent(this, GotoCoordinates.class);
                intent.putExtra("com.renveren.mobilemapperfield.Unit_IS_GEOGRAPHIC", mCoordinateSystem.isGeographic());
                intent.putExtra("com.renveren.mobilemapperfield.UNIT_NAME", mUnitString);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.action_goto:
                // Without a job with layers there is nothing to pick from, so coordinate entry
                // opens directly; otherwise mUpdateAll makes the next onResume reload the job.
                if (mJobName != null && mLayerCount > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.action_goto)
                            .setItems(R.array.goto_parameters, (dialog, which) -> goTo(which))
                            .create().show();
                    mUpdateAll = true;
                } else {
                    goTo(GOTO_COORDINATES);
                }
                return true;
            case R.id.action_log: {
                if (mJobName != null) {
                    Intent intent = new Intent(this, LogActivity.class);
                    intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
                    startActivity(intent);
                }
                return true;
            }
            case R.id.action_export: {

                // Export asks for the format first, then whether to upload to Google Drive. No
                // exports locally right away; yes shows a progress dialog and starts Google
                // sign-in, and the export runs in handleSignInResult once sign-in succeeds.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.export)
                        .setItems(R.array.export_formats,
                                (dialog, which) -> {
                                    // The 'which' argument contains the index position of the selected item.
                                    mExportFormat = which;
                                    new AlertDialog.Builder(this)
                                            .setTitle(getString(R.string.export))
                                            .setMessage(getString(R.string.upload_files_to_google_drive))
                                            .setCancelable(false)
                                            .setNegativeButton(getString(R.string.no), (dialog1, id) -> {
                                                dialog1.cancel();
                                                mExportToGoogleDrive = false;
                                                doExport();
                                            })
                                            .setPositiveButton(getString(R.string.yes), (dialog12, id) -> {
                                                dialog12.cancel();
                                                mProgressDialog = new ProgressDialog(this);
                                                mProgressDialog.setCanceledOnTouchOutside(false);
                                                mProgressDialog.setMessage(getString(R.string.connecting));
                                                mProgressDialog.show();
                                                requestSignIn();
                                            })
                                            .create().show();
                                }).create().show();
                return true;
            }
            case R.id.action_settings:
                // The adapter is closed before the settings screen opens; onResume then applies
                // changed units and coordinate system and reloads the job.
                startActivity(new Intent(this, SettingsActivity.class));
                mMapAdapter.close();
                mUpdateAll = true;
                return true;
            case R.id.action_new:
                // Any map selection is dropped when a new job is started.
                new NewFileDialog().show(getFragmentManager(), "NewFileDialog");
                mSelectedFeature = -1;
                return true;
            case R.id.action_about:
                new AboutDialog().show(getFragmentManager(), "AboutDialog");
                return true;
            case R.id.action_layers: {
                if (mJobName != null) {
                    Intent i = new Intent(this, LayersActivity.class);
                    i.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
                    startActivity(i);
                    mUpdateAll = true;
                }
                return true;
            }
            case R.id.action_edit_attributes: {
                // One entry per logged feature, labelled with its layer name; picking one makes it
                // current and opens the attribute editor for it.
                CharSequence[] items = new CharSequence[mCurrentLayerIndexArray.size()];
                for (int i = 0; i < mCurrentLayerIndexArray.size(); i++) {
                    GisLayer layer = mData.getLayer((int)mCurrentLayerIndexArray.get(i));
                    items[i] = layer.getName();
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.action_edit_attributes)
                        .setItems(items, (dialog, which) -> {
                            mCurrentLayerIndex = (int) mCurrentLayerIndexArray.get(which);
                            mCurrentFeatureId = (long) mCurrentFeatureIdArray.get(which);
                            editFeatureAttributes();
                        }).create().show();
                return true;
            }
            case R.id.action_repeat_feature: {
                // Finds the last logged layer by name; if several layers share that name, the last
                // match wins. A generic layer (type 0) takes the feature's geometry type. Type 1
                // repeats with PointLoggingActivity, types 2 and 3 with LineLoggingActivity, and
                // any other type or a missing layer does nothing.
                if (mLastLayerName == null)
                    return true;
                int length = mData.getLayerCount();
                int index = -1, dataType = 1;
                for (int i = 0; i < length; i++) {
                    GisLayer layer = mData.getLayer(i);
                    if (mLastLayerName.equals(layer.getName())) {
                        dataType = layer.getGeometryType();
                        // Generic layer: take the type of the feature's geometry.
                        if (dataType == 0) {
                            GisFeature feature = layer.getFeature(mLastFeatureId);
                            if (feature != null) {
                                GisFeature.GisGeometry geometry = feature.getGeometry();
                                if (geometry != null)
                                    dataType = geometry.getType();
                            }
                        }
                        index = i;
                    }
                }
                if (index < 0)
                    return true;

                Intent intent = null;
                switch (dataType) {
                    case 1:
                        intent = new Intent(this, PointLoggingActivity.class);
                        break;

                    case 2:
                        intent = new Intent(this, LineLoggingActivity.class);
                        break;

                    case 3:
                        intent = new Intent(this, LineLoggingActivity.class);
                        break;
                }
                if (intent == null)
                    return true;

                // The last feature id goes along with the job name and layer index.
                intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
                intent.putExtra("com.renveren.mobilemapperfield.LAYER_INDEX", index);
                intent.putExtra("com.renveren.mobilemapperfield.FEATURE_ID", mLastFeatureId);
                startActivity(intent);
                return true;
            }
            case R.id.action_delete_feature: {
                // Deletes only after confirmation, and only if mSelectedFeature is 0 or more.
                deleteFeature(mSelectedFeature);
                return true;
            }
            case R.id.action_open: {
                Intent intent = new Intent(this, OpenJobActivity.class);
                startActivityForResult(intent, OPEN_JOB_NAME_REQUEST);
                return true;
            }
            case R.id.action_import:  {
                Intent intent = new Intent(this, ImportLayersActivity.class);
                // The importer gets the job path plus the current coordinate system and unit
                // indexes; its result only sets mUpdateAll.
                intent.putExtra("com.renveren.mobilemapperfield.JOB_PATH", DataUtils.getJobPath(mJobName, this));
                intent.putExtra("com.renveren.mobilemapperfield.cs", mCurCSWKT);
                intent.putExtra("com.renveren.mobilemapperfield.linear_units", mLinearUnits.get());
                intent.putExtra("com.renveren.mobilemapperfield.area_units", mAreaUnits.get());
                startActivityForResult(intent, IMPORT_DATA_REQUEST);
                return true;
            }
            case R.id.action_search: {
                if (mJobName != null) {
                    // The current feature is cleared before searching; the feature found comes
                    // back through onActivityResult.
                    mCurrentLayerIndex = -1;
                    mCurrentFeatureId = -1;
                    Intent intent = new Intent(this, SearchActivity.class);
                    intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
                    startActivityForResult(intent, FIND_FEATURE_REQUEST);
                }
                return true;
            }
            case R.id.action_feature_list: {
                Intent intent = new Intent(this, FeatureListLayersActivity.class);
                intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
                startActivity(intent);
                return true;
            }
            case R.id.action_cancel: {
                // Cancel serves two modes: in destination picking it restores the job title;
                // otherwise (averaging is the other case in which it shows) it asks to stop
                // averaging.
                if (mSelectDestination) {
                    mSelectDestination = false;
                    if (mData != null && mData.isOpen()) {
                        setJobTitle(mJobName);
                    }
                    invalidateOptionsMenu();
                } else {
                    StopAveragingDialog dialog = new StopAveragingDialog();
                    dialog.show(getFragmentManager(), "StopAveragingDialog");
                }
                return true;
            }
            case R.id.action_delete_last_vertex: {
                deleteLastVertex();
                return true;
            }
            case R.id.action_delete_vertex: {
                deleteVertex();
                return true;
            }
            case R.id.action_pause: {
                // Collects the positions of running features. With more than one the user picks by
                // layer name; otherwise entry 0 of the collected list is paused. Example: paused
                // flags [1,0,0] give positions [1,2], and choosing the second entry pauses
                // position 2.
                mCurrentFeatureIndexArray.clear();
                for (int i = 0; i < mCurrentFeaturePausedArray.size(); i++) {
                    if ((int)mCurrentFeaturePausedArray.get(i) == 0) {
                        mCurrentFeatureIndexArray.add(i);
                    }
                }
                if (mCurrentFeatureIndexArray.size() > 1) {
                    CharSequence[] items = new CharSequence[mCurrentFeatureIndexArray.size()];
                    for (int i = 0; i < mCurrentFeatureIndexArray.size(); i++) {
                        int index = (int)mCurrentFeatureIndexArray.get(i);
                        items[i] = mData.getLayer((int)mCurrentLayerIndexArray.get(index)).getName();
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.action_pause)
                            .setItems(items, (dialog, which) -> {
                                pauseLogging(which);
                            }).create().show();
                } else {
                    pauseLogging(0);
                }
                return true;
            }
            case R.id.action_resume:
            case R.id.action_add_vertex: {
                // No vertex can be taken without a current location.
                if (!mGotLocation) {
                    MessageBoxDialog.show(R.string.cannot_log_data, R.string.location_not_available, this);
                    return true;
                }
                mCurrentFeatureIndexArray.clear();
                // In logging mode 1 every logged feature qualifies; otherwise only paused ones do.
                for (int i = 0; i < mCurrentFeaturePausedArray.size(); i++) {
                    if ((int)mCurrentFeaturePausedArray.get(i) == 1 || LineLoggingActivity.getLoggingMode() == 1) {
                        mCurrentFeatureIndexArray.add(i);
                    }
                }
                // With no vertex selected, a qualifying feature is resumed normally. With a
                // selected vertex, confirmation resumes the logged feature matching the selected
                // layer and feature; resumeLogging reads mSelectedVertex, so the selection is
                // cleared only after that call.
                if (mSelectedVertex < 0) {
                    if (mCurrentFeatureIndexArray.size() > 1) {
                        CharSequence[] items = new CharSequence[mCurrentFeatureIndexArray.size()];
                        for (int i = 0; i < mCurrentFeatureIndexArray.size(); i++) {
                            int index = (int)mCurrentFeatureIndexArray.get(i);
                            items[i] = mData.getLayer((int)mCurrentLayerIndexArray.get(index)).getName();
                        }
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.action_resume)
                                .setItems(items, (dialog, which) -> {
                                    resumeLogging(which);
                                }).create().show();
                    } else {
                        resumeLogging(0);
                    }
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.title_replace)
                            .setMessage(R.string.replace_selected_vertex_confirmation)
                            .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel())
                            .setPositiveButton(R.string.yes, (dialog, id) -> {
                                int layerIndex = getLayerIndex(mSelectedLayer);
                                for (int i = 0; i < mCurrentFeatureIndexArray.size(); i++) {
                                    int index = (int)mCurrentFeatureIndexArray.get(i);
                                    if (layerIndex == (int)mCurrentLayerIndexArray.get(index)) {
                                        if (mSelectedFeature == (long)mCurrentFeatureIdArray.get(index)) {
                                            resumeLogging(i);
                                            break;
                                        }
                                    }
                                }
                                mSelectedVertex = -1;
                                mSelectedFeature = -1;
                                mSelectedLayer = null;
                            }).create().show();
                }
                return true;
            }
            case R.id.action_done:
            case R.id.action_stop: {
                // Stop and done pick directly from all logged features by position, unlike pause
                // and resume, which go through mCurrentFeatureIndexArray.
                if (mCurrentLayerIndexArray.size() > 1) {
                    CharSequence[] items = new CharSequence[mCurrentLayerIndexArray.size()];
                    for (int i = 0; i < mCurrentLayerIndexArray.size(); i++) {
                        items[i] = mData.getLayer((int)mCurrentLayerIndexArray.get(i)).getName();
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.action_stop)
                            .setItems(items, (dialog, which) -> {
                                stopLogging(which);
                            }).create().show();
                } else {
                    stopLogging(0);
                }
                return true;
            }
            case R.id.action_register_app: {
                registerApp();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * featureId is only checked for being non-negative; the confirmed action works on
     * mSelectedLayer and mSelectedFeature as they are when yes is pressed. The feature is removed
     * from the map first, then from the layer, and if it was the last logged feature,
     * repeat-feature loses its target.
     */
    private void deleteFeature(long featureId) {
        if (featureId >= 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_feature_title)
                    .setMessage(R.string.delete_feature_confirmation)
                    .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel())
                    .setPositiveButton(R.string.yes, (dialog, id) -> {
                        if (mSelectedLayer != null && mSelectedFeature >= 0) {
                            mMapAdapter.deleteFeature(mSelectedLayer, mSelectedFeature);
                            mSelectedLayer.deleteFeature(mSelectedFeature);
                        }
                        if (mLastLayerName != null && mSelectedLayer != null &&
                                mLastLayerName.equals(mSelectedLayer.getName())) {
                            if (mLastFeatureId == mSelectedFeature) {
                                mLastLayerName = null;
                                mLastFeatureId = -1;
                            }
                        }
                        mSelectedLayer = null;
                        mSelectedFeature = -1;
                        invalidateOptionsMenu();
                    }).create().show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item states are rebuilt on each invalidateOptionsMenu. Status 0 is set when nothing is
        // being logged and 3 while averaging; most items are hidden while logging or while picking
        // a destination.
        int layerCount = mLayerCount;
        boolean jobOpened = (mData != null && mData.isOpen());
        boolean lineLogging = LineLoggingActivity.getStatus() != 0;
        MenuItem item = menu.findItem(R.id.action_log);
        item.setEnabled(layerCount > 0 && LineLoggingActivity.getStatus() != 3 && !mSelectDestination);
        item.setVisible(layerCount > 0 && LineLoggingActivity.getStatus() != 3 && !mSelectDestination);

        item = menu.findItem(R.id.action_goto);
        item.setEnabled(!lineLogging && !mSelectDestination);
        item.setVisible(!lineLogging && !mSelectDestination);

        item = menu.findItem(R.id.action_layers);
        item.setEnabled(jobOpened && !lineLogging && !mSelectDestination);
        item.setVisible(jobOpened && !lineLogging && !mSelectDestination);
        // With layers present, the layers item moves to the overflow; in an empty job it stays on
        // the bar if there is room.
        if (layerCount > 0) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        MenuItem item2 = menu.findItem(R.id.action_import);
        MenuItem item3 = menu.findItem(R.id.action_export);
        boolean registered = Pandora.isOptionRegistered(Pandora.OptionCode.APP, this);
        // enable is false without an open job, so the mData calls after it are never reached when
        // mData is null; import and export also need a registered app.
        boolean enable = jobOpened && !lineLogging && registered && !mSelectDestination;
        item2.setEnabled(enable && mData.isImportSupported());
        item2.setVisible(enable && mData.isImportSupported());

        item3.setEnabled(enable && mData.getLayerCount() > 0);
        item3.setVisible(enable && mData.getLayerCount() > 0);

        item3 = menu.findItem(R.id.action_register_app);
        item3.setEnabled(!registered);
        item3.setVisible(!registered);

        item3 = menu.findItem(R.id.action_settings);
        item3.setEnabled(!lineLogging && !mSelectDestination);
        item3.setVisible(!lineLogging && !mSelectDestination);

        item3 = menu.findItem(R.id.action_about);
        item3.setEnabled(!lineLogging && !mSelectDestination);
        item3.setVisible(!lineLogging && !mSelectDestination);

        item2 = menu.findItem(R.id.action_new);
        item3 = menu.findItem(R.id.action_open);
        // New and Open go to the overflow once a job is open.
        if (jobOpened) {
            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        item2.setEnabled(!lineLogging && !mSelectDestination);
        item2.setVisible(!lineLogging && !mSelectDestination);
        item3.setEnabled(!lineLogging && !mSelectDestination);
        item3.setVisible(!lineLogging && !mSelectDestination);

        MenuItem editAttributes = menu.findItem(R.id.action_edit_attributes);
        MenuItem stop = menu.findItem(R.id.action_stop);
        MenuItem pause = menu.findItem(R.id.action_pause);
        MenuItem resume = menu.findItem(R.id.action_resume);
        MenuItem addVertex = menu.findItem(R.id.action_add_vertex);
        MenuItem done = menu.findItem(R.id.action_done);
        MenuItem cancel = menu.findItem(R.id.action_cancel);

        // activeCount is the number of logged features and pausedCount how many have flag 1; e.g.
        // three logged with one paused shows both pause (two running) and resume. Stop, pause and
        // resume belong to logging mode 0; add vertex and done belong to mode 1.
        int activeCount = mCurrentFeatureIdArray.size(), pausedCount = 0;
        for (int i = 0; i < mCurrentFeaturePausedArray.size(); i++) {
            if ((int)mCurrentFeaturePausedArray.get(i) == 1)
                pausedCount++;
        }
        boolean canEdit = activeCount > 0 &&
                LineLoggingActivity.getStatus() != 0 &&
                LineLoggingActivity.getStatus() != 3;
        editAttributes.setEnabled(canEdit);
        editAttributes.setVisible(canEdit);

        boolean enabled = activeCount > 0 &&
                LineLoggingActivity.getStatus() != 0 &&
                LineLoggingActivity.getLoggingMode() == 0 &&
                LineLoggingActivity.getStatus() != 3;
        stop.setEnabled(enabled);
        stop.setVisible(enabled);

        enabled = (activeCount - pausedCount) > 0 &&
                LineLoggingActivity.getStatus() != 0 &&
                LineLoggingActivity.getLoggingMode() == 0;
        pause.setEnabled(enabled);
        pause.setVisible(enabled);

        enabled = pausedCount > 0 &&
                LineLoggingActivity.getLoggingMode() == 0;
        resume.setEnabled(enabled);
        resume.setVisible(enabled);

        enabled = activeCount > 0 &&
                LineLoggingActivity.getLoggingMode() == 1 &&
                LineLoggingActivity.getStatus() != 0 &&
                LineLoggingActivity.getStatus() != 3;
        addVertex.setEnabled(enabled);
        addVertex.setVisible(enabled);
        done.setEnabled(enabled);
        done.setVisible(enabled);
        cancel.setEnabled(LineLoggingActivity.getStatus() == 3 || mSelectDestination);
        cancel.setVisible(LineLoggingActivity.getStatus() == 3 || mSelectDestination);

        // This second setting of action_register_app replaces the one above: it also needs no
        // logged feature, no averaging and no destination picking.
        enabled = !registered && activeCount == 0 && LineLoggingActivity.getStatus() != 3 && !mSelectDestination;
        item = menu.findItem(R.id.action_register_app);
        item.setEnabled(enabled);
        item.setVisible(enabled);

        item = menu.findItem(R.id.action_search);
        item.setVisible(layerCount > 0 && !lineLogging && !mSelectDestination);
        item.setEnabled(layerCount > 0 && !lineLogging && !mSelectDestination);

        item = menu.findItem(R.id.action_feature_list);
        final boolean freeOfLineLogging = !lineLogging && !mSelectDestination;
        item.setVisible(layerCount > 0 && freeOfLineLogging);
        item.setEnabled(layerCount > 0 && freeOfLineLogging);

        item = menu.findItem(R.id.action_repeat_feature);
        // Repeat needs a recorded last feature and an open job.
        enabled = mLastFeatureId >= 0 && !lineLogging && mData != null && mData.isOpen() && !mSelectDestination;
        item.setEnabled(enabled);
        item.setVisible(enabled);

        item = menu.findItem(R.id.action_delete_feature);
        // Deleting needs a selected feature on a layer that is not read-only.
        enabled = mSelectedFeature >= 0 && !lineLogging && layerCount > 0 && mSelectedLayer != null && !mSelectedLayer.isReadOnly() && !mSelectDestination;
        item.setEnabled(enabled);
        item.setVisible(enabled);

        item = menu.findItem(R.id.action_delete_vertex);
        // Vertex actions belong to logging mode 1 outside averaging; delete-last-vertex is hidden
        // while a vertex is selected, when delete-vertex shows instead.
        enabled = LineLoggingActivity.getLoggingMode() == 1 && LineLoggingActivity.getStatus() != 3 && mSelectedVertex >= 0;
        item.setEnabled(enabled);
        item.setVisible(enabled);

        item = menu.findItem(R.id.action_delete_last_vertex);
        enabled = LineLoggingActivity.getLoggingMode() == 1 && LineLoggingActivity.getStatus() != 3 && mLastVertexFeatureId >= 0 && mLastVertexLayerIndex >= 0 && mSelectedVertex < 0;
        item.setEnabled(enabled);
        item.setVisible(enabled);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Closes the open job before opening path; mData becomes whatever GisData.open returns, and
     * onJobChanged copes with a null or closed result.
     */
    private void openJob(String path) {
        if (mData != null && mData.isOpen()) {
            mData.close();
        }
        mData = GisData.open(path, getApplicationContext());
        onJobChanged();
    }

    /**
     * Uses the file name without directory and extension as title: "/jobs/site.shp" gives "site".
     * Without a dot the rest of the name is used; if the dot sits at or before the name start, as
     * in "jobs/.x", the whole path becomes the title.
     */
    private void setJobTitle(String path) {
        int start = path.lastIndexOf(File.separatorChar);
        if (start == -1)
            start = 0;
        else
            start++;

        int end = path.lastIndexOf('.');
        if (end == -1)
            end = path.length();
        if (end > start)
            setTitle(path.substring(start, end));
        else
            setTitle(path);
    }

    @Override
    public void onNewFile(DialogFragment dialog) {
        // An invalid name or an existing file only shows a message; otherwise the open job is
        // closed and a new one created. If a job was open before, it is offered as a template for
        // the new one.
        String name = ((NewFileDialog)dialog).getFileName();
        if (isValidFileName(name)) {
            // Check if a file with the same name exists.
            File testFile = new File(DataUtils.getJobPath(name, getApplicationContext()));

            if (testFile.exists()) {
                MessageBoxDialog.show(R.string.file_already_exists, R.string.enter_another_name, this);
            } else {
                boolean wasOpened = (mData != null && mData.isOpen());
                // baseJobName keeps the previous name because mJobName is overwritten before the
                // template dialog is shown.
                String baseJobName = mJobName;
                mJobName = name;
                if (mData != null && mData.isOpen()) {
                    mData.close();
                }
                mData = GisData.create(testFile.getAbsolutePath(), getApplicationContext());
                if (mData != null && mData.isOpen()) {
                    onJobChanged();
                    if (wasOpened) {
                        UseAsTemplateDialog dialog2 = new UseAsTemplateDialog();
                        dialog2.setBaseJob(baseJobName);
                        dialog2.show(getFragmentManager(), "UseAsTemplateDialog");
                    }
                }
            }
        } else {
            MessageBoxDialog.show(R.string.invalid_file_name, R.string.enter_another_name, this);
        }
    }

    /**
     * Accepts letters, digits, space characters, underscore and dot; an empty name fails. "Site
     * 1_a.b" passes, while "a/b" and "a-b" fail on the slash and the hyphen.
     */
    private boolean isValidFileName(String name) {
        int length = name.length();
        if (length == 0)
            return false;
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            if (!Character.isLetter(c) && !Character.isDigit(c) && !Character.isSpaceChar(c) &&
                c != '_' && c != '.')
                return false;
        }
        return true;
    }

    /**
     * Clears all selection and last-feature state tied to the old job. For an open job it
     * refreshes the data and map, titles the screen and broadcasts the job name on the new_job
     * action for raw data listeners. The layer count stays 0 here until onResume handles
     * mUpdateAll or onUseAsTemplate sets it.
     */
    private void onJobChanged() {
        mLayerCount = 0;
        mLastLayerName = null;
        mLastFeatureId = -1;
        mSelectedFeature = -1;
        mSelectedLayer = null;
        mCurrentFeatureId = -1;
        mCurrentLayerIndex = -1;
        invalidateOptionsMenu();

        if (mData != null && mData.isOpen()) {
            mData.update();
            if (mMapAdapter != null) {
                mMapAdapter.dataChanged(mData);
            }
            setJobTitle(mData.getName());
            Intent i = new Intent("com.renveren.raw_data_service.new_job");
            i.putExtra("com.renveren.ublox.job_name", mJobName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    @Override
    public void onUseAsTemplate(String path) {
        // The template job's structure is copied into the open job, then the template is closed;
        // the layer count and map are refreshed even when the template fails to open.
        GisData data = GisData.open(path, this);
        if (data != null && data.isOpen()) {
            data.update();
            DataUtils.copyStructure(data, mData);
            mData.update();
            data.close();
        }
        mLayerCount = mData.getLayerCount();
        if (mMapAdapter != null)
            mMapAdapter.dataChanged(mData);
        invalidateOptionsMenu();
    }

    /**
     * Shows the feature's properties on the map, anchored at its first point, and moves the camera
     * there. A negative index or id, a missing feature or geometry, or a geometry without points
     * does nothing. Geometry type 1 is passed as a point.
     */
    private void showFeatureProperties(int index, long featureId) {
        if (index >= 0) {
            GisLayer layer = mData.getLayer(index);
            if (featureId >= 0) {
                GisFeature feature = layer.getFeature(featureId);
                if (feature != null) {
                    GisFeature.GisGeometry geometry = feature.getGeometry();
                    if (geometry != null) {
                        GisFeature.GisPoint point = geometry.getFirstPoint();
                        if (point != null) {
                            double latitude = point.getLatitude();
                            double longitude = point.getLongitude();
                            boolean isPoint = geometry.getType() == 1;
                            mMapAdapter.showFeatureProperties(layer.getName(), featureId, new LatLng(latitude, longitude), isPoint);
                            mMapAdapter.moveCamera(latitude, longitude);
                        }
                    }
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case OPEN_JOB_NAME_REQUEST:
                if (resultCode == RESULT_OK) {
                    // The old job is closed here and openJob checks again; the last-feature values
                    // are cleared because they belong to the old job.
                    mJobName = data.getStringExtra("com.renveren.mobilemapperfield.JOB_NAME");
                    if (mData != null && mData.isOpen()) {
                        mData.close();
                    }
                    openJob(mJobName);
                    mUpdateAll = true;
                    mLastLayerName = null;
                    mLastFeatureId = -1;
                    invalidateOptionsMenu();
                }
                break;
            case IMPORT_DATA_REQUEST:
                // Imported layers are picked up by the reload in the next onResume.
                mUpdateAll = true;
                break;
            case FIND_FEATURE_REQUEST: {
                if (resultCode == Activity.RESULT_OK) {
                    int layerIndex = data.getIntExtra("com.renveren.mobilemapperfield.LAYER_INDEX", -1);
                    long featureId = data.getLongExtra("com.renveren.mobilemapperfield.FEATURE_ID", -1);
                    // Delay action until the data is updated and onResume is called.
                    mShowLayerIndex = layerIndex;
                    mShowFeatureId = featureId;
                    mNeedToShow = true;
                }
                break;
            }
            case REQUEST_CODE_SIGN_IN: {
                // The progress dialog from the export flow is dismissed whatever the sign-in
                // result; only a successful result with data continues to the Drive export.
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                if (resultCode == Activity.RESULT_OK && data != null) {
                    handleSignInResult(data);
                }
            }
        }
    }

    protected CoordinateSystem getCoordSystem() {
        return mCoordinateSystem;
    }

    @Override
    public String getPosFormatStr() {
        // With mUnitString "m" this gives "%.3f m\n%.3f m". The 3D form adds a third line, and the
        // geographic form takes two preformatted angle strings plus a height.
        return "%.3f "+mUnitString+"\n%.3f "+mUnitString;
    }

    @Override
    public String getPosFormatStr3D() {
        return "%.3f "+mUnitString+"\n%.3f "+mUnitString+"\n%.3f "+mUnitString;
    }

    @Override
    public String getPosGeoFormatStr3D() {
        return "%s\n%s\n%.3f "+mUnitString;
    }

    @Override
    public String getFormattedPos(String posFormatGeoStr, String posFormatStr,
                                  double latitude, double longitude, double height) {
        // toLocal gives longitude or easting at 0, latitude or northing at 1 and height at 2, so
        // the geographic output formats index 1 first as latitude. When the transform is not good,
        // an empty string is returned.
        double[] local = mCoordinateSystem.toLocal(latitude, longitude, height);
        String posStr;
        if (mCoordinateSystem.bGoodTransfo) {
            if (mCoordinateSystem.isGeographic()) {
                posStr = String.format(Locale.ENGLISH, posFormatGeoStr,
                        formatLatitude(local[1]), formatLongitude(local[0]));
            } else {
                posStr = String.format(Locale.ENGLISH, posFormatStr, local[0], local[1]);
            }
        } else {
            posStr = "";
        }

        return posStr;
    }

    @Override
    public String getFormattedPos3D(String posFormatGeoStr, String posFormatStr, double latitude,
                                    double longitude, double height) {
        double[] local = mCoordinateSystem.toLocal(latitude, longitude, height);
        String posStr;
        if (mCoordinateSystem.bGoodTransfo) {
            if (mCoordinateSystem.isGeographic()) {
                posStr = String.format(Locale.ENGLISH, posFormatGeoStr,
                        formatLatitude(local[1]), formatLongitude(local[0]), local[2]);
            } else {
                posStr = String.format(Locale.ENGLISH, posFormatStr, local[0], local[1], local[2]);
            }
        } else {
            posStr = "";
        }

        return posStr;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Locations are ignored unless both fine and coarse location permissions are granted.
        if (!checkLocationPermission()) {
            return;
        }

        mTrialChecker.updateTrialTime(location.getTime());
        // Cancelling and reposting the timeout on every location means it fires only after
        // LOCATION_TIMEOUT, 2000 ms, with no new location.
        mLocationTimeoutHandler.removeCallbacks(mLocationTimeoutRunable);
        // The height shown is altitude minus antenna height, e.g. 105.200 with a 2.0 antenna gives
        // 103.200.
        mPositionView.setText(getFormattedPos3D("%s  %s  %.3f"+mUnitString,
                "%.3f   %.3f   %.3f"+mUnitString,
                location.getLatitude(), location.getLongitude(),
                location.getAltitude()-mAntennaHeight));

        if(mIsFollowPosition)
            mMapAdapter.moveCamera(location.getLatitude(), location.getLongitude());
        mGotLocation = true;
        mLocationTimeoutHandler.postDelayed(mLocationTimeoutRunable, LOCATION_TIMEOUT);
        mMapAdapter.onNewPos(location);
    }

    private String formatAngle(double angle) {
        // The angle is scaled to ten-thousandths of a second and rounded: 12.5 gives 450000000, so
        // 45000 whole seconds split into 12 degrees, 30 minutes and 0 seconds with fraction 0,
        // printed as 12°30'00.0000". The callers pass non-negative angles. Without the full
        // format, the plain value is printed with eight decimals.
        long l = (long)(angle*3600*10000 + 0.5);
        int v = (int)(l/10000);
        Object[] params = new Object[4];
        params[0] = v/3600;
        v = v%3600;
        params[1] = v/60;
        params[2] = v%60;
        params[3] = (int)(l%10000);
        if(mFullAngleFormat) {
            return String.format(Locale.getDefault(), "%d°%02d'%02d.%04d\"", params);
        } else {
            return String.format(Locale.getDefault(),"%.8f°", angle);
        }
    }

    /**
     * The sign becomes the hemisphere letter: -33.5 is formatted as 33.5 with S.
     */
    private String formatLatitude(double latitude) {
        boolean south = false;
        if (latitude < 0) {
            south = true;
            latitude = -latitude;
        }

        String str = formatAngle(latitude);
        if (south)
            str += "S";
        else
            str += "N";
        return str;
    }

    /**
     * Negative longitudes become west, values over 180 are shown as 360 minus the value, also west
     * (190 gives 170 W), and values from 0 to 180 are east.
     */
    private String formatLongitude(double longitude) {
        boolean west = true;
        if (longitude < 0) {
            longitude = -longitude;
        } else if(longitude > 180) {
            longitude = 360-longitude;
        } else {
            west = false;
        }

        String str = formatAngle(longitude);
        if (west)
            str += "W";
        else
            str += "E";
        return str;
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

    @Override
    protected void onDestroy() {
        // Unregisters the receivers registered in onCreate and removes both location listeners;
        // the adapter is closed before the data it shows.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLineLoggingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAveragingProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDataChangedReceiver);
        if (mMapAdapter != null) {
            mMapAdapter.close();
        }
        if (mData != null) {
            mData.close();
        }

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
           locationManager.removeUpdates(mLocationStatus);
           locationManager.removeUpdates(this);
        }

        super.onDestroy();
    }

    @Override
    public void onStopAveraging() {
        // Sends command 3 to the logging service and moves the screen from averaging to plain
        // logging (status 1), as the progress receiver does at 100%.
        Intent intent = new Intent(this, LineLoggingService.class);
        intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 3);
        startService(intent);
        mProgress.setVisibility(View.GONE);
        mTimeRemainingView.setVisibility(View.GONE);
        setTitle(getString(R.string.logging));
        LineLoggingActivity.setStatus(1);
        invalidateOptionsMenu();
    }

    private void editFeatureAttributes() {
        // Edits the current feature, so callers set mCurrentLayerIndex and mCurrentFeatureId
        // first.
        Intent intent = new Intent(MapActivity.this, UpdateAttributesActivity.class);
        intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
        intent.putExtra("com.renveren.mobilemapperfield.LAYER_INDEX", mCurrentLayerIndex);
        intent.putExtra("com.renveren.mobilemapperfield.FEATURE_ID", mCurrentFeatureId);
        startActivity(intent);
    }

    @Override
    public boolean isGeographic() {
        // Reports geographic only when a coordinate system exists and its transform is good.
        return ((mCoordinateSystem != null) && mCoordinateSystem.bGoodTransfo && mCoordinateSystem.isGeographic());
    }

    @Override
    public String formatLinear(double value) {
        // The input is in meters, converted to the chosen unit and printed with three decimals and
        // the unit name; the US locale gives a dot separator.
        value = mLinearUnits.fromMeters(value);
        return String.format(Locale.US, "%.3f %s", value, mUnitString);
    }

    @Override
    public String formatArea(double value) {
        value = mAreaUnits.fromSquareMeters(value);
        return String.format(Locale.US, "%.3f %s", value, mSqUnitString);
    }

    @Override
    public void onFeatureSelected(GisLayer layer, long featureId) {
        // Outside destination picking, and also for a null or read-only layer or a negative id, a
        // tap just selects the feature and drops any selected vertex. Otherwise navigation to the
        // feature starts and the mode ends; a layer whose name is not found keeps the mode on.
        if (!mSelectDestination || layer == null || layer.isReadOnly() || featureId < 0) {
            mSelectedFeature = featureId;
            mSelectedLayer = layer;
            mSelectedVertex = -1;
        } else {
            int layerIndex = getLayerIndex(layer);
            if (layerIndex > -1) {
                mSelectDestination = false;
                Intent i = new Intent(this, NavActivity.class);
                i.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
                i.putExtra("com.renveren.mobilemapperfield.LAYER_INDEX", layerIndex);
                i.putExtra("com.renveren.mobilemapperfield.FEATURE_ID", featureId);
                startActivity(i);
                if (mData != null && mData.isOpen()) {
                    setJobTitle(mJobName);
                }
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onVertexSelected(GisLayer layer, long featureId, long vertexId) {
        // Selecting a vertex turns add-vertex into replacement and shows delete-vertex.
        mSelectedLayer = layer;
        mSelectedFeature = featureId;
        mSelectedVertex = vertexId;
        invalidateOptionsMenu();
    }

    @Override
    public void followPosition(boolean isFollow) {
        mIsFollowPosition = isFollow;
    }

    /**
     * Starts vector file export for the complete job in feature layer granularity.
     */
    private void doExport() {
        // All layers are exported: with three layers the indexes 0, 1 and 2 go to the task. The
        // Drive helper is passed only when the user chose upload and sign-in succeeded.
        Integer[] selectedLayers = new Integer[mData.getLayerCount()];
        for (int i = 0; i < selectedLayers.length; i++) {
            selectedLayers[i] = i;
        }
        int selectedLinearUnit = mLinearUnits.get();
        int selectedAreaUnit = mAreaUnits.get();
        LayerPreference layersPrefs = new LayerPreference(this, true);
        ExportLayerOGR export = new ExportLayerOGR(mJobName, mCurCSWKT, this, mExportFormat,
                selectedLinearUnit, selectedAreaUnit, layersPrefs, mExportToGoogleDrive ? mDriveServiceHelper : null);
        export.execute(selectedLayers);
    }

    /**
     * featureIndex is a position in the parallel lists. The ids are read before the entries are
     * removed because the attribute editor and replaceCurrentFeature use them. The last-vertex
     * target is cleared if it was this feature, and when no feature remains, the status returns to
     * 0 and the job title comes back.
     */
    private void stopLogging(int featureIndex) {
        Intent intent = new Intent(MapActivity.this, LineLoggingService.class);
        intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 2);
        intent.putExtra("com.renveren.mobilemapperfield.FEATURE_INDEX", featureIndex);
        startService(intent);
        mCurrentLayerIndex = (int) mCurrentLayerIndexArray.get(featureIndex);
        mCurrentFeatureId = (long) mCurrentFeatureIdArray.get(featureIndex);
        replaceCurrentFeature();
        invalidateOptionsMenu();
        editFeatureAttributes();
        mCurrentLayerIndexArray.remove(featureIndex);
        mCurrentFeatureIdArray.remove(featureIndex);
        mCurrentFeaturePausedArray.remove(featureIndex);
        if (mCurrentLayerIndex == mLastVertexLayerIndex && mCurrentFeatureId == mLastVertexFeatureId) {
            mLastVertexLayerIndex = -1;
            mLastVertexFeatureId = -1;
        }
        if (mCurrentFeatureIdArray.isEmpty()) {
            LineLoggingActivity.setStatus(0);
            setJobTitle(mJobName);
        }
    }

    /**
     * featureIndex indexes mCurrentFeatureIndexArray, which maps it to the list position sent to
     * the service and flagged as paused.
     */
    private void pauseLogging(int featureIndex) {
        Intent intent = new Intent(MapActivity.this, LineLoggingService.class);
        intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 3);
        int index = (int) mCurrentFeatureIndexArray.get(featureIndex);
        intent.putExtra("com.renveren.mobilemapperfield.FEATURE_INDEX", index);
        startService(intent);
        mCurrentFeaturePausedArray.set(index, 1);
        invalidateOptionsMenu();
    }

    /**
     * Uses the same mapping as pauseLogging and sends the selected vertex id, -1 if none. In mode
     * 0 the feature is marked running again; in mode 1 with a positive averaging time the
     * countdown starts at mAveragingTime, and status 3 makes the menu show cancel.
     */
    private void resumeLogging(int featureIndex) {
        Intent intent = new Intent(MapActivity.this, LineLoggingService.class);
        intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 4);
        int index = (int) mCurrentFeatureIndexArray.get(featureIndex);
        intent.putExtra("com.renveren.mobilemapperfield.FEATURE_INDEX", index);
        intent.putExtra("com.renveren.mobilemapperfield.VERTEX_ID", mSelectedVertex);
        startService(intent);
        if (LineLoggingActivity.getLoggingMode() == 0) {
            mCurrentFeaturePausedArray.set(index, 0);
        } else if (LineLoggingActivity.getLoggingMode() == 1 && mAveragingTime > 0) {
            mTimeRemainingView.setText(String.format(getString(R.string.time_remaining), mAveragingTime));
            mTimeRemainingView.setVisibility(View.VISIBLE);
            mProgress.setProgress(0);
            mProgress.setVisibility(View.VISIBLE);
            LineLoggingActivity.setStatus(3);
            setTitle(getString(R.string.averaging));
        }
        invalidateOptionsMenu();
    }

    private void deleteVertex() {
        // Runs only with a selected layer and vertex. After confirmation, command 5 with the
        // vertex id goes to the first logged feature that matches; if none matches, no command is
        // sent, yet the selection is cleared either way.
        if (mSelectedLayer != null && mSelectedVertex >= 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.action_delete)
                    .setMessage(R.string.delete_selected_vertex_confirmation)
                    .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel())
                    .setPositiveButton(R.string.yes, (dialog, id) -> {
                        int layerIndex = getLayerIndex(mSelectedLayer);
                        for (int i = 0; i < mCurrentLayerIndexArray.size(); i++) {
                            if (layerIndex == (int)mCurrentLayerIndexArray.get(i)) {
                                if (mSelectedFeature == (long) mCurrentFeatureIdArray.get(i)) {
                                    Intent intent = new Intent(MapActivity.this, LineLoggingService.class);
                                    intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 5);
                                    intent.putExtra("com.renveren.mobilemapperfield.FEATURE_INDEX", i);
                                    intent.putExtra("com.renveren.mobilemapperfield.VERTEX_ID", mSelectedVertex);
                                    startService(intent);
                                    break;
                                }
                            }
                        }
                        mSelectedLayer = null;
                        mSelectedFeature = -1;
                        mSelectedVertex = -1;
                        invalidateOptionsMenu();
                    }).create().show();
        }
    }

    private void addVertices() {
        // In logging mode 1, every vertex of each logged feature is handed to the map, from first
        // to last point; other modes add nothing. The selected vertex is dropped in every case.
        if (LineLoggingActivity.getLoggingMode() == 1) {
            for (int i = 0; i < mCurrentLayerIndexArray.size(); i++) {
                int layerIndex = (int) mCurrentLayerIndexArray.get(i);
                if (layerIndex < mData.getLayerCount()) {
                    GisLayer layer = mData.getLayer(layerIndex);
                    GisFeature feature = layer.getFeature((long) mCurrentFeatureIdArray.get(i));
                    GisFeature.GisGeometry geometry = feature.getGeometry();
                    GisFeature.GisPoint point = geometry.getFirstPoint();
                    while (point != null) {
                        mMapAdapter.addVertex(layer, feature.getId(), point.getId(), point.getLatitude(), point.getLongitude());
                        point = geometry.getNextPoint();
                    }
                }
            }
        }
        mSelectedVertex = -1;
    }

    private void deleteLastVertex() {
        // Command 5 is sent without a feature index or vertex id; then the map removes the last
        // vertex of the feature recorded by the logging broadcast, and that target is cleared,
        // which hides the action until the next vertex arrives.
        new AlertDialog.Builder(MapActivity.this)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.delete_last_vertex_confirmation)
                .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    Intent intent = new Intent(MapActivity.this, LineLoggingService.class);
                    intent.putExtra("com.renveren.mobilemapperfield.COMMAND", 5);
                    startService(intent);
                    mMapAdapter.deleteLastVertex(mData.getLayer(mLastVertexLayerIndex), mLastVertexFeatureId);
                    mLastVertexLayerIndex = -1;
                    mLastVertexFeatureId = -1;
                    invalidateOptionsMenu();
                }).create().show();
    }

    /**
     * Matches layers by name and returns the first with that name, or -1.
     */
    private int getLayerIndex(GisLayer layer) {
        String name = layer.getName();
        int length = mData.getLayerCount();
        for (int i = 0; i < length; i++) {
            if (name.equals(mData.getLayer(i).getName()))
                return i;
        }
        return -1;
    }

    /**
     * Starts 'Sign in' dialog to authenticate user email.
     */
    private void requestSignIn() {
        // Asks for the email and the Drive file scope; the result returns to onActivityResult
        // under REQUEST_CODE_SIGN_IN.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Handles signing into Google Drive and starts the export to it.
     */
    private void handleSignInResult(Intent result) {
        // The signed-in account builds a Drive client with the same file scope, and on success the
        // export runs with upload. On failure only a log line is written and no export happens.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    Log.d(TAG, "Signed in as " + googleAccount.getEmail());
                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("MM Field")
                                    .build();

                    mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                    mExportToGoogleDrive = true;
                    doExport();
                })
                .addOnFailureListener(exception -> Log.e(TAG, "Unable to sign in.", exception));
    }

    //Check Runtime permissions are granted
    public boolean isHaveAllGrantsDangerousPermissions(Context context) {
        String[] permissions;
        // On Android Q and later, background location is also required; any single missing
        // permission gives false.
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q) {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        }else {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA
            };
        }
        for (int i=0; i<permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestMultiplePermissions() {
        // Creating String Array with Permissions.
        String[] permissions;
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q) {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        }else {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA
            };
        }
        // Only the permissions not yet granted are requested, in their list order.
        Vector<String> notGrantedPermissions = new Vector<>(permissions.length);
        for (int i = 0; i < permissions.length; ++i) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.addElement(permissions[i]);
            }
        }
        int notGrantedPermissionsLen = notGrantedPermissions.size();
        if (notGrantedPermissionsLen > 0) {
             permissions = new String[notGrantedPermissionsLen];
            for (int i = 0, j = 0; i < notGrantedPermissionsLen; ++i, ++j) {
                permissions[j] = notGrantedPermissions.elementAt(i);
            }
            // Calling requestPermission function for grant requested permission.
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    public boolean checkLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If anything is still missing after the dialog, the services are stopped and the activity
        // finishes; on Q and later, a missing background location also gets a toast first.
        if(!isHaveAllGrantsDangerousPermissions(this)){
            if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q){
                if(ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this,getString(R.string.the_app_needs_access_your_location_all_the_time),Toast.LENGTH_LONG).show();
                }
            }
            Log.d(TAG, " Exit from permissions");
            stop(MapActivity.this);
            finish();
        }
    }
}
