/*
 * Scans for nearby Bluetooth devices and lists only those whose name ConnectActivity.isTesterName
 * accepts, each device once. The broadcast receiver fills mDevicesAdapter as devices are found,
 * and the list's click listener reads the picked device back from it. Picking a device stops the
 * scan, sets RESULT_OK with that device's address and closes the screen. The receiver is
 * registered before the scan starts so no early finds are lost, and onDestroy stops the scan and
 * unregisters the receiver.
 */
package com.enterprise.alcosystems;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Discovery screen, opened when no tester is paired: it scans, lists the testers found and returns
 * the address of the one picked under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class BluetoothIBACDiscovery extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<BluetoothDevice> mDevicesAdapter;

    /**
     * The filter only lets through ACTION_FOUND and ACTION_DISCOVERY_FINISHED, so the else branch
     * runs once the scan ends and swaps the "scanning" title for the prompt to pick a device.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // getPosition compares with equals, which for BluetoothDevice compares addresses,
                // so a tester reported twice during one scan is listed only once.
                if (ConnectActivity.isTesterName(device.getName())
                        && mDevicesAdapter.getPosition(device) < 0) {
                    mDevicesAdapter.add(device);
                }
            } else {
                ((TextView) findViewById(R.id.title_scanning_devices)).setText(R.string.select_device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ibac_list);
        // Set first so that leaving with Back, or any path other than a pick, hands the caller
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // Custom row binding: the default ArrayAdapter would show toString(), so each row is
        // filled with the device's name and address, reusing convertView when the list recycles a
        // row.
        mDevicesAdapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.ibac_list_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.ibac_list_item, parent, false);
                BluetoothDevice device = getItem(position);
                ((TextView) item.findViewById(R.id.ibac_name_textview)).setText(device.getName());
                ((TextView) item.findViewById(R.id.ibac_address_textview)).setText(device.getAddress());
                return item;
            }
        };
        ListView devicesView = (ListView) findViewById(R.id.found_devices);
        devicesView.setAdapter(mDevicesAdapter);
        devicesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller connects to the returned address next, and a running discovery slows
                // that connection down.
                mBtAdapter.cancelDiscovery();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, mDevicesAdapter.getItem(position).getAddress());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Registered before startDiscovery below so that ACTION_FOUND broadcasts from the new scan
        // are not missed.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // A scan already in progress is stopped so that a fresh one starts for this screen.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate never reached the adapter lookup; an unfinished scan would
        // otherwise keep running after the screen is gone.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        // Pairs with the registerReceiver in onCreate; without it the destroyed activity would
        // stay registered.
        unregisterReceiver(mReceiver);
    }
}
