/*
 * Tests the Bluetooth device picker under Robolectric shadows: the activity lists paired devices,
 * and the scan button starts discovery. ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts,
 * each followed by idling the main looper, play the part of a real scan. Tapping a newly found
 * device returns its address as the result, and finishing without a choice gives RESULT_CANCELED.
 * The found helper sends one ACTION_FOUND broadcast and lets the receiver run.
 */
package com.velvidor.bt_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.AppTestRunner;
import com.velvidor.PrintingFlow;
import com.velvidor.browser.v1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(AppTestRunner.class)
public class DeviceListActivityTest {

    /** Picking a printer (jobs 21, 37): a scan lists the printers found nearby that are not paired yet, and a tap on one returns its address. */
    @Test
    public void scanListsUnpairedPrintersAndReturnsThePickedOne() {
        // The paired printer is also reported by the scan below and must still stay out of the
        // new-devices list.
        BluetoothDevice paired = PrintingFlow.pairPrinter();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class)).setup().get();

        devices.findViewById(R.id.btnScanDevices).performClick();
        // Starting a scan hides the scan button, shows the new-devices title and starts discovery
        // on the adapter.
        assertEquals(View.GONE, devices.findViewById(R.id.btnScanDevices).getVisibility());
        assertEquals(View.VISIBLE, devices.findViewById(R.id.tvNewDevicesTitle).getVisibility());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice nearby = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(nearby).setName("Kitchen printer");
        // The paired device is reported first; the list below still counts one row, the nearby
        // printer.
        found(devices, paired);
        found(devices, nearby);
        devices.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling the main looper lets the registered receivers handle the broadcast before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select a device", devices.getTitle().toString());
        assertEquals(View.GONE, devices.findViewById(R.id.tvNoNewDevices).getVisibility());

        ListView found = (ListView) devices.findViewById(R.id.lvNewDevices);
        assertEquals(1, found.getAdapter().getCount());
        // Each row shows the device name, a newline, then its address.
        assertEquals("Kitchen printer\n66:77:88:99:AA:BB", ((TextView) found.getChildAt(0)).getText().toString());
        shadowOf(found).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        // The result carries the tapped device's address under EXTRA_DEVICE_ADDRESS.
        assertEquals("66:77:88:99:AA:BB", shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    /** A scan that finds nothing says so. */
    @Test
    public void scanWithoutFindsSaysSo() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class)).setup().get();
        // With no paired devices, the empty-list notice is shown as soon as the screen opens.
        assertEquals(View.VISIBLE, devices.findViewById(R.id.tvNoPairedDevices).getVisibility());

        devices.findViewById(R.id.btnScanDevices).performClick();
        devices.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // A scan that ends with no ACTION_FOUND broadcast shows the no-new-devices notice.
        assertEquals(View.VISIBLE, devices.findViewById(R.id.tvNoNewDevices).getVisibility());
        devices.finish();
        // Finishing without picking a device leaves the result at RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(devices).getResultCode());
    }

    /**
     * The device goes in the EXTRA_DEVICE extra, and the main looper is idled so the receiver has
     * handled it before the test continues.
     */
    private static void found(Activity devices, BluetoothDevice device) {
        devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
