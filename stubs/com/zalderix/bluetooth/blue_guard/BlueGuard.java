/*
 * Stand-in for the bike maker's Bluetooth SDK, which can't be had: the link to one bike's guard.
 * The bike itself is a device and is not rebuilt. Each command is logged under the tag
 * "SmartBike", and the bike's answers come back through delegate, computed from what this
 * object holds.
 *
 * Serial numbers have the form "<address without colons>-<firmware version>", e.g.
 * "001122AABBCC-1.0"; serialNumberToFirmwareVersion reads the part after the last '-'.
 */
package com.zalderix.bluetooth.blue_guard;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class BlueGuard {
	protected static final String TAG = "SmartBike";
	private static final String FIRMWARE_VERSION = "1.0";

	public enum State { ARMED, STOPPED, STARTED, RUNNING, SILENCE }
	public enum DisconnectReason { ERROR_KEY, ERROR_PERMISSION, CLOSED, LINK_LOST }
	public enum PairResult { SUCCESS, ERROR_KEY, ERROR_PERMISSION, ERROR }
	public enum Alarm { LOW, HIGH, POWER_LEFT_ON }
	public enum Sound { FIND }

	/** The bike's answers and events. */
	public static abstract class Delegate {
		public void blueGuardConnected(BlueGuard blueGuard) {}
		public void blueGuardDisconnected(BlueGuard blueGuard, DisconnectReason reason) {}
		public void blueGuardState(BlueGuard blueGuard, State state) {}
		public void blueGuardRSSI(BlueGuard blueGuard, int rssi) {}
		public void blueGuardSerialNumber(BlueGuard blueGuard, String sn) {}
		public void blueGuardPairPasskey(BlueGuard blueGuard, String passkey) {}
		public void blueGuardAlarm(BlueGuard blueGuard, Alarm level) {}
		public void blueGuardAlarmConfig(BlueGuard blueGuard, boolean deviceAlarm, boolean notifyPhone) {}
		public void blueGuardName(BlueGuard blueGuard, String name) {}
		public void blueGuardShockSensitivity(BlueGuard blueGuard, int level) {}
		public void blueGuardPairResult(BlueGuard blueGuard, PairResult result, String key) {}
	}

	public Delegate delegate = null;

	private final String mIdentifier;
	private String mName;
	private State mState = State.STOPPED;
	private boolean mConnected = false;
	private String mConnectionKey = null;
	private String mIssuedKey = null;
	private boolean mDeviceAlarm = true;
	private boolean mNotifyPhone = true;
	private int mShockSensitivity = 0;
	private int mAutoArmRangePercent = -1;
	private int mRssi = -100;

	protected BlueGuard(BluetoothDevice device) {
		mIdentifier = device.getAddress();
		mName = device.getName();
	}

	protected void log(String command) {
		Log.i(TAG, mIdentifier + " " + command);
	}

	public String identifier() {	return mIdentifier;	}

	public String name() {	return mName;	}

	public State state() {	return mState;	}

	public boolean connected() {	return mConnected;	}

	/** The last signal strength that a scan saw for this bike. */
	public void setRssi(int rssi) {	mRssi = rssi;	}

	/** -100 dBm maps to 0 and -40 dBm to 100, linearly and unclamped. */
	public int currentRangePercent() {
		return (mRssi + 100) * 100 / 60;
	}

	public static String serialNumberToFirmwareVersion(String sn) {
		int pos = sn.lastIndexOf('-');
		return pos < 0 ? "" : sn.substring(pos + 1);
	}

	/** A six-digit passkey pairs and issues a key made from identifier and passkey. */
	public void pair(int passkey) {
		log("pair " + passkey);
		if (passkey < 0 || passkey > 999999) {
			delegate.blueGuardPairResult(this, PairResult.ERROR_KEY, null);
			return;
		}
		mIssuedKey = mIdentifier.replace(":", "") + String.format("%06d", passkey);
		delegate.blueGuardPairResult(this, PairResult.SUCCESS, mIssuedKey);
	}

	public void cancelPair() {
		log("cancelPair");
	}

	public void setConnectionKey(String key) {
		log("setConnectionKey " + key);
		mConnectionKey = key;
	}

	public void connect() {
		log("connect");
		if (mIssuedKey != null && mIssuedKey.equals(mConnectionKey)) {
			mConnected = true;
			delegate.blueGuardConnected(this);
		} else {
			mConnected = false;
			delegate.blueGuardDisconnected(this, DisconnectReason.ERROR_KEY);
		}
	}

	public void cancelConnect() {
		log("cancelConnect");
		mConnected = false;
		delegate.blueGuardDisconnected(this, DisconnectReason.CLOSED);
	}

	public void setState(State state) {
		log("setState " + state);
		mState = state;
		delegate.blueGuardState(this, state);
	}

	public void setName(String name) {
		log("setName " + name);
		mName = name;
		delegate.blueGuardName(this, name);
	}

	public void playSound(Sound sound) {
		log("playSound " + sound);
	}

	public void getSerialNumber() {
		log("getSerialNumber");
		delegate.blueGuardSerialNumber(this, mIdentifier.replace(":", "") + "-" + FIRMWARE_VERSION);
	}

	public void setAlarmConfig(boolean deviceAlarm, boolean notifyPhone) {
		log("setAlarmConfig " + deviceAlarm + " " + notifyPhone);
		mDeviceAlarm = deviceAlarm;
		mNotifyPhone = notifyPhone;
	}

	public void getAlarmConfig() {
		log("getAlarmConfig");
		delegate.blueGuardAlarmConfig(this, mDeviceAlarm, mNotifyPhone);
	}

	public void setShockSensitivity(int level) {
		log("setShockSensitivity " + level);
		mShockSensitivity = level;
	}

	public void getShockSensitivity() {
		log("getShockSensitivity");
		delegate.blueGuardShockSensitivity(this, mShockSensitivity);
	}

	public void setAutoArmRangePercent(int percent) {
		log("setAutoArmRangePercent " + percent);
		mAutoArmRangePercent = percent;
	}
}
