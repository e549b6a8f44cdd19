/*
 * Stand-in for the bike maker's Bluetooth SDK, which can't be had: the connection to the SDK's
 * background service. Like a bound service, connect answers later on the main looper, never
 * from inside connect.
 */
package com.zalderix.bluetooth.smart_bike;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SmartBikeServerConnection {

	public static abstract class Delegate {
		public void smartBikeServerConnected(SmartBikeManager manager) {}
		public void smartBikeServerDisconnected() {}
	}

	private static final String TAG = "SmartBike";

	public Delegate delegate = null;

	public void connect(Context context) {
		Log.i(TAG, "connect");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				delegate.smartBikeServerConnected(new SmartBikeManager());
			}
		});
	}

	public void disconnect() {
		Log.i(TAG, "disconnect");
		delegate.smartBikeServerDisconnected();
	}
}
