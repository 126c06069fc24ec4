/*
 * Logs GPS fixes to a GPX file under the public Downloads folder. start creates the folder and the
 * Gpx writer, then registers for GPS updates with zero minimum time and distance. Each fix is
 * forwarded to the writer, and stop unregisters and closes it. The mGpx field doubles as the
 * activity flag.
 */
package com.renveren.ublox;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;

import com.renveren.mobilemapperfield.DataSource.Gpx;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class GpxTask extends RecordingTask implements LocationListener
{
    private Gpx mGpx;

    @Override
    public void start(Context applicationContext, Intent intent)
    {
        /*
            Choose folder for the GPX file.
         */

        Calendar calendar = Calendar.getInstance();
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator +
                "MMField_GPX";
        // The mkdirs result is not checked, and an existing folder is simply reused.
        new File(folder).mkdirs();

        /*
            Choose filename for the GPX file.
         */

        String name = String.format(Locale.ENGLISH, "%tF_%tH_%tM_%tS.gpx", calendar, calendar, calendar, calendar);

        /*
            Create GPX file and start reading location updates.
         */

        try
        {
            // If creating the file throws, updates are never requested and mGpx stays null, so
            // isActive reports false.
            mGpx = new Gpx(folder + File.separator + name);
            ((LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE)).
                    requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
        catch (IOException ignore)
        {

        }
    }

    @Override
    public void stop(Context applicationContext)
    {
        /*
            Stop recieving location updates and close the GPX file.
         */

        ((LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE)).
                removeUpdates(this);
        try
        {
            if (mGpx != null)
            {
                mGpx.close();
            }
        }
        catch(IOException ignore)
        {

        }
        // Cleared even if close failed, so isActive turns false.
        mGpx = null;
    }

    @Override
    public boolean isActive()
    {
        return mGpx != null;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            // Drops fixes delivered after stop or after a failed start.
            if (mGpx != null)
            {
                mGpx.onNewLocation(location);
            }
        }
        catch(IOException ignore)
        {

        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }
}
