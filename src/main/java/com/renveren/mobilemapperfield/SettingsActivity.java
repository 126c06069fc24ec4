/*
 * Builds the settings screen from the preferences XML and routes two entries to other activities.
 * One is the coordinate system picker, whose WKT result is stored in shared preferences; the other
 * is the background map screen. Any change to raw data recording is allowed only during an
 * unexpired trial or when the raw data option is registered; otherwise a RawDataDialog is shown
 * and the change is refused. While the activity is resumed, a local broadcast receiver listens for
 * a success broadcast and then switches raw data recording on.
 */
package com.renveren.mobilemapperfield;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renveren.mobilemapperfield.Pandora.Kingfisher;
import com.renveren.mobilemapperfield.Pandora.Pandora;
import com.renveren.mobilemapperfield.Pandora.RawDataDialog;
import com.renveren.mobilemapperfield.Pandora.Trial;
import com.renveren.ublox.Recorder;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * Request code matched in onActivityResult to pick out the coordinate system result.
     */
    private static final int COORDINATE_SYSTEM_REQUEST = 0;

    public static final String UNITS_KEY = "l_units";
    public static final String SQ_UNITS_KEY = "sq_units";
    public static final String MAP_TYPE_KEY = "map_type";
    public static final String ANGLE_FORMATS_KEY = "angle_formats";
    /**
     * Must equal the literal "raw_data_recording" used in onCreate, since both look up the same
     * switch.
     */
    public static final String RAW_DATA_RECORDING_KEY = "raw_data_recording";
    public static final String GPX_RECORDING_KEY = "gpx_recording";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Both keys must exist in R.xml.preferences; onPreferenceClick tells them apart by the
        // same literals.
        Preference coordinateSystem = findPreference("coordinate_system");
        coordinateSystem.setOnPreferenceClickListener(this);
        Preference backgroundMap = findPreference("background_map");
        backgroundMap.setOnPreferenceClickListener(this);

        final Preference rawDataRecording = findPreference("raw_data_recording");
        final PreferenceScreen screen = getPreferenceScreen();
        rawDataRecording.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference ref, Object value) {
                Trial trial = new Trial(getApplicationContext());
                // The registration check runs only when no trial is active or the trial has
                // expired; during a running trial every change is accepted.
                if(!trial.isTrialModeOn() || trial.isTrialModeExpired()) {
                    boolean registered = Pandora.isOptionRegistered(Pandora.OptionCode.RAW_DATA,
                            SettingsActivity.this);
                    if (!registered) {
                        // Looking up the "dialog" tag first stops repeated toggles from stacking
                        // several dialogs.
                        Fragment fragment = getFragmentManager().findFragmentByTag("dialog");
                        if(fragment == null) {
                            RawDataDialog dialog = new RawDataDialog();
                            dialog.show(getFragmentManager(), "dialog");
                        }
                        // Returning false makes the preference keep its old value.
                        return false;
                    }
                }
                return true;
            }
        });

        // The entry is removed only when both checks fail: Recorder does not support the device
        // and the Kingfisher check is also false.
        if(!Recorder.isDeviceSupported()){
            if(!Kingfisher.isArdbegV2orKingfisherUsed()){
                screen.removePreference(rawDataRecording);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.renveren.mobilemapperfield.pandora.success");
        // Registered here and unregistered in onPause, so broadcasts sent while the screen is
        // paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPandoraReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPandoraReceiver);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(preference.getKey().equals("coordinate_system")){
            String wkt = AppSettings.getWkt(this);
            final Intent activityIntent = new Intent(this, CoordinateSystemActivity.class);
            activityIntent.putExtra("com.renveren.mobilemapperfield.WKT", wkt);
            // CLEAR_TOP removes any activities above an existing instance of the target in the
            // task.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(activityIntent, COORDINATE_SYSTEM_REQUEST);
        }else if(preference.getKey().equals("background_map")){
            final Intent activityIntent = new Intent(this, BackgroundDataActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activityIntent);
        }
        // Returns true for every key, so any click counts as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == COORDINATE_SYSTEM_REQUEST && resultCode == RESULT_OK){
            String wkt = data.getStringExtra("com.renveren.mobilemapperfield.WKT");
            // A null or empty WKT leaves the stored coordinate system unchanged.
            if(wkt != null && !wkt.equals("")) {
                //Update coordinate system in settings
                SharedPreferences settings = getSharedPreferences(
                        MapActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                // The editor targets the preferences file named after MapActivity's simple class
                // name, under "CurrentCSWKT"; apply() writes it to disk in the background.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("CurrentCSWKT", wkt);
                editor.apply();
            }
        }
    }

    private BroadcastReceiver mPandoraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Looked up on each broadcast; the null check covers the case where onCreate removed
            // the entry from the screen.
            SwitchPreference pref = (SwitchPreference) findPreference(RAW_DATA_RECORDING_KEY);
            if(pref != null){
                pref.setChecked(true);
            }
        }
    };
}
