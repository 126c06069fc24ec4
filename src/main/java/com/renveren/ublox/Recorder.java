/*
 * Runs as a foreground Android service that records raw GNSS receiver data and, separately, a GPX
 * track, keeping the device awake and listening to GPS fixes while either recording is on. After
 * raw recording is started, the first qualifying location fix starts a Worker thread. The Worker
 * configures the receiver over a serial link, writes each UDP datagram from a local port into a
 * per-job file, and broadcasts progress and session events over LocalBroadcastManager.
 * RawSessionEvent receives those events and marks session start and stop in the open GisData job,
 * and it rotates the raw file when the job changes. The latest fix time and mock flag are shared
 * between the main thread and the Worker under a static lock.
 */
package com.renveren.ublox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.PoGoPin;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renveren.mobilemapperfield.DataSource.Gpx;
import com.renveren.mobilemapperfield.GisData;
import com.renveren.mobilemapperfield.MapActivity;
import com.renveren.mobilemapperfield.Pandora.DeviceId;
import com.renveren.mobilemapperfield.Pandora.Kingfisher;
import com.renveren.mobilemapperfield.R;
import com.teltelio.sbas.GNSSJni;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Recorder extends Service
{
	public static final String RECORDER_CHANNEL_ID = "Recorder channel id";
	public static final String RECORDER_CHANNEL_NAME = "Recorder channel name";

	public static final String COMMAND = "com.renveren.ublox.command";
	public static final String CMD_START_RAW_RECORD = "start_raw_record";
	public static final String CMD_STOP_RAW_RECORD = "stop_raw_record";
	public static final String CMD_START_GPX = "start_gpx";
	public static final String CMD_STOP_GPX = "stop_gpx";
	/*
	job_name contains the path of the job file; the raw data folder is named after it without extension
	readRawData contains the total amount of raw data read in the session
	rawDataChunk contains the size of the last raw data chunk read
	*/
	public static final String JOB_NAME = "com.renveren.ublox.job_name";
	public static final String RAW_DATA_CHUNK = "rawDataChunk";
	public static final String READ_RAW_DATA = "readRawData";
	public static final String Y = "y";
	public static final String X = "x";
	public static final String TIME = "time";
	public static final String SESSION_NAME = "sessionName";
	public static final String DATA_UPDATE = "com.renveren.raw_data_service.data_update";
	public static final String DEVICE_ID = "deviceID";
	public static final String JOB_CHANGED = "com.renveren.raw_data_service.new_job";
	public static final String NEW_SESSION = "com.spectrapreicison.raw_data_service.new_session";
	public static final String SESSION_STOPPED = "com.renveren.raw_data_service.session_stopped";
	public static final String SESSION_CRITICAL_ERROR = "com.com.renveren.raw_data_service.session_error";

	/**
	 * Bridges local broadcasts to the GisData raw session of the current job. It owns the open
	 * GisData, closing it on a job change and when the service is destroyed.
	 */
	private class RawSessionEvent extends BroadcastReceiver
	{
		private Context mContext;
		private GisData.RawSession mSession;
		private GisData mData;

		public RawSessionEvent(String name, Context context)
		{
			mContext = context;

			// With a null or empty name, mData and mSession stay null, so session events do
			// nothing until a JOB_CHANGED opens a job.
			if ( name != null && (!name.isEmpty()) )
			{
				if (mData != null) mData.close();
				mData = GisData.open(name, context);
				if (mData != null) mSession = mData.createRawSession();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String session_name = intent.getStringExtra(SESSION_NAME);
			// A missing TIME extra gives 0, which is then passed to the session unchanged.
			long time = intent.getLongExtra(TIME, 0);
			String action = intent.getAction();

			if (action == null) return;

			switch (action)
			{
				case JOB_CHANGED:
					onJobChanged(intent);
					break;
				case NEW_SESSION:
					onSessionStarted(session_name, time);
					break;
				case SESSION_STOPPED:
					onSessionStopped(session_name, time);
					break;
				// Only stops recording here; the Worker's finally block still broadcasts
				// SESSION_STOPPED afterwards, which ends the session.
				case SESSION_CRITICAL_ERROR:
					Recorder.this.stopRecording();
					break;
			}
		}

		private void onSessionStarted(String name, long time)
		{
			// onSessionStopped clears mSession, so each NEW_SESSION after a stop gets a fresh raw
			// session from the same job.
			if (mSession == null)
			{
				if (mData != null) mSession = mData.createRawSession();
			}

			if (mSession != null)
			{
				mSession.start(name, time);
			}
		}

		private void onSessionStopped(String name, long time)
		{
			if (mSession != null)
			{
				mSession.stop(name, time);
				// Clearing it makes a second stop for the same session, such as the Worker's own
				// broadcast after onDestroy's direct call, do nothing.
				mSession = null;
			}
		}

		private void onJobChanged(Intent intent)
		{
			try
			{
				String job_name = intent.getStringExtra(JOB_NAME);
				String current_name = mData != null ? mData.getFilename() : "";

				if ( !TextUtils.equals(job_name, current_name) )
				{
					// For example, a JOB_NAME of "Survey.job" gives the folder name "Survey".
					String folder_name = getRawDataFolder(intent);

					// Read before onFolderChanged, because creating the new raw file overwrites
					// mRawDataSessionName with the new file's name.
					String previous = (mWorker != null) ? mRawDataSessionName : null;
					if (mWorker != null)
						mWorker.onFolderChanged(folder_name);
					if ( (job_name != null) && (!job_name.isEmpty()) )
					{
						// The session recorded in the job being closed ends here.
						if (mSession != null && previous != null) mSession.stop(previous, getLocationTime());
						// The NEW_SESSION sent by onFolderChanged above is only queued by
						// LocalBroadcastManager, so by the time onSessionStarted handles it,
						// mSession already belongs to the newly opened job.
						if (mData != null) mData.close();
						mData = GisData.open(job_name, mContext);

						if (mData != null)
						{
							mSession = mData.createRawSession();
						}
					}
				}
			}
			catch (IOException e)
			{
				// An IOException from folder creation or file rotation is only logged, so the
				// Worker keeps running with whatever file state it has.
				Log.d("GnssRecorder", e.toString());
			}
		}
	}

	/**
	 * Thread that owns the raw data file and the serial configuration of the receiver. The main
	 * thread reaches into it through onFolderChanged and createStatusEvent.
	 */
	private final class Worker extends Thread
	{
		private String mRawDataFolder;  //folder under Downloads named after the job
		private String mRawDataSession; //name of the raw data file in that folder
		private String mFolderName;
		/**
		 * Also serves as the lock for the file stream and session fields, which the receiver's
		 * thread changes through onFolderChanged while run writes.
		 */
		private final LocalBroadcastManager mCaster = LocalBroadcastManager.getInstance(Recorder.this);
		private FileOutputStream mRawDataFile;

		private Config mConfig = new BasicConfig();

		Worker(String foldername)
		{
			mFolderName = foldername;
		}

		private void close(Closeable stream)
		{
			try
			{
				if (stream != null) stream.close();
			}
			catch (IOException e)
			{
				Log.d("GnssRecorder", e.toString());
			}
		}

		Intent createStatusEvent(String action)
		{
			synchronized (mCaster)
			{
				Intent intent = new Intent(action);
				intent.putExtra(SESSION_NAME, mRawDataSessionName);
				intent.putExtra(TIME, getLocationTime());
				return intent;
			}
		}

		/**
		 * Closes the current file and sets it to null, so run opens the new file lazily on the
		 * next datagram, and it announces the new session. It runs under the same lock as the
		 * write in run, so a write never reaches a closed stream.
		 */
		void onFolderChanged(String folder_name) throws IOException
		{
			synchronized (mCaster)
			{
				if (mRawDataFile != null)
				{
					mRawDataFile.close();
					mRawDataFile = null;
				}

				mRawDataFolder = getRawDataFolder(folder_name);
				mRawDataSession = createRawDataFile(folder_name);
		
				sendStatus(NEW_SESSION);
			}
		}

		private String createRawDataFile(String job_name) throws IOException
		{
			String folder = getRawDataFolder(job_name);
			String filename = null;
			Session session = new Session();

			// A fix from a mock provider selects a different file naming from Session than a real
			// one.
			if (!isMockLocation())
			{
				filename = session.makeUbx(mDeviceID, folder);
			}
			else
			{
				filename = session.makeGName(mDeviceID, folder);
			}

			// An empty name makes run report SESSION_CRITICAL_ERROR, or makes onJobChanged log the
			// error.
			if (filename.isEmpty()) throw new FileNotFoundException();
			mRawDataSessionName = filename;
			return filename;
		}

		private void sendDataUpdate(int chunk, int length)
		{
			Intent intent = new Intent(DATA_UPDATE);
			intent.putExtra(READ_RAW_DATA, length);
			// READ_RAW_DATA carries the running total and RAW_DATA_CHUNK carries the size of this
			// datagram.
			intent.putExtra(RAW_DATA_CHUNK, chunk);
			intent.putExtra(TIME, getLocationTime());
			mCaster.sendBroadcast(intent);
		}

		private void sendStatus(String action)
		{
			Intent intent = new Intent(action);
			intent.putExtra(SESSION_NAME, mRawDataSessionName);
			intent.putExtra(TIME, getLocationTime());
			mCaster.sendBroadcast(intent);
		}

		/**
		 * Renders bytes as spaced two-digit upper-case hex for logs, e.g. {0x06, 0x01} becomes "06
		 * 01 ".
		 */
		private String hexString(byte[] cmd)
		{
			StringBuilder builder = new StringBuilder();

			for (byte b : cmd)
			{
				builder.append(String.format(Locale.ENGLISH, "%02X ", b));
			}

			return builder.toString();
		}

		/**
		 * Opens the serial port for one batch and closes it again afterwards, so the port is not
		 * held between the start-up commands and the periodic ones. If opening throws or returns a
		 * negative descriptor, it only logs and sends nothing.
		 */
		private void sendCommands(List<byte[]> cmds)
		{
			int fd;
			try
			{
				fd = PoGoPin.openBeidou(GNSS_PORT);
			}catch(Exception e)
			{
				e.printStackTrace();
				fd = -1;
			}
			if (fd < 0)
			{
				Log.d("GnssRecorder", String.format(Locale.ENGLISH, "Couldn't open %s", GNSS_PORT));
			}
			else
			{
				if (cmds != null && !cmds.isEmpty())
				{
					for (byte[] cmd : cmds)
					{
						sendCommand(cmd);
					}
				}

				PoGoPin.closeBeidou();
			}
		}

		private void sendCommandsUbloxArdbegV2(List<byte[]> cmds)
		{
			boolean fd = false;
			try
			{
				// The open speed depends on the Kingfisher location state: 115200 baud when it is
				// on, otherwise 9600.
				if (Kingfisher.isLocationOn(getApplicationContext()))
				{
					if (GNSSJni.openDevice(115200))
					{
						fd = true;
					}
				}
				else
				{
					if (GNSSJni.openDevice(9600))
					{
						fd = true;
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}


			if (!fd)
			{
				Log.d("GnssRecorder", String.format(Locale.ENGLISH, "Couldn't open %s", GNSSJni.getSerialPatchUblox()));
			}
			else
			{
				if (cmds != null && !cmds.isEmpty())
				{
					for (byte[] cmd : cmds)
					{
						sendCommandUbloxArdbegV2(cmd);
					}
				}

				GNSSJni.closeDevice();
			}
		}

		private void sendCommand(byte[] command)
		{
			// A short write is only logged with a hex dump and is not retried.
			if( PoGoPin.writeDevice(command, command.length) < command.length)
			{
				String k = hexString(command);
				Log.d("GnssRecorder", String.format(Locale.ENGLISH, "Couldn't write a message to ublox %s:", k));
			}
		}

		private void sendCommandUbloxArdbegV2(byte[] command)
		{
			if (GNSSJni.writeData(command, command.length) < command.length)
			{
				String k = hexString(command);
				Log.d("GnssRecorder", String.format(Locale.ENGLISH, "Couldn't write a message to ublox %s:", k));
			}
		}

		/**
		 * Chooses which of the two serial paths receives the configuration commands.
		 */
		private void configure()
		{
			if (Kingfisher.isArdbegV2Used())
			{
				sendCommandsUbloxArdbegV2(mConfig.getCommands());
			}
			else
				sendCommands(mConfig.getCommands());
		}


		private void printConfiguration(List<byte[]> cmds)
		{
			String k;

			if (cmds != null && !cmds.isEmpty())
			{
				for (byte[] cmd : cmds)
				{
					k = hexString(cmd);
					Log.d("GnssRecorder", k);
				}
			}
		}

		private void printConfiguration()
		{
			printConfiguration(mConfig.getCommands());
			printConfiguration(mConfig.getPeriodicCommands());
		}

		@Override
		public void run()
		{
			// Binds UDP port 46434 on localhost; if the bind fails, the IOException reports
			// SESSION_CRITICAL_ERROR and the thread ends.
			try (DatagramSocket sct = new DatagramSocket(46434, InetAddress.getByName("localhost")))
			{
				// Must come before the loop so that the folder and file name are set before the
				// first datagram is written.
				onFolderChanged(mFolderName);
				configure();
				
				byte[] buffer = new byte[4096];
				// receive does not respond to interrupt(), so the 2 s timeout lets the loop check
				// isInterrupted regularly and stopWorker's 5 s join can succeed.
				sct.setSoTimeout(2000);
				
				DatagramPacket pk = new DatagramPacket(buffer, buffer.length);
				long sc_start_time = System.currentTimeMillis();
				int maxLen = Integer.MIN_VALUE, minLen = Integer.MAX_VALUE, sumLen = 0;

				while (!isInterrupted())
				{
					try
					{
						sct.receive(pk);
						minLen = Math.min(minLen, pk.getLength());
						maxLen = Math.max(maxLen, pk.getLength());
						
						if (pk.getLength() > 0)
						{
							int length = pk.getLength();

							synchronized (mCaster)
							{
								// The file is created only when data arrives, so an empty session
								// leaves no file.
								if (mRawDataFile == null)
									mRawDataFile = new FileOutputStream(mRawDataFolder + mRawDataSession);

								mRawDataFile.write(buffer, 0, length);
							}

							// a full buffer means the datagram may have been truncated, so grow it
							if (buffer.length == length && buffer.length < 1024 * 1024)
							{
								// The buffer doubles only when a datagram filled it exactly: 4096
								// becomes 8192, then 16384, and so on up to 1048576, after which
								// it stays that size.
								buffer = new byte[buffer.length * 2];
								pk = new DatagramPacket(buffer, buffer.length);
							}

							// sumLen keeps the running total for this Worker, e.g. chunks of 100
							// and 250 report totals of 100 and then 350.
							sendDataUpdate(length, sumLen += length);
						}
					}
					catch (SocketTimeoutException e)
					{
						// Timeouts are expected when no data comes in; the loop goes on to the
						// periodic check and the interrupt check.
						Log.d("GnssRecorder", e.toString());
					}

					long sc_cur_time = System.currentTimeMillis();
					long delta_time = sc_cur_time - sc_start_time;

					// Every 600000 ms (ten minutes) the periodic commands are resent. The check
					// only runs after a receive or a timeout, so it can fire up to about 2 s late.
					if (delta_time >= 10*60*1000)
					{
						if (Kingfisher.isArdbegV2Used())
						{
							sendCommandsUbloxArdbegV2(mConfig.getPeriodicCommands());
						}
						else
							sendCommands(mConfig.getPeriodicCommands());
						sc_start_time = System.currentTimeMillis();
					}

				}
			}
			catch (IOException e)
			{
				// The receiver reacts to this by calling stopRecording.
				sendStatus(SESSION_CRITICAL_ERROR);
				Log.d("GnssRecorder", e.toString());
			}
			finally
			{
				synchronized (mCaster)
				{
					close(mRawDataFile);
				}

				// Sent on every exit, normal or failed, so the job's raw session is ended.
				sendStatus(SESSION_STOPPED);
			}
		}

		private void log2File(String dirName, String mts, String msg) { }
	}

	private Worker mWorker;
	private BroadcastReceiver mEventHandler;
	private String mRawDataSessionName;
	/**
	 * Time of the latest GPS fix, boxed and written by the location listener; the Worker and its
	 * broadcasts read it.
	 */
	private Long mLocationTime;
	
	/* Locationer class listens for GPS location events, starts the raw data worker and passes locations to the GPX file if GPX recording is on. */
	private class Locationer implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			boolean isMock = false;

			// Set first, so a Worker started below already has a fix time to read.
			setLocationTime(location);
			if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) &&
					location.isFromMockProvider() )
			{
				isMock = true;
			}
			setIsMockLocation(isMock);

			// The Worker starts on the first fix after recording is turned on. It starts only if
			// no Worker exists and either the device is neither Trotter nor Kingfisher, or the fix
			// comes from a mock provider.
			if ( (mWorker == null && (mIsRawDataOn))
					&& ((!DeviceId.isTrotter() && !Kingfisher.isKingfisher()) || isMock) )
			{
				mWorker = new Worker(mRawFolder);
				mWorker.start();
			}

			try
			{
				// Every fix goes to the GPX writer while one is open, whatever the raw recording
				// state is.
				if (mGpx != null) mGpx.onNewLocation(location);
			}
			catch (IOException e)
			{
				Log.d("GnssRecorder", e.toString());
			}
		}

		@Override
		public void onProviderDisabled(String provider) { }

		@Override
		public void onProviderEnabled(String provider) { }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
	}

	/**
	 * Static lock guarding the fix time and the mock flag shared by the main thread and the
	 * Worker.
	 */
	private static final Object mMainLock = new Object();
	private final int RECORDING_NOTIFY = 1;
	private static final String DEFAULT_JOB_NAME = "Raw Data";
	private static final String GNSS_PORT = "/dev/ttyHSL1";
	private static final String GNSS_PORT_ARDBEG_V2 = "/dev/ttyHSL2";

	/**
	 * Created in onCreate but acquired only in activate, and released in deactivate once nothing
	 * is recording.
	 */
	private PowerManager.WakeLock mWakeLock;
	private boolean mIsForeground = false;
	private Locationer mLocation;
	private String mDeviceID = "NNNN";
	private String mRawFolder;
	private Gpx mGpx;
	private boolean mIsRawDataOn = false;
	private boolean mIsMockLocation = false;

	private String getRawDataFolder(Intent intent)
	{
		String folder_name = DEFAULT_JOB_NAME;
		String job_name = intent.getStringExtra(Recorder.JOB_NAME);

		if (job_name != null && !job_name.isEmpty())
		{
			int index = job_name.lastIndexOf(".");
			// Strips from the last dot onward only when the dot is not first: "Survey.job" gives
			// "Survey", ".job" stays ".job", and a null or empty name gives "Raw Data".
			folder_name = (index > 0) ? job_name.substring(0, index) : job_name;
		}
		return folder_name;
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

	private void setIsMockLocation(boolean val)
	{
		synchronized (mMainLock)
		{
			mIsMockLocation = val;
		}
	}

	private boolean isMockLocation()
	{
		synchronized (mMainLock)
		{
			return mIsMockLocation;
		}
	}

	/**
	 * Returns true only when the native call reports 1; a missing native library or method gives
	 * false rather than a crash.
	 */
	public static boolean isDeviceSupported()
	{
		boolean res = false;
		try
		{
			res = (PoGoPin.exist() == 1);
		}
		catch (UnsatisfiedLinkError | NoSuchMethodError | Exception e)
		{

		}

		return res;
	}

	@Override
	public void onCreate()
	{
		if (mWakeLock != null)
		{
			if (mWakeLock.isHeld()) mWakeLock.release();
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.renveren.mobilemapperfield:GnssRecorder");
	}

	//--- Interface for clients ---
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder
	{
		public Recorder getLocalService()
		{
			return Recorder.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	//--- Interface for clients ---

	public void startRecording(String job_name, String folder_name)
	{
		// Flag and folder are updated even while a Worker is running, but the folder only takes
		// effect in the next Worker.
		mIsRawDataOn = true;
		mRawFolder = folder_name;

		if (mWorker != null && mWorker.isAlive())
		{
			return;
		}

		// A dead Worker is dropped here so that the next location fix can start a new one.
		mWorker = null;

		// The receiver is registered once, with the first job name; later job changes arrive
		// through JOB_CHANGED.
		if (mEventHandler == null)
		{
			mEventHandler = new RawSessionEvent(job_name, this);
			IntentFilter filter = new IntentFilter(JOB_CHANGED);
			filter.addAction(NEW_SESSION);
			filter.addAction(SESSION_STOPPED);
			filter.addAction(SESSION_CRITICAL_ERROR);
			LocalBroadcastManager.getInstance(this).registerReceiver(mEventHandler, filter);
		}
	}

	private void stopWorker()
	{
		if (mWorker != null && mWorker.isAlive())
		{
			// Waits at most 5 s for the Worker to finish; if the wait is interrupted, the
			// interrupt flag is restored for the caller.
			mWorker.interrupt();
			try
			{
				mWorker.join(5000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}

		}
	}

	public void stopRecording()
	{
		stopWorker();
		// mWorker is kept, but with the flag false the location listener will not start another
		// one until startRecording runs again.
		mIsRawDataOn = false;
	}

	private void stopGpx()
	{
		try
		{
			if (mGpx != null) mGpx.close();
		}
		catch (IOException e)
		{
			Log.d("GnssRecorder", e.toString());
		}

		// Cleared even when close fails, so a later CMD_START_GPX can open a new file.
		mGpx = null;
	}

	private NotificationCompat.Builder createNotification()
	{
		NotificationCompat.Builder builder;

		String title = getString(R.string.raw_data_notify_title);

		// The title reflects what is active: GPX and raw together, GPX alone, otherwise the raw
		// data title.
		if ((mGpx != null) && (mIsRawDataOn))
			title = getString(R.string.gpx_raw_data_notify_title);
		else if (mGpx != null)
			title = getString(R.string.gpx_notify_title);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_logging)
					.setContentTitle(title)
					.setContentText(getString(R.string.raw_data_notify_body));
		}
		else
		{
			// On Android O and later a notification needs a channel; creating one with an existing
			// ID does not add a second channel.
			createChannel();
			builder = new NotificationCompat.Builder(this, RECORDER_CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_logging)
					.setContentTitle(title)
					.setContentText(getString(R.string.raw_data_notify_body));
		}
		return builder;
	}

	private void updateNotification(NotificationCompat.Builder builder)
	{
		// Only posts while in the foreground, so the notification is not shown after deactivate
		// has stopped the foreground state.
		if (mIsForeground)
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(RECORDING_NOTIFY, builder.build());
	}

	private void updateNotification()
	{
		updateNotification(createNotification());
	}

	private void activateForeground()
	{
		NotificationCompat.Builder builder = createNotification();

		// The first call enters the foreground with a tap action that opens MapActivity on its
		// back stack; later calls repost the same notification ID to update the title.
		if (!mIsForeground)
		{
			Intent intent = new Intent(this, MapActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MapActivity.class);
			stackBuilder.addNextIntent(intent);
			builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
			startForeground(RECORDING_NOTIFY, builder.build());
			mIsForeground = true;
		}
		else
		{
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(RECORDING_NOTIFY, builder.build());

		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel notificationChannel = new NotificationChannel(RECORDER_CHANNEL_ID, RECORDER_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

		notificationChannel.enableLights(true);
		notificationChannel.setLightColor(Color.BLUE);

		if (notificationManager != null)
		{
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@SuppressLint(value = "WakelockTimeout")
	private void activate()
	{
		// The wake lock is taken without a timeout and is held until deactivate finds nothing
		// recording.
		if (mWakeLock != null)
		{
			if (!mWakeLock.isHeld())
				mWakeLock.acquire();
		}

		activateForeground();

		if (mLocation == null)
		{
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			mLocation = new Locationer();
			// Minimum time and distance of 0 ask for every GPS fix; listening is registered only
			// once, until deactivate removes it.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocation);
		}

	}

	private void deactivate()
	{
		// Tears down only when neither GPX nor raw recording remains; otherwise it just refreshes
		// the notification title.
		if ( (mGpx == null) && (!mIsRawDataOn) )
		{
			if (mWakeLock != null)
			{
				if (mWakeLock.isHeld())
				{
					mWakeLock.release();
					stopForeground(true);
				}
			}

			mIsForeground = false;

			if (mLocation != null)
			{
				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
				lm.removeUpdates(mLocation);
				mLocation = null;
			}
		}
		else
		{
			updateNotification();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Each start or stop command pairs a state change with activate or deactivate, which
			// decide whether the wake lock, foreground state and GPS listening stay on.
			switch (intent.getStringExtra(COMMAND))
			{
				case CMD_START_GPX:
					if (mGpx == null)
					{
						Calendar c = Calendar.getInstance();
						String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
								+ File.separator + "MMField_GPX";
						new File(dir).mkdirs();
						// Names the track after the current local time as
						// year-month-day_hour_minute_second.gpx inside Downloads/MMField_GPX.
						String filename = String.format(Locale.ENGLISH, "%tF_%tH_%tM_%tS.gpx", c, c, c, c);

						try
						{
							mGpx = new Gpx(dir + File.separator + filename);
							activate();
						}
						catch (IOException e)
						{
							Log.d("GnssRecorder", e.toString());
						}
					}
					break;

				case CMD_STOP_GPX:
					stopGpx();
					deactivate();
					break;

				case CMD_START_RAW_RECORD:
					// The device ID is used by Session when it names the raw file.
					mDeviceID = intent.getStringExtra(DEVICE_ID);
					startRecording(intent.getStringExtra(JOB_NAME), getRawDataFolder(intent));
					activate();
					break;

				case CMD_STOP_RAW_RECORD:
					stopRecording();
					deactivate();
					break;
			}
		}

		// START_STICKY asks the system to restart the service after it is killed, with a null
		// intent, which the check above skips.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		stopRecording();
		stopGpx();
		deactivate();

		// Delivers SESSION_STOPPED directly, because the receiver is unregistered just below and
		// the Worker's own queued broadcast might never reach it.
		if ( mEventHandler != null && mWorker != null )
		{
			Intent intent = mWorker.createStatusEvent(SESSION_STOPPED);
			mEventHandler.onReceive(this, intent);
		}

		if (mEventHandler != null)
		{
			// Unregisters first, then closes the job the handler owns, so no later event touches a
			// closed GisData.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventHandler);
			RawSessionEvent handler = (RawSessionEvent) mEventHandler;
			if (handler.mData != null) handler.mData.close();
			handler.mData = null;
			mEventHandler = null;
		}
	}

	/**
	 * Builds the Downloads path plus name, each followed by a separator, so that a file name can
	 * be appended directly, e.g. name "Survey" gives "<Downloads>/Survey/".
	 */
	public static String getRawDataFolder(String name) throws IOException
	{
		String folder_name = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();

		if (!folder_name.endsWith(File.separator))
		{
			folder_name = folder_name + File.separator;
		}

		folder_name += name + File.separator;

		File folder = new File(folder_name);

		// Throws FileNotFoundException only when the folder is missing and cannot be created.
		if (!folder.exists() && !folder.mkdirs())
		{
			throw new FileNotFoundException();
		}

		return folder_name;
	}
}
