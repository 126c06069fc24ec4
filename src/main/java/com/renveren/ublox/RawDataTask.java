/*
 * Records raw GNSS receiver output into files while keeping a GIS job's raw-session log in step
 * with them. start requests GPS fixes and registers RawSessionEvent for local broadcasts. The
 * first qualifying fix launches Worker, which configures the receiver over a device port, opens a
 * file and appends UDP datagrams from a local port to it. Worker announces new files, stops and
 * failures as broadcasts, which RawSessionEvent turns into start and stop entries on the job's
 * session. The fix time and mock flag are shared across threads under mMainLock, and the worker's
 * file state under mDataLock.
 */
package com.renveren.ublox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.PoGoPin;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renveren.mobilemapperfield.GisData;
import com.renveren.mobilemapperfield.Pandora.DeviceId;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;

public class RawDataTask extends RecordingTask implements LocationListener
{
    /**
     * Start-command extra whose value Session uses when naming each raw file.
     */
    public static final String DEVICE_ID = "deviceID";

    /**
     * Extra keys on worker broadcasts; TIME carries the latest fix time in Location milliseconds.
     */
    public static final String SESSION_NAME = "sessionName";
    public static final String TIME = "time";

    public static final String COMMAND = "com.renveren.ublox.command";
    public static final String JOB_NAME = "com.renveren.ublox.job_name";

    /**
     * Broadcast after every datagram written, with the chunk size and the running total.
     */
    public static final String DATA_UPDATE = "com.renveren.raw_data_service.data_update";
    /**
     * NEW_SESSION, SESSION_STOPPED, SESSION_CRITICAL_ERROR and JOB_CHANGED are the actions
     * RawSessionEvent is registered for; the worker sends the first three.
     */
    public static final String NEW_SESSION = "com.spectrapreicison.raw_data_service.new_session";
    public static final String SESSION_STOPPED = "com.renveren.raw_data_service.session_stopped";

    public static final String SESSION_CRITICAL_ERROR = "com.com.renveren.raw_data_service.session_error";

    public static final String JOB_CHANGED = "com.renveren.raw_data_service.new_job";

    /**
     * Registered only between start and stop; stop unregisters it and nulls it.
     */
    private BroadcastReceiver mEventHandler;

    /**
     * Folder name used when the start command carries no job name.
     */
    private static final String DEFAULT_JOB_NAME = "Raw Data";

    /**
     * Folder from the start command, handed to the worker when the first qualifying fix creates
     * it.
     */
    private String mFolder;
    /**
     * Read by the worker thread; stop nulls it so that later worker broadcasts are dropped.
     */
    private LocalBroadcastManager mCaster;
    private String mDeviceID;
    private boolean mActive = false;

    /**
     * Name of the current raw file, set on whichever thread calls createRawDataFile and read by
     * setJob and stop.
     */
    private String mSessionName;

    private static String TAG = "RawDataTask";

    /**
     * Null until the first fix arrives; written by the location callback and read by the worker.
     */
    private Long mLocationTime;

    private boolean mIsMockLocation = false;

    /**
     * Static, so one lock is shared by every instance; it guards the fix time and the mock flag.
     */
    private static final Object mMainLock = new Object();

    /**
     * Created on the first qualifying fix after start and cleared by stop.
     */
    private Worker mWorker;

    /**
     * Mirrors worker broadcasts into the job's GisData raw session. A job change reopens the data
     * and creates a session, NEW_SESSION starts an entry, SESSION_STOPPED ends it and closes the
     * data, and a critical error stops the whole task.
     */
    private class RawSessionEvent extends BroadcastReceiver
    {
        /**
         * Open job data; its filename is compared with new job names so that the same job is not
         * reopened.
         */
        private GisData mData;
        private GisData.RawSession mSession;
        private Context mContext;
        /**
         * Last job opened, kept so that a session starting after a stop can reopen it.
         */
        private String mJobName;

