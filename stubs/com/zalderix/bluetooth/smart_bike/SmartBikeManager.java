/*
 * Stand-in for the bike maker's Bluetooth SDK, which can't be had: finds bikes with an LE scan
 * on the phone's BluetoothAdapter and hands out one SmartBike per address.
 *
 * The mode of a bike is the first data byte of its advertisement's manufacturer-specific data
 * (AD type 0xFF), after the two-byte company id; 0 when the advertisement has none.
 */
package com.zalderix.bluetooth.smart_bike;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class SmartBikeManager {

	public static abstract class Delegate {
		public void smartBikeManagerFoundSmartBike(String identifier, String name, int nMode) {}
		public void smartBikeManagerGotSmartBike(SmartBike smartBike) {}
	}

	public Delegate delegate = null;

	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private final HashMap<String, SmartBike> mSmartBikes = new HashMap<String, SmartBike>();
	private boolean mScanning = false;

	private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			getSmartBike(device.getAddress()).setRssi(rssi);
			delegate.smartBikeManagerFoundSmartBike(device.getAddress(), device.getName(), modeOf(scanRecord));
		}
	};

	static int modeOf(byte[] scanRecord) {
		int i = 0;
		while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
			int length = scanRecord[i] & 0xFF;
			if ((scanRecord[i + 1] & 0xFF) == 0xFF && length >= 4 && i + 4 < scanRecord.length) {
				return scanRecord[i + 4] & 0xFF;
			}
			i += length + 1;
		}
		return 0;
	}

	private SmartBike getSmartBike(String identifier) {
		SmartBike smartBike = mSmartBikes.get(identifier);
		if (smartBike == null) {
			smartBike = new SmartBike(mAdapter.getRemoteDevice(identifier));
			mSmartBikes.put(identifier, smartBike);
		}
		return smartBike;
	}

	public void setContext(Context context) {
	}

	public void scanSmartBike() {
		mScanning = mAdapter.startLeScan(mScanCallback);
	}

	public boolean isScanning() {
		return mScanning;
	}

	public void stopScan() {
		mAdapter.stopLeScan(mScanCallback);
		mScanning = false;
	}

	/** Answers smartBikeManagerGotSmartBike later on the main looper, as the service does. */
	public void getDevice(String identifier) {
		final SmartBike smartBike = getSmartBike(identifier);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				delegate.smartBikeManagerGotSmartBike(smartBike);
			}
		});
	}
}
