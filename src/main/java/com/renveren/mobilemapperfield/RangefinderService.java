/*
 * Links to a rangefinder over a Bluetooth RFCOMM socket, using the device address from the start
 * intent. A worker thread connects and broadcasts ACTION_STATUS with whether it succeeded. It then
 * feeds every received byte into a Rangefinder and broadcasts ACTION_MEASURED with distance and
 * bearing each time a sentence completes. Broadcasts stay inside the app through
 * LocalBroadcastManager. Each start replaces the previous socket, and binding is not supported.
 */
package com.renveren.mobilemapperfield;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class RangefinderService extends Service {

    public static final String ACTION_STATUS = "com.renveren.mobilemapperfield.STATUS";
    public static final String ACTION_MEASURED = "com.renveren.mobilemapperfield.MEASURED";

    public static final String EXTRA_BLUETOOTH_ADDRESS = "com.renveren.mobilemapperfield.BLUETOOTH_ADDRESS";
    public static final String EXTRA_CONNECTED = "com.renveren.mobilemapperfield.CONNECTED";
    public static final String EXTRA_DISTANCE = "com.renveren.mobilemapperfield.DISTANCE";
    public static final String EXTRA_BEARING = "com.renveren.mobilemapperfield.BEARING";

    /**
     * Socket currently owned by the service; each worker thread keeps its own reference, taken
     * when that thread was created.
     */
    private BluetoothSocket mBluetoothSocket = null;
    private InputStream mInputStream = null;
    private RangefinderThread mThread;

    public RangefinderService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and with no address the service stays idle
        // instead of reconnecting.
        if (intent == null) {
            return START_STICKY;
        }
        String address = intent.getStringExtra(EXTRA_BLUETOOTH_ADDRESS);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Closes any earlier socket before a new one is made; an older thread blocked reading it
        // then gets an IOException and ends.
        disconnect();

        try {
            mBluetoothSocket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            mThread = new RangefinderThread();
            mThread.start();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_connect_rangefinder), Toast.LENGTH_SHORT).show();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
    }

    private void disconnect() {
        if (mBluetoothSocket != null) {
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {

            }
            mBluetoothSocket = null;
        }
    }

    private class RangefinderThread extends Thread {
        private Rangefinder mRangefinder;
        /**
         * Captured when the thread object is built on the main thread, so a later replacement of
         * mBluetoothSocket does not change the socket this thread uses.
         */
        private final BluetoothSocket mSocket = mBluetoothSocket;
        private InputStream mStream;

        @Override
        public void run() {
            boolean connected = false;
            try {
                // connect blocks until the link is up or fails, which is why it runs on this
                // thread rather than in onStartCommand.
                mSocket.connect();
                mStream = mSocket.getInputStream();
                mInputStream = mStream;
                connected = true;
            } catch (IOException e) {

            }
            // Sent on both success and failure so listeners can update their connection state.
            Intent intent = new Intent(ACTION_STATUS);
            intent.putExtra(EXTRA_CONNECTED, connected);
            LocalBroadcastManager.getInstance(RangefinderService.this).sendBroadcast(intent);

            if (!connected) {
                return;
            }

            // A fresh parser for each connection, so no partial sentence carries over from an
            // earlier one.
            mRangefinder = new Rangefinder();
            while (true) {
                int value;
                try {
                    // The loop ends on end of stream or a read error, e.g. after disconnect closes
                    // the socket; no further status broadcast is sent then.
                    value = mStream.read();
                    if (value < 0) {
                        break;
                    }
                } catch (IOException e) {
                    break;
                }

                if (mRangefinder.measured(value)) {
                    intent = new Intent(ACTION_MEASURED);
                    intent.putExtra(EXTRA_DISTANCE, mRangefinder.getDistance());
                    intent.putExtra(EXTRA_BEARING, mRangefinder.getBearing());
                    LocalBroadcastManager.getInstance(RangefinderService.this).sendBroadcast(intent);
                }
            }
        }
    }
}
