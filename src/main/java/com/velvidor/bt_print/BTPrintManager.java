/*
 * Binds to BTPrintService and drives printing through it. initialize binds the service, and once
 * the binding arrives the manager registers mHandler so the service forwards link-state messages
 * to it. Each print call first runs checkBTConnection, which may ask the user to turn Bluetooth on
 * or to pick a device through startActivityForResult on the host Activity or Fragment; the host
 * must pass those results to readActivityResult. A ticket handed to printTicket(Ticket) is held in
 * mTicket until the link reports the connected state, then rendered to bytes and sent. destroy
 * unbinds and must come after initialize.
 */
package com.velvidor.bt_print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.velvidor.bt_print.model.Ticket;
import com.zj.btsdk.PrintPic;

public final class BTPrintManager {
	
	/**
	 * Request codes sent with startActivityForResult and matched in readActivityResult, so the
	 * host must forward its results unchanged.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 10;
	private static final int REQUEST_ENABLE_BT = 20;
	
	/**
	 * Set in onServiceConnected and null until the binding completes; print calls made before then
	 * only show the not-available toast and send nothing.
	 */
	private BTPrintService mBTPrintService;
	/**
	 * Kept so printTicket(Ticket) can call getService again and become the service's message
	 * receiver.
	 */
	private BTPrintService.PrintServiceBinder mBinder;
	private Fragment mFragment;
	private Context mContext;
	/**
	 * Ticket waiting for a connection; cleared once printed, or when the user declines to enable
	 * Bluetooth or to pick a device.
	 */
	private Ticket mTicket;
	
	/**
	 * Created with the looper of the thread that builds the manager; of the forwarded messages,
	 * only the connected state of MESSAGE_STATE_CHANGE is acted on.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BTPrintService.MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				// When the link comes up after a device pick or a reconnect, the pending ticket
				// prints without another call from the host.
				case BTManager.STATE_CONNECTED:
					if (mTicket != null)
						printTicket();
					break;

				default:
					break;
				}
				break;
			}
		}
	};
	
	private final ServiceConnection mBTServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Registers mHandler with the service and keeps the binder for later re-registration.
			mBTPrintService = (mBinder = (BTPrintService.PrintServiceBinder)binder).getService(mHandler);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBTPrintService = null;
		}
	};

	public void initialize(Context context) {
		mContext = context;
		mContext.bindService(new Intent(mContext, BTPrintService.class), mBTServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Results then arrive in the Fragment's onActivityResult, and the Fragment must be attached,
	 * since its Activity is used as the Context.
	 */
	public void initialize(Fragment fragment) {
		mFragment = fragment;
		mContext = mFragment.getActivity();
		mContext.bindService(new Intent(mContext, BTPrintService.class), mBTServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void readActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // A device was picked: connecting starts, and the pending ticket prints when mHandler
            // sees the connected state.
            if (resultCode == Activity.RESULT_OK)
                connectDevice(data);
            else
            	mTicket = null;
            break;
        case REQUEST_ENABLE_BT:
            // With Bluetooth now on, the check runs again and may in turn reconnect or open the
            // device list.
            if (resultCode == Activity.RESULT_OK)
            	checkBTConnection();
            else {
                Toast.makeText(mContext, "BlueTooth not enable", Toast.LENGTH_SHORT).show();
                mTicket = null;
            }
            break;
        }
    }	
	
	/**
	 * Sends the string's bytes in the platform default charset only when already connected;
	 * otherwise the enable or connect flow starts and this message is dropped, as is an empty one.
	 */
	public void printMessage(String message) {
		if (checkBTConnection()) {
			if (message.length() > 0) {
				byte[] send = message.getBytes();
				
				mBTPrintService.print(send);
			}
		}
	}
	
	/**
	 * Returns false when no connection exists yet. The ticket is kept and printed from mHandler
	 * once the link reaches the connected state. The service sends its state to the manager that
	 * registered last, so this one registers again to get it.
	 */
	public boolean printTicket(Ticket ticket) {
		mTicket = ticket;
		if (mBinder != null)
			mBinder.getService(mHandler);
		
		if (checkBTConnection()) {
			return printTicket();
		}
		
		return false;
	}
	
	/**
	 * Draws the image file at the ticket path onto a canvas of the ticket width and sends the
	 * resulting bytes; mTicket is cleared first so mHandler does not print it again on a later
	 * connected state.
	 */
	public boolean printTicket() {
		PrintPic pg = new PrintPic();
		pg.initCanvas(mTicket.getTicketWidth());
		pg.initPaint();
		pg.drawImage(0, 0, mTicket.getTicketPath());
		
		mTicket = null;
		
		mBTPrintService.print(pg.printDraw());
		
		return true;
	}
	
	public void destroy() {
		mContext.unbindService(mBTServiceConnection);
		mContext = null;
	}
	
	/**
	 * Returns true only when the service is bound, the adapter exists, Bluetooth is on and the
	 * link is connected; otherwise it starts the matching step (enable request or connect) or
	 * shows a toast, and returns false.
	 */
	private boolean checkBTConnection() {
		boolean result = false;
		
		if ((mBTPrintService != null) && (mBTPrintService.isBTAvailable())) {
			if (!mBTPrintService.isBTEnable()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				if (!mBTPrintService.isConnected())
					startConnect();
				else result = true;
			}
		} else Toast.makeText(mContext, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		
		return result;
	}
	
	private void startConnect() {
		// Reconnects to the device last picked in this service when there is one; otherwise the
		// user chooses from DeviceListActivity.
		if (!mBTPrintService.reconnectDevice()) {
			Intent serverIntent = new Intent(mContext, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
	}
	
	/**
	 * Without a Fragment, the Context given to initialize must be an Activity for this cast to
	 * succeed.
	 */
	private void startActivityForResult(Intent intent, int code) {
		if (mFragment == null) {
			((Activity)mContext).startActivityForResult(intent, code);
		} else {
			mFragment.startActivityForResult(intent, code);
		}
	}

	private void connectDevice(Intent data) {
        // The device list returns the chosen address in its extras; a missing or empty address
        // only shows a toast and leaves mTicket pending.
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        if (!TextUtils.isEmpty(address)) {
        	mBTPrintService.connectDevice(address);
        } else {
        	Toast.makeText(mContext, "Device name is empty", Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Starts the system discoverable request with a 300-second duration when isDescoverable
	 * returns false.
	 */
	private void ensureDiscoverable() {
        if (!mBTPrintService.isBTAvailable()) {
       	 Toast.makeText(mContext, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        } else {
        	if (!mBTPrintService.isDescoverable()) {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                mContext.startActivity(discoverableIntent);
           }
        }
    }		
}
