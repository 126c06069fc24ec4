/*
 * Runs recording in an Android service that holds at most one GpxTask and one RawDataTask, created
 * or stopped by the COMMAND extra of each start intent. After every command it checks whether
 * either task exists. If one does, it holds a full wake lock and stays in the foreground with a
 * notification whose title names the running tasks; otherwise it releases the lock and leaves the
 * foreground. START_STICKY asks the system to restart it after it is killed.
 */
package com.renveren.ublox;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.renveren.mobilemapperfield.MapActivity;
import com.renveren.mobilemapperfield.R;

public class RecordingService extends Service {

    /**
     * Values of the COMMAND extra; any other value only refreshes the foreground state.
     */
    public static final String CMD_START_GPX = "start_gpx";
    public static final String CMD_STOP_GPX = "stop_gpx";

    public static final String CMD_START_RAW_RECORD = "start_raw_record";
    public static final String CMD_STOP_RAW_RECORD = "stop_raw_record";

    /**
     * Shared by startForeground and later notify calls, so updates replace the foreground
     * notification.
     */
    private final int RECORDING_NOTIFY = 1;

    public static final String COMMAND = "com.renveren.ublox.command";

    private PowerManager.WakeLock mWakeLock;
    private final String TAG = "GnssRecorder";

    /**
     * True from startForeground until deactivate; gates notification updates.
     */
    private boolean mIsForeground = false;

    // A recording task that writes to a GPX file.
    private GpxTask mGpxTask;

    // A recording task that reads raw GNSS data and writes it to a file.
    private RawDataTask mRawDataTask;

    public RecordingService() {
    }

    @Override
    public void onCreate()
    {
        // Release a wake lock left from a previous session.
        if (mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
        // A full wake lock keeps the screen and CPU on while recording; it is acquired in
        // activate, not here.
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).
                newWakeLock(PowerManager.FULL_WAKE_LOCK,
                        "com.renveren.mobilemapperfield:GnssRecorder");
    }

    @Override
    public int onStartCommand(Intent command, int flags, int startId)
    {
        if (command != null)
        {
            switch (command.getStringExtra(COMMAND))
            {
                case CMD_START_GPX:
                    // Repeated starts are ignored while a task exists; a stop discards the task so
                    // that the next start builds a new one.
                    if (mGpxTask == null)
                    {
                        mGpxTask = new GpxTask();
                        mGpxTask.start(getApplicationContext(), command);
                    }
                    break;
                case CMD_STOP_GPX:
                    if (mGpxTask != null)
                    {
                        mGpxTask.stop(getApplicationContext());
                        mGpxTask = null;
                    }
                    break;
                case CMD_START_RAW_RECORD:
                    if (mRawDataTask == null)
                    {
                        mRawDataTask = new RawDataTask();
                        mRawDataTask.start(getApplicationContext(), command);
                    }
                    break;
                case CMD_STOP_RAW_RECORD:
                    if (mRawDataTask != null)
                    {
                        mRawDataTask.stop(getApplicationContext());
                        mRawDataTask = null;
                    }
                    break;
                default:
                    break;
            }
        }

        // Runs even for a null intent, as after a sticky restart, so the foreground state follows
        // the current task fields.
        onCommand();

        return START_STICKY; //Service is controlled manually.
    }

    private boolean hasActiveTask()
    {
        return mGpxTask != null || mRawDataTask != null;
    }

    private NotificationCompat.Builder createNotification()
    {
        // Raw data alone is the default title; both tasks, or GPX alone, override it.
        String title = getString(R.string.raw_data_notify_title);
        if (mGpxTask != null && mRawDataTask != null)
        {
            title = getString(R.string.gpx_raw_data_notify_title);
        }
        else if (mGpxTask != null)
        {
            title = getString(R.string.gpx_notify_title);
        }

        return new NotificationCompat.Builder(this).
                setSmallIcon(R.drawable.ic_logging).
                setContentTitle(title).
                setContentText(getString(R.string.raw_data_notify_body));
    }

    private void updateNotification(NotificationCompat.Builder notification)
    {
        // Posting only while in the foreground keeps a stopped service from leaving a stray
        // notification.
        if (mIsForeground)
        {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).
                    notify(RECORDING_NOTIFY, notification.build());
        }
    }

    private void updateNotification()
    {
        updateNotification(createNotification());
    }

    /**
     * The first activation sets a content intent that opens MapActivity over its parent stack and
     * enters the foreground; later activations only refresh the title.
     */
    private void activate()
    {
        if (mWakeLock != null && !mWakeLock.isHeld())
        {
            mWakeLock.acquire();
        }
        NotificationCompat.Builder notification = createNotification();

        if (!mIsForeground)
        {
            Intent open = new Intent(this, MapActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MapActivity.class);
            stackBuilder.addNextIntent(open);
            notification.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            startForeground(RECORDING_NOTIFY, notification.build());
            mIsForeground = true;
        }
        else
        {
            updateNotification();
        }
    }

    private void deactivate()
    {
        // Leaving the foreground, which also removes the notification, happens only when the lock
        // was held, while mIsForeground resets regardless.
        if (mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
            stopForeground(true);
        }
        mIsForeground = false;
    }

    private void onCommand()
    {
        if (hasActiveTask())
        {
            activate();
        }
        else
        {
            deactivate();
        }
    }

    /**
     * Clients cannot bind; the service is driven only through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
