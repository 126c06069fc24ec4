/*
 * Builds its rows from the bonded devices of the default Bluetooth adapter, one name-and-address
 * map per device, and shows them in a two-line list item. The same mDevices list backs the adapter
 * and is read again on a tap, so a list position finds the row that was shown there.
 */
package com.renveren.mobilemapperfield;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the paired Bluetooth devices by name and address. The chosen device's address is returned
 * with RESULT_OK in EXTRA_BLUETOOTH_ADDRESS.
 */
public class SelectBluetoothDeviceActivity extends ListActivity
{
    public static final String EXTRA_BLUETOOTH_ADDRESS = "com.renveren.mobilemapperfield.BLUETOOTH_ADDRESS";

    private static final String KEY_NAME = "name";
    private static final String KEY_ADDRESS = "address";

    /**
     * Filled once in onCreate and not changed afterwards, so a position passed to onListItemClick
     * always indexes a row that is on screen.
     */
    private List<Map<String, String>> mDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without an adapter the list stays empty, so no device can be picked.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
        {
            for (BluetoothDevice device : adapter.getBondedDevices())
            {
                Map<String, String> row = new HashMap<>();
                row.put(KEY_NAME, device.getName());
                row.put(KEY_ADDRESS, device.getAddress());
                mDevices.add(row);
            }
        }

        // The keys and view ids pair up in order: the name goes in the top line (text1) and the
        // address in the second (text2).
        setListAdapter(new SimpleAdapter(this, mDevices, android.R.layout.simple_list_item_2,
                new String[] { KEY_NAME, KEY_ADDRESS }, new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Intent intent = new Intent();
        // Backing out without a tap finishes with the default RESULT_CANCELED and no extra, so the
        // caller should read the address only when the result is RESULT_OK.
        intent.putExtra(EXTRA_BLUETOOTH_ADDRESS, mDevices.get(position).get(KEY_ADDRESS));
        setResult(RESULT_OK, intent);
        finish();
    }
}
