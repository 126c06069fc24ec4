/*
 * Tracks a time-limited trial in the default shared preferences through a start time, the last
 * known GPS time and a force-expire flag. The trial is on while a start time is stored and the APP
 * option is unregistered. It is expired when forced, or when more than 30 days have passed by
 * either the device clock or the last GPS time.
 */
package com.renveren.mobilemapperfield.Pandora;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class Trial {
    private final String START_TRIAL_TIME = "com.renveren.mobilemapperfield.pandora.trialStart";
    private final String LAST_KNOWN_TIME = "com.renveren.mobilemapperfield.pandora.gpsTime";
    private final String FORCE_EXPIRE = "com.renveren.mobilemapperfield.pandora.force_expire";

    private Context mContext;

    public Trial(Context context) {
        mContext = context;
    }

    public boolean isTrialModeOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long trialStart = prefs.getLong(START_TRIAL_TIME, 0);
        return trialStart>0L && !Pandora.isOptionRegistered(Pandora.OptionCode.APP, mContext);
    }

    public boolean isTrialModeExpired() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        if (prefs.getBoolean(FORCE_EXPIRE, false))
            return true;

        long trialStart = prefs.getLong(START_TRIAL_TIME, 0);
        long lastKnownTime = prefs.getLong(LAST_KNOWN_TIME, 0);
        // 30 days in milliseconds: 30*24*60*60*1000 = 2,592,000,000, computed as a long because of
        // the final 1000L.
        final long MONTH_MS = 30 * 24 * 60 * 60 * 1000L;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // The larger elapsed time is used. With start T, a device clock reading T+1 day and a GPS
        // time of T+31 days, the result is 31 days, so the trial is expired. A start of 0 means
        // there is no trial, and only the force flag expires it.
        return trialStart != 0L && Math.max(currentTime - trialStart, lastKnownTime - trialStart) > MONTH_MS;
    }

    public void expire() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FORCE_EXPIRE, true);
        editor.apply();
    }

    public void startTrial(long timeStamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(START_TRIAL_TIME, timeStamp);
        editor.putBoolean(FORCE_EXPIRE, false);
        editor.apply();
    }

    public void updateTrialTime(long GPSTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long trialStart = prefs.getLong(START_TRIAL_TIME, 0);
        // GPS time is recorded only after a trial has started.
        if (trialStart != 0L) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(LAST_KNOWN_TIME, GPSTime);
            // A GPS time earlier than the stored start moves the start back to that time.
            if (trialStart > GPSTime)
                editor.putLong(START_TRIAL_TIME, GPSTime);
            editor.apply();
        }
    }
}
