/*
 * Connects a bonded Bluetooth rangefinder to the line logging screen and feeds it serial sentences
 * through Robolectric's socket shadow. sentence builds a checksummed line, and awaitToast waits
 * for the service's reader thread to report back on the main looper. The first test goes through
 * the menu and the device picker, checks that a valid sentence following a corrupted one becomes
 * the offset distance in metres, and then disconnects. The second starts the service directly and
 * checks that non-hex checksum characters do not stop the reader. Each test leaves the map screen
 * for the @After hook to tear down.
 */
package com.renveren.mobilemapperfield;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GdalTestRunner.class)
public class RangefinderTest {
    @After
    public void close() {
        // Stops and destroys the map screen held in LineLoggingTest.mapScreen, so the next test
        // starts with no activity left running.
        LineLoggingTest.mapScreen.pause().stop().destroy();
    }

    /**
     * Frames a body as "$body*HH\r\n", where HH is the XOR of every body character written as two
     * upper-case hex digits; for the body "AB", 0x41 ^ 0x42 gives "$AB*03\r\n".
     */
    static String sentence(String body) {
        int sum = 0;
        for (char ch : body.toCharArray()) {
            sum ^= ch;
        }
        return String.format("$%s*%02X\r\n", body, sum);
    }

    /** Runs the main looper until the latest toast is the given text; the reader runs on its own thread. */
    static void awaitToast(String text) throws InterruptedException {
        // Allows at most 200 rounds of a 10 ms sleep plus a looper idle, about two seconds; the
        // final assertion then reports the toast actually seen.
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            AppRun.idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairedRangefinderDistanceBecomesTheOffset() throws Exception {
        // Starts from status 0 in LineLoggingActivity's static state, whatever an earlier test
        // left there.
        LineLoggingActivity.setStatus(0);
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("TruPulse");
        // Only this one device is bonded, so item 0 clicked in the picker below is expected to be
        // it.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        ActivityController<MapActivity> c = LineLoggingTest.openJob();
        LineLoggingActivity a = LineLoggingTest.logLayer(c, "Roads").get();
        LineLoggingTest.menu(a, R.id.action_connect_rangefinder);
        Intent select = shadowOf(a).getNextStartedActivityForResult().intent;
        SelectBluetoothDeviceActivity s = Robolectric.buildActivity(SelectBluetoothDeviceActivity.class, select).setup().get();
        shadowOf(s.getListView()).performItemClick(0);
        // Hands the picker's result code and intent back to the logging screen, as if the picker
        // had finished.
        shadowOf(a).receiveResult(select, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());

        Intent connect;
        // Other services may have been started earlier, so they are skipped until the
        // rangefinder's start intent comes up.
        do {
            connect = shadowOf(app).getNextStartedService();
        } while (!connect.getComponent().getClassName().equals(RangefinderService.class.getName()));
        // Robolectric only records the start intent, so the service is created and started by hand
        // with flags 0 and start id 1.
        ServiceController<RangefinderService> rs = Robolectric.buildService(RangefinderService.class, connect).create().startCommand(0, 1);
        awaitToast(a.getString(R.string.rangefinder_connected));

        // A horizontal vector of 41 ft, a sentence with a bad checksum before it.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Inserting a 0 after the star leaves three checksum characters, so this 99 m sentence
        // must be rejected; had it been taken, the offset would be 99 m.
        String bad = sentence("PLTIT,HV,99.0,M,10.0,D,0.0,D,99.0,M").replace("*", "*0");
        shadowOf(socket).getInputStreamFeeder().write((bad + sentence("PLTIT,HV,41.0,F,90.0,D,1.0,D,41.0,F")).getBytes(StandardCharsets.US_ASCII));
        awaitToast(a.getString(R.string.offset_measured));

        LineLoggingTest.menu(a, R.id.action_offset);
        Intent offset = shadowOf(a).getNextStartedActivityForResult().intent;
        // 41 ft times 0.3048 is 12.4968 m, which shows that the feet sentence was converted and
        // the 99 m one was not used.
        assertEquals(41.0 * 0.3048, offset.getDoubleExtra(LineOffsetActivity.EXTRA_DISTANCE, 0), 1e-9);

        LineLoggingTest.menu(a, R.id.action_disconnect_rangefinder);
        // Disconnect must stop the service by intent; rs.destroy then runs its teardown, and
        // choosing connect again afterwards must not throw.
        assertEquals(RangefinderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        rs.destroy();
        LineLoggingTest.menu(a, R.id.action_connect_rangefinder);
    }

    @Test
    public void noiseInTheChecksumDoesNotStopTheReader() throws Exception {
        LineLoggingActivity.setStatus(0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        LineLoggingActivity a = LineLoggingTest.logLayer(LineLoggingTest.openJob(), "Roads").get();
        // Starts the service with the device address directly, without the menu and picker used in
        // the first test.
        Intent connect = new Intent(a, RangefinderService.class).putExtra(RangefinderService.EXTRA_BLUETOOTH_ADDRESS, device.getAddress());
        ServiceController<RangefinderService> rs = Robolectric.buildService(RangefinderService.class, connect).create().startCommand(0, 1);
        awaitToast(a.getString(R.string.rangefinder_connected));

        // Serial noise in the two checksum characters, then a good 41 ft sentence.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The two hex digits become "G?", which are not hex, so checksum parsing fails while the
        // read loop must still deliver the 41 ft sentence that follows.
        String noisy = sentence("PLTIT,HV,99.0,M,10.0,D,0.0,D,99.0,M").replaceFirst("\\*..", "*G?");
        shadowOf(socket).getInputStreamFeeder().write((noisy + sentence("PLTIT,HV,41.0,F,90.0,D,1.0,D,41.0,F")).getBytes(StandardCharsets.US_ASCII));
        awaitToast(a.getString(R.string.offset_measured));
        rs.destroy();
    }
}
