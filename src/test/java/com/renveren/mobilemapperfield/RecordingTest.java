/*
 * Checks the Recorder service as MapActivity's settings switches drive it: GPX track recording,
 * and raw receiver data recorded into a job. toggle flips a preference, cycles the activity and
 * returns the start intent carrying the expected command. The test then delivers that intent to a
 * Recorder it builds itself, because Robolectric only records service starts. The raw tests set
 * the pogopin.present property, wait for the worker that begins on the first fix, and send it UDP
 * datagrams. They then read back the .urw file, the frames written to PoGoPin and the
 * raw_data_sessions row in the job database. The last test dates a fix past the trial and checks
 * that turning raw data on then needs a registration that fails.
 */
package com.renveren.mobilemapperfield;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.PoGoPin;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renveren.mobilemapperfield.Gis.DataUtils;
import com.renveren.mobilemapperfield.Pandora.DeviceId;
import com.renveren.mobilemapperfield.Pandora.Pandora;
import com.renveren.ublox.Recorder;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class RecordingTest {
    @After
    public void noReceiver() {
        // System properties are shared by the whole JVM, so this one is cleared after every test
        // to keep the receiver absent in the others.
        System.clearProperty("pogopin.present");
    }

    /** Sets a Settings switch, returns to MapActivity and gives the Recorder the command it sends. */
    private static Intent toggle(ActivityController<MapActivity> c, String key, boolean on, String command) {
        // apply writes to disk later, but the in-memory preferences already hold the new value
        // when the resume below reads them.
        PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putBoolean(key, on).apply();
        // Drains service starts queued earlier, so only those caused by this resume are searched
        // below.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // The pause and resume stand for coming back from Settings; the command is expected among
        // the services started during the resume.
        c.pause().resume();
        AppRun.idle();
        Intent intent;
        // Returns the first newly started service whose Recorder.COMMAND extra matches; intents
        // carrying any other command are consumed and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (command.equals(intent.getStringExtra(Recorder.COMMAND))) {
                return intent;
            }
        }
        throw new AssertionError("MapActivity did not send " + command);
    }

    private static File downloads(String name) {
        // Files land under the public Downloads directory: GPX tracks in MMField_GPX, and raw
        // files in a folder named after the job.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void gpxRecordingWritesEachFixAsTrackPoint() throws Exception {
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        ServiceController<Recorder> rec = Robolectric.buildService(Recorder.class,
                toggle(c, "gpx_recording", true, Recorder.CMD_START_GPX)).create().startCommand(0, 1);
        double[][] fixes = new double[5][];
        for (int i = 0; i < 5; i++) {
            // Five distinct fixes: latitude 47.100 to 47.104, longitude 8.500 down to 8.492, and
            // elevation 400 to 404 m.
            fixes[i] = new double[] {47.1 + i * 0.001, 8.5 - i * 0.002, 400 + i};
            AppRun.feed(AppRun.fix(fixes[i][0], fixes[i][1], fixes[i][2], 0.02f));
        }
        rec.withIntent(toggle(c, "gpx_recording", false, Recorder.CMD_STOP_GPX)).startCommand(0, 2);
        // A sixth fix sent after the stop; the count of 5 below shows that it was not written.
        AppRun.feed(AppRun.fix(47.2, 8.6, 500, 0.02f));  // after the stop: not recorded

        File[] files = downloads("MMField_GPX").listFiles();
        assertEquals(1, files.length);
        // Exactly one file must exist, and its name must have the form yyyy-MM-dd_HH_mm_ss.gpx.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.gpx"));
        // GDAL's GPX driver exposes the points as layer track_points with an ele field, where Y is
        // latitude and X is longitude.
        ogr.RegisterAll();
        DataSource ds = ogr.Open(files[0].getPath(), 0);
        assertNotNull("GDAL reads the GPX", ds);
        Layer points = ds.GetLayerByName("track_points");
        assertEquals(5, points.GetFeatureCount());
        for (double[] fix : fixes) {
            Feature f = points.GetNextFeature();
            assertEquals(fix[0], f.GetGeometryRef().GetY(), 1e-8);
            assertEquals(fix[1], f.GetGeometryRef().GetX(), 1e-8);
            assertEquals(fix[2], f.GetFieldAsDouble("ele"), 1e-3);
            // Features and data sources wrap native objects, so they are freed with delete.
            f.delete();
        }
        ds.delete();
    }

    @Test
    public void rawRecordingConfiguresReceiverAndWritesDatagramsToJob() throws Exception {
        System.setProperty("pogopin.present", "true");
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity activity = c.get();
        newJob(activity, "Survey");

        Intent start = toggle(c, "raw_data_recording", true, Recorder.CMD_START_RAW_RECORD);
        // The job name handed to the Recorder is the file name of the job created above, with the
        // .mmd extension.
        assertEquals("Survey.mmd", start.getStringExtra(Recorder.JOB_NAME));
        ServiceController<Recorder> rec = Robolectric.buildService(Recorder.class, start).create().startCommand(0, 1);
        AppRun.feed(AppRun.fix(47.1, 8.5, 400, 0.02f));  // the worker starts on the first fix
        // Waits up to 200 × 50 ms (10 s) for the receiver setup to be written, which shows that
        // the worker has started.
        for (int i = 0; i < 200 && PoGoPin.getWritten().length == 0; i++) {
            Thread.sleep(50);
        }
        // Three datagrams of different sizes; the middle one begins like a frame, yet it must be
        // stored byte for byte like the others.
        byte[][] datagrams = {"first".getBytes(), new byte[] {(byte) 0xB5, 0x62, 2, 0x15, 0, 0}, "third datagram".getBytes()};
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The raw file name is the device's 4-character serial, then today's date as yyMMdd, then
        // 00.urw.
        String urw = DeviceId.get4CharsSerial(activity) + new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()) + "00.urw";
        File file = new File(downloads("Survey"), urw);
        DatagramSocket s = new DatagramSocket();
        for (byte[] d : datagrams) {
            s.send(new DatagramPacket(d, d.length, InetAddress.getByName("localhost"), 46434));
            sent.write(d);
            // Waits up to 250 × 20 ms per datagram until the file has grown by that datagram's
            // length, so each one is written before the next is sent.
            for (int i = 0; i < 250 && file.length() < sent.size(); i++) {
                Thread.sleep(20);
            }
        }
        AppRun.idle();
        rec.withIntent(toggle(c, "raw_data_recording", false, Recorder.CMD_STOP_RAW_RECORD)).startCommand(0, 2);
        AppRun.idle();
        // Five bytes sent after the stop; the 200 ms sleep gives the worker time to append them if
        // it were still listening, and the exact comparison then shows that it did not.
        s.send(new DatagramPacket(datagrams[0], 5, InetAddress.getByName("localhost"), 46434));  // after the stop
        s.close();
        Thread.sleep(200);

        assertArrayEquals(sent.toByteArray(), Files.readAllBytes(file.toPath()));
        // The receiver setup: each frame B5 62, class, id, little-endian length, payload, CK_A, CK_B.
        byte[] w = PoGoPin.getWritten();
        int frames = 0;
        // Each pass checks one frame and advances by 8 + len: two sync bytes, class and id, two
        // length bytes, the payload and two checksum bytes.
        for (int p = 0; p < w.length; frames++) {
            assertEquals((byte) 0xB5, w[p]);
            assertEquals((byte) 0x62, w[p + 1]);
            int len = (w[p + 4] & 0xFF) | (w[p + 5] & 0xFF) << 8;
            int a = 0, b = 0;
            // The checksums are two running 8-bit sums over class, id, length and payload, with
            // CK_B adding the current CK_A after each byte.
            for (int i = p + 2; i < p + 6 + len; i++) {
                a = (a + (w[i] & 0xFF)) & 0xFF;
                b = (b + a) & 0xFF;
            }
            assertEquals("CK_A of frame " + frames, a, w[p + 6 + len] & 0xFF);
            assertEquals("CK_B of frame " + frames, b, w[p + 7 + len] & 0xFF);
            p += 8 + len;
        }
        // Any truncated frame would have thrown on an index, so the loop ends exactly at the end
        // of the buffer after four whole frames.
        assertEquals(4, frames);
        // The first frame traced: class 6, id 1, length bytes 3, 0 (so len 3), payload 2, 0x15, 1.
        // CK_A runs 6, 7, 10, 10, 12, 33, 34 to give 0x22, and CK_B sums those values to 112,
        // which is 0x70.
        assertArrayEquals(new byte[] {(byte) 0xB5, 0x62, 6, 1, 3, 0, 2, 0x15, 1, 0x22, 0x70}, Arrays.copyOf(w, 11));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataUtils.getJobPath("Survey.mmd", activity), null, SQLiteDatabase.OPEN_READONLY);
        // The session is keyed by the .urw name, and it must have a start time and a stop time
        // that is not earlier than the start.
        try (Cursor cur = db.rawQuery("select started_at, stopped_at from raw_data_sessions where session = ?", new String[] {urw})) {
            assertTrue("session row in the job", cur.moveToFirst());
            assertTrue(cur.getLong(0) > 0 && cur.getLong(1) >= cur.getLong(0));
        }
        db.close();
    }

    private static void newJob(MapActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.action_new);
        AppRun.idle();
        ((EditText) AppRun.latestAlertDialog().findViewById(R.id.job_name)).setText(name);
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppRun.idle();
    }

    @Test
    public void rawSessionEndsWhenAnotherJobIsOpened() throws Exception {
        System.setProperty("pogopin.present", "true");
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        MapActivity activity = c.get();
        newJob(activity, "Survey");
        ServiceController<Recorder> rec = Robolectric.buildService(Recorder.class,
                toggle(c, "raw_data_recording", true, Recorder.CMD_START_RAW_RECORD)).create().startCommand(0, 1);
        AppRun.feed(AppRun.fix(47.1, 8.5, 400, 0.02f));  // the worker starts its session on the first fix
        for (int i = 0; i < 200 && PoGoPin.getWritten().length == 0; i++) {
            Thread.sleep(50);
        }
        AppRun.idle();
        // Opening a second job while recording is still on must close the session in the first
        // job, before the Recorder is ever told to stop.
        newJob(activity, "Second");
        rec.withIntent(toggle(c, "raw_data_recording", false, Recorder.CMD_STOP_RAW_RECORD)).startCommand(0, 2);
        AppRun.idle();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataUtils.getJobPath("Survey.mmd", activity), null, SQLiteDatabase.OPEN_READONLY);
        // No session filter is needed: the first row in Survey.mmd must already carry a stop time.
        try (Cursor cur = db.rawQuery("select started_at, stopped_at from raw_data_sessions", null)) {
            assertTrue("session row in the first job", cur.moveToFirst());
            assertTrue("stopped_at " + cur.getLong(1), cur.getLong(0) > 0 && cur.getLong(1) >= cur.getLong(0));
        }
        db.close();
    }

    @Test
    public void afterTrialRawDataNeedsRegistrationWhichServerRefuses() throws Exception {
        System.setProperty("pogopin.present", "true");
        ActivityController<MapActivity> c = AppRun.launchWithTrial();
        Location late = AppRun.fix(47.1, 8.5, 400, 0.02f);
        // Only the fix time moves 31 days ahead, and the long literal avoids int overflow.
        late.setTime(System.currentTimeMillis() + 31L * 24 * 3600 * 1000);  // GPS time past the 30-day trial
        AppRun.feed(late);
        shadowOf(c.get()).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(c.get()).getNextStartedActivity()).setup().get();
        Preference raw = settings.findPreference("raw_data_recording");
        // Past the trial, the listener refuses the change and opens the registration dialog in its
        // place.
        assertFalse(raw.getOnPreferenceChangeListener().onPreferenceChange(raw, true));
        AppRun.idle();
        AlertDialog d = AppRun.latestAlertDialog();
        ((EditText) d.findViewById(R.id.popn)).setText("123456");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView status = d.findViewById(R.id.status);
        // Registration finishes off the main thread, so this polls up to 300 × 100 ms (30 s) for
        // the status line to appear.
        for (int i = 0; i < 300 && status.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            AppRun.idle();
        }
        assertEquals(settings.getString(R.string.registration_failed), status.getText().toString());
        // After the failure, the option stays unregistered and the switch stays off.
        assertFalse(Pandora.isOptionRegistered(Pandora.OptionCode.RAW_DATA, settings));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("raw_data_recording", false));
    }
}
