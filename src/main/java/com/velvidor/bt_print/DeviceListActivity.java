package com.velvidor.bt_print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.browser.v1.R;

import java.util.Set;

/**
 * Lists the paired Bluetooth devices and, after a scan, the ones found nearby. A tap returns the
 * device's MAC address in EXTRA_DEVICE_ADDRESS with RESULT_OK; leaving returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Rows read "name\naddress"; the address is the last 17 characters.
     */
    private static final int ADDRESS_LENGTH = 17;

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        setResult(Activity.RESULT_CANCELED);

        Button btnScanDevices = (Button) findViewById(R.id.btnScanDevices);
        btnScanDevices.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                v.setVisibility(View.GONE);
            }
        });

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        ListView lvPairedDevices = (ListView) findViewById(R.id.lvPairedDevices);
        lvPairedDevices.setAdapter(pairedDevicesArrayAdapter);
        lvPairedDevices.setEmptyView(findViewById(R.id.tvNoPairedDevices));
        lvPairedDevices.setOnItemClickListener(mDeviceClickListener);

        ListView lvNewDevices = (ListView) findViewById(R.id.lvNewDevices);
        lvNewDevices.setAdapter(mNewDevicesArrayAdapter);
        lvNewDevices.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }

        unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        setTitle("Scanning for devices...");

        findViewById(R.id.tvNewDevicesTitle).setVisibility(View.VISIBLE);

        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        mBtAdapter.startDiscovery();
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            mBtAdapter.cancelDiscovery();

            String info = ((TextView) v).getText().toString();
            String address = info.substring(info.length() - ADDRESS_LENGTH);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Adds each newly found device that is not paired yet, and resets the title when the scan
     * ends.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle("Select a device");
                findViewById(R.id.tvNoNewDevices).setVisibility(mNewDevicesArrayAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    };
}
