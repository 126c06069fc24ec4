package com.renveren.mobilemapperfield;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the app as a user would, from the launcher activity. */
public final class AppRun {
    private AppRun() {
    }

    /** Grants what the app requests, as a user accepting the system's request. */
    public static void grantPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Starts MapActivity with the permissions granted; the licence dialog is then shown. */
    public static ActivityController<MapActivity> launch() throws Exception {
        // A new app process: receivers of services left over from an earlier test are dropped
        // with the LocalBroadcastManager singleton that held them.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        grantPermissions();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        idle();
        return controller;
    }

    /** Starts MapActivity and presses the licence dialog's trial button. */
    public static ActivityController<MapActivity> launchWithTrial() throws Exception {
        ActivityController<MapActivity> controller = launch();
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestAlertDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static void clickDialogButton(int which) {
        AlertDialog d = latestAlertDialog();
        if (d == null) {
            throw new AssertionError("no dialog shown");
        }
        d.getButton(which).performClick();
        idle();
    }

    /** The map stand-in of the activity's map fragment. */
    public static GoogleMap map(android.app.Activity activity) {
        MapFragment f = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
        return f.getGoogleMap();
    }

    /**
     * Feeds a GPS fix with the extras the app reads (satellites, PDOP, VRMS, fix status, age).
     */
    public static Location fix(double lat, double lon, double alt, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 12);
        extras.putFloat("PDOP", 1.5f);
        extras.putFloat("VRMS", accuracy * 1.5f);
        extras.putInt("status", 4);
        extras.putFloat("age", 1.0f);
        l.setExtras(extras);
        return l;
    }

    public static void feed(Location location) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        idle();
    }
}
