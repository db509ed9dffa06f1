/*
 * Bound service that owns the Bluetooth adapter and a BTManager, and offers connect, reconnect,
 * print and state checks to BTPrintManager. BTManager reports through mHandler, which shows toasts
 * for state changes, device names and toast messages and then passes each message on to the
 * handler registered last through PrintServiceBinder.getService. The BTManager is created lazily
 * by isConnected, so connectDevice, reconnectDevice and print rely on isConnected having run
 * first. Unbinding drops the registered handler, and destroying the service stops the BTManager.
 */
package com.velvidor.bt_print;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

public class BTPrintService extends Service {
	
    /**
     * Message codes shared with BTManager and BTPrintManager; MESSAGE_STATE_CHANGE carries the new
     * BTManager state in arg1.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * Bundle keys for the text carried by MESSAGE_DEVICE_NAME and MESSAGE_TOAST.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";	

	private String mConnectedDeviceName = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Handler of the bound client, replaced on each getService call and cleared in onUnbind, so
	 * only one client receives forwarded messages.
	 */
	private Handler mProvidedHandler;
	private BTManager mBTManager = null;
	/**
	 * Device from the last successful address lookup in connectDevice, reused by reconnectDevice.
	 */
	private BluetoothDevice mPairedDevice;

	private Handler mHandler = new Handler() {
	    @Override
		public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case BTManager.STATE_CONNECTED:
                    Toast.makeText(BTPrintService.this, String.format("Connected to %1$s", mConnectedDeviceName), Toast.LENGTH_LONG).show();
                    break;
                case BTManager.STATE_CONNECTING:
                    Toast.makeText(BTPrintService.this, "Connecting", Toast.LENGTH_LONG).show();
                    break;
                case BTManager.STATE_LISTEN:
                case BTManager.STATE_NONE:
                    Toast.makeText(BTPrintService.this, "Not connected", Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                String readMessage = new String(readBuf, 0, msg.arg1);
                break;
            case MESSAGE_DEVICE_NAME:
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                break;
            }
            
            // Forwarding comes after the service's own handling, so the device name is already
            // stored; handleMessage is called directly on this handler's thread instead of being
            // posted to the client's looper.
            if (mProvidedHandler != null) {
            	mProvidedHandler.handleMessage(msg);
            }
        }
	};	
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // The system does not recreate the service for this start after killing it.
	    return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBTManager != null)
			mBTManager.stop();
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	private final IBinder mBinder = new PrintServiceBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		// restart the manager if it is idle
		if ((mBTManager != null) && (mBTManager.getState() == BTManager.STATE_NONE))
            mBTManager.start();		
		// Every client gets the same binder instance.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds call onRebind instead of onBind, so the idle-restart
		// check in onBind is skipped for them.
		mProvidedHandler = null;
		return true;
	}

	public class PrintServiceBinder extends Binder {
		/**
		 * Makes the caller's handler the single receiver of forwarded messages and returns the
		 * service itself; a later call from another client replaces it.
		 */
		BTPrintService getService(Handler handler) {
			mProvidedHandler = handler;
			return BTPrintService.this;
		}
	}
	
	/**
	 * Returns false when no device has been picked since the service was created, so the caller
	 * falls back to the device list; otherwise starts a connect and returns true without waiting
	 * for its outcome.
	 */
	public boolean reconnectDevice() {
		boolean result = false;
		
		if (mPairedDevice == null) {
			
		} else {
			mBTManager.connect(mPairedDevice);
			result = true;
		}
		
		return result;
	}
	
	public void connectDevice(String address) {
		try {
   			// getRemoteDevice throws IllegalArgumentException for a malformed address; that ends
   			// here with a toast and leaves mPairedDevice unchanged.
   			mPairedDevice = mBluetoothAdapter.getRemoteDevice(address);
            mBTManager.connect(mPairedDevice);
		} catch (IllegalArgumentException ex) {
   			Toast.makeText(this, "Not connected", Toast.LENGTH_LONG).show();
   		}
	}
	
	public void print(byte[] data) {
		mBTManager.write(data); 		
	}
	
	public String getConnectedDeviceName() {
		return mConnectedDeviceName;
	}
	
	/**
	 * Creates the BTManager on first use, then reports whether it is in STATE_CONNECTED, showing a
	 * short toast when it is not.
	 */
	public boolean isConnected() {
		boolean result = false;
		
		if (mBTManager == null)
    		setupBTManager();
    	if (mBTManager.getState() != BTManager.STATE_CONNECTED)
   			Toast.makeText(this, "Not connected", Toast.LENGTH_SHORT).show();   		
   		else result = true;
		
		return result;
	}

	public boolean isBTEnable() {
		return mBluetoothAdapter.isEnabled();
	}
	
	/**
	 * A null default adapter means no Bluetooth; isBTEnable and isDescoverable expect this check
	 * to have passed.
	 */
	public boolean isBTAvailable() {
		return mBluetoothAdapter != null;
	}
	
	public boolean isDescoverable() {
		return mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
	}
	
	private void setupBTManager() {
		mBTManager = new BTManager(mHandler, mBluetoothAdapter);
    }	
}