        public RawSessionEvent(String jobName, Context context)
        {

            mContext = context;

            // A missing or empty name leaves mData null until a JOB_CHANGED broadcast names a job.
            if (jobName != null && !jobName.isEmpty())
            {
                setJob(jobName);
            }

        }

        private void onSessionStarted(String filename, long time)
        {
            // onSessionStopped drops mSession when it closes the data, so the next session reopens
            // the last job here.
            if (mSession == null)
            {
                setJob(mJobName);
            }

            if (mSession != null)
            {
                mSession.start(filename, time);
            }

        }

        private void onSessionStopped(String filename, long time)
        {
            if (mSession != null)
            {
                mSession.stop(filename, time);
            }
            // The session is dropped only while data is open, so each close is paired with a fresh
            // session on the next start.
            if (mData != null && mData.isOpen())
            {
                mSession = null;
                mData.close();
            }

        }

        private void setJob(String jobName)
        {
            if (jobName == null)
            {
                return;
            }
            try
            {
                if (!jobName.equals(mData != null ? mData.getFilename() : ""))
                {
                    // Strips the extension, so job "Survey.job" records into folder "Survey".
                    String folder = getFolder(jobName);

                    String previous = null;
                    // If currently recording in another session
                    if (mWorker != null)
                    {
                        // Saved first because onFolderChanged overwrites mSessionName with the new
                        // file's name.
                        previous = mSessionName;
                        // Switches the worker to a new raw file in the new job's folder and
                        // broadcasts NEW_SESSION. That broadcast is queued, so onSessionStarted
                        // sees the job opened below.
                        mWorker.onFolderChanged(folder);
                    }
                    if (!jobName.isEmpty())
                    {
                        if (mData != null)
                        {
                            // Ends the previous file's entry in the old job with the latest fix
                            // time before switching data.
                            if (mSession != null && previous != null)
                            {
                                mSession.stop(previous, getLocationTime());
                            }
                            mData.close();
                        }
                        mData = GisData.open(jobName, mContext);
                        mJobName = jobName;

                        if (mData != null)
                        {
                            mSession = mData.createRawSession();
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // An exception from onFolderChanged comes before the reopen, so mData stays on the
                // previous job.
                Log.d(TAG, e.toString());
            }

        }

        private void onJobChanged(Intent event)
        {
            setJob(event.getStringExtra(JOB_NAME));
        }

        @Override
        public void onReceive(Context context, Intent event)
        {
            // Missing extras give a null name and a time of 0.
            String sessionName = event.getStringExtra(SESSION_NAME);
            long time = event.getLongExtra(TIME, 0);

            String action = event.getAction();
            if (action == null)
            {
                return;
            }

            switch (action)
            {
                case NEW_SESSION:
                    onSessionStarted(sessionName, time);
                    break;
                case SESSION_STOPPED:
                    onSessionStopped(sessionName, time);
                    break;
                case JOB_CHANGED:
                    onJobChanged(event);
                    break;
                case SESSION_CRITICAL_ERROR:
                    //Critical error, stop reading raw data immediately
                    //Critical error can occour in createing of file.
                    stop(context);
            }
        }
    }

    /**
     * Guards the worker's file, folder and session name against onFolderChanged calls from the
     * main thread.
     */
    private final Object mDataLock = new Object();

    /**
     * Builds <public Downloads>/<jobName>/ with a trailing separator so that a file name can be
     * appended directly. An existing folder is reused, and a failed mkdirs throws
     * FileNotFoundException.
     */
    private static String createRawDataFolder(String jobName) throws IOException
    {
        String rawFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
        if (!rawFolder.endsWith(File.separator))
        {
            rawFolder += File.separator;
        }
        rawFolder += jobName + File.separator;
        File folder = new File(rawFolder);
        if (!folder.exists())
        {
            if (!folder.mkdirs())
            {
                throw new FileNotFoundException();
            }
        }
        return rawFolder;
    }

    /**
     * Requiring index > 0 keeps a leading-dot name whole: ".raw" stays ".raw", while "a.b.c"
     * becomes "a.b".
     */
    private String getFolder(String jobName)
    {
        String folder = "";
        if (jobName != null && !jobName.isEmpty())
        {
            int index = jobName.lastIndexOf(".");
            folder = index > 0 ? jobName.substring(0, index) : jobName;
        }
        else
        {
            folder = DEFAULT_JOB_NAME;
        }

        return folder;
    }

    private String getFolder(Intent command)
    {
        return getFolder(command.getStringExtra(JOB_NAME));
    }

    private void setLocationTime(Location location)
    {
        synchronized (mMainLock)
        {
            mLocationTime = location.getTime();
        }
    }

    private long getLocationTime()
    {
        synchronized (mMainLock)
        {
            return mLocationTime;
        }
    }

    private void setIsMockLocation(boolean isMock)
    {
        synchronized (mMainLock)
        {
            mIsMockLocation = isMock;
        }
    }

    private boolean isMockLocation()
    {
        synchronized (mMainLock)
        {
            return mIsMockLocation;
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        //Get time of location to attach to raw file
        setLocationTime(location);

        boolean isMock = false;
        // isFromMockProvider exists only from API 18, so older devices treat every fix as real.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (location.isFromMockProvider())
            {
                isMock = true;
            }
        }
        //Store if location times are coming from fake GPS app.
        setIsMockLocation(isMock);

        //Start the worker once, unless this is a Trotter device without a mock location.
        if ((!DeviceId.isTrotter() || isMock) && mWorker == null && mActive)
        {
            // mWorker is assigned only here and cleared on stop, so each active period starts at
            // most one worker. Checking mActive keeps a late fix after stop from starting one.
            mWorker = new Worker(mFolder);
            mWorker.start();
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
    @Override
    public void start(Context applicationContext, Intent command)
    {
        // A start while active is ignored, so a later command's device ID and job are not applied.
        if (mActive)
        {
            return;
        }

        mDeviceID = command.getStringExtra(DEVICE_ID);
        mFolder = getFolder(command);

        /*
            Start location updates to active worker thread.
         */
        ((LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE)).
                requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        /*
            Start event handler for catching new raw files.
         */
        if (mEventHandler == null)
        {
            mEventHandler = new RawSessionEvent(command.getStringExtra(JOB_NAME), applicationContext);
            IntentFilter filter = new IntentFilter(JOB_CHANGED);
            filter.addAction(NEW_SESSION);
            filter.addAction(SESSION_STOPPED);
            filter.addAction(SESSION_CRITICAL_ERROR);
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(mEventHandler, filter);
        }

        mCaster = LocalBroadcastManager.getInstance(applicationContext);

        mActive = true;
    }

    private void stopWorker()
    {
        // A worker that has already ended, such as after a critical error, is skipped. The join is
        // bounded, so the thread may still be running when this returns.
        if (mWorker != null && mWorker.isAlive())
        {
            mWorker.interrupt();
            try
            {

                // This is a blocking operation and can be long.
                // Receiving thread has given a 2 second timeout to continue its loop.
                // Socket is closed after that.
                // We will block here up to 5 seconds.
                mWorker.join(5000);
            }
            catch (InterruptedException e)
            {
                //Blocking interrupted, sign thread was interrupted again.
                Thread.currentThread().interrupt();
            }
        }
    }
    @Override
    public void stop(Context applicationContext)
    {
        if (!mActive)
        {
            return;
        }

        ((LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE)).
                removeUpdates(this);

        // Signal worker thread to quit its loop
        stopWorker();

        // The stopped broadcast queued by the worker is not delivered once the receiver is
        // unregistered, so the session is stopped here.
        if (mWorker != null && !mWorker.isAlive() && mEventHandler != null)
        {
            ((RawSessionEvent) mEventHandler).onSessionStopped(mSessionName, getLocationTime());
        }
        // Cleared so that the first fix after the next start builds a fresh worker.
        mWorker = null;

        // Pause to listen job change events.
        if (mEventHandler != null)
        {
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(mEventHandler);
            mEventHandler = null;
        }

        // From here on, a still-running worker's broadcasts become no-ops.
        mCaster = null;

        mActive = false;
    }

    @Override
    public boolean isActive()
    {
        return mActive;
    }

    /**
     * Background thread that configures the receiver once. It then loops receiving datagrams on
     * local UDP port 46434 until interrupted, appending each to the current raw file and resending
     * the periodic commands every 10 minutes.
     */
    private final class Worker extends Thread
    {

        /**
         * Used only for configuration; the recorded data arrives over UDP.
         */
        private static final String GNSS_PORT = "/dev/ttyHSL1";

        /**
         * Ends with a separator, so mRawDataFolder + mRawDataSession is the full file path.
         */
        private String mRawDataFolder;
        /**
         * Opened lazily by the first datagram and nulled on a folder change, so the next datagram
         * opens the new file.
         */
        private FileOutputStream mRawDataFile;
        private String mRawDataSession;

        private String mFolderName;

        private Config mConfig = new BasicConfig();
        Worker(String folder)
        {
            mFolderName = folder;
        }

        /**
         * Close errors are logged, not thrown, so the finally block still broadcasts
         * SESSION_STOPPED.
         */
        private void close(Closeable file)
        {
            if (file != null)
            {
                try
                {
                    file.close();
                }
                catch (IOException e)
                {
                    Log.d(TAG, e.toString());
                }
            }
        }

        /**
         * Called by the worker at startup and by setJob on the main thread. It closes the current
         * file and names the next one, leaving the opening to the next datagram. Errors propagate
         * to the caller.
         */
        void onFolderChanged(String folderName) throws IOException
        {
            synchronized (mDataLock)
            {
                if (mRawDataFile != null)
                {
                    mRawDataFile.close();
                    mRawDataFile = null;
                }
                mRawDataFolder = createRawDataFolder(folderName);
                // Also sets mSessionName, which the NEW_SESSION broadcast below carries.
                mRawDataSession = createRawDataFile(folderName);

                sendStatus(NEW_SESSION);
            }
        }

        private String createRawDataFile(String jobName) throws IOException
        {

            String folder = createRawDataFolder(jobName);

            String rawFile;

            Session session = new Session();

            // The mock flag from the latest fix picks the naming scheme each time a file is
            // created.
            if (!isMockLocation())
            {
                rawFile = session.makeUbx(mDeviceID, folder);
            }
            else {
                rawFile = session.makeGName(mDeviceID, folder);
            }
            // A Session that yields no name aborts with FileNotFoundException, which run turns
            // into SESSION_CRITICAL_ERROR.
            if (rawFile.isEmpty())
            {
                throw new FileNotFoundException();
            }
            mSessionName = rawFile;
            return rawFile;

        }

        private void sendDataUpdate(int chunkSize, int totalRead)
        {
            // Example: datagrams of 100 bytes and then 250 bytes send rawDataChunk 250 and
            // readRawData 350.
            Intent event = new Intent(DATA_UPDATE);
            event.putExtra("readRawData", totalRead);
            event.putExtra("rawDataChunk", chunkSize);
            event.putExtra(TIME, getLocationTime());

            broadcast(event);
        }

        private void sendStatus(String status)
        {
            Intent event = new Intent(status);
            event.putExtra(SESSION_NAME, mSessionName);
            event.putExtra(TIME, getLocationTime());

            broadcast(event);
        }

        /**
         * stop clears mCaster, possibly while the worker is still running, so it is read once.
         */
        private void broadcast(Intent event)
        {
            LocalBroadcastManager caster = mCaster;
            if (caster != null)
            {
                caster.sendBroadcast(event);
            }
        }

        private String hexString(byte[] bytes)
        {
            StringBuilder hex = new StringBuilder();
            for (byte aByte : bytes)
            {
                // Negative bytes print as unsigned, so (byte)0xFF gives "FF "; each byte is
                // followed by a space.
                hex.append(String.format(Locale.ENGLISH, "%02X ", aByte));
            }
            return hex.toString();
        }

        private void sendCommand(byte[] message)
        {
            // A short write is only logged; the remaining commands are still sent.
            if (PoGoPin.writeDevice(message, message.length) < message.length)
            {
                String hex = hexString(message);
                Log.d(TAG, String.format(Locale.ENGLISH, "Couldn't write a message to ublox %s:", hex));
            }
        }

        private void sendCommands(List<byte[]> commands)
        {
            if (commands != null && !commands.isEmpty())
            {
                for (byte[] command: commands)
                {
                    sendCommand(command);
                }
            }
        }

        // Sends the configuration commands over the GNSS port.
        private void configure()
        {

            // An open failure is logged, but the commands are still attempted and the port is
            // closed.
            int ret = PoGoPin.openBeidou(GNSS_PORT);

            if (ret < 0)
            {
                Log.d(TAG, String.format(Locale.ENGLISH, "Couldn't open %s", GNSS_PORT));
            }

            sendCommands(mConfig.getCommands());


            // Prepare loop for aiding
            sendCommands(mConfig.getPeriodicCommands());

            PoGoPin.closeBeidou();
        }

        private void log2File(String folder, String log)
        {

        }

        @Override
        public void run()
        {

            configure();

            // try-with-resources closes the socket when the loop ends or an IOException escapes.
            // Binding fails if the port is already taken, which ends the run as a critical error.
            try (DatagramSocket socket = new DatagramSocket(46434, InetAddress.getByName("localhost")))
            {

                // Open file on a worker thread.
                onFolderChanged(mFolderName);

                byte[] buffer = new byte[4096];

                // The 2-second timeout lets the loop check the interrupt flag, since receive on
                // this socket does not return on interrupt.
                socket.setSoTimeout(2000);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                int totalBytes = 0;

                long lastPullTime = System.currentTimeMillis();
                while (!isInterrupted())
                {

                    try
                    {
                        socket.receive(packet);
                        if (packet.getLength() > 0)
                        {
                            int received = packet.getLength();
                            synchronized (mDataLock)
                            {
                                if (mRawDataFile == null)
                                {
                                    mRawDataFile = new FileOutputStream(mRawDataFolder + mRawDataSession);
                                }
                                mRawDataFile.write(buffer, 0, received);

                            }
                            // A full buffer may have truncated the datagram, so grow it.
                            if (buffer.length == received && buffer.length < 0x100000)
                            {
                                buffer = new byte[buffer.length << 1];
                                packet = new DatagramPacket(buffer, buffer.length);
                            }

                            totalBytes += received;
                            sendDataUpdate(received, totalBytes);
                        }

                    }
                    catch (SocketTimeoutException e)
                    {
                        //Timeout on listening on desired port, keep quiet.
                        Log.d(TAG, e.toString());
                    }

                    long curTime = System.currentTimeMillis();

                    // 600000 ms is 10 minutes. The check runs after each receive or timeout, so a
                    // resend can lag by up to about 2 seconds.
                    if (curTime - lastPullTime >= 600000L)
                    {
                        sendCommands(mConfig.getPeriodicCommands());
                        lastPullTime = curTime;
                    }
                }

            }
            catch (IOException e)
            {
                // Socket, folder and file errors end recording; RawSessionEvent answers this
                // status by calling stop.
                sendStatus(SESSION_CRITICAL_ERROR);
                Log.d(TAG, e.toString());
            }
            finally
            {
                // Runs on both interrupt and error exits, so SESSION_STOPPED is always sent,
                // though it is delivered only while mCaster is still set.
                synchronized (mDataLock)
                {
                    close(mRawDataFile);
                }

                sendStatus(SESSION_STOPPED);
            }
        }
    }
}
