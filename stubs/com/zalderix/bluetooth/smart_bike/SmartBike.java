/*
 * Stand-in for the bike maker's Bluetooth SDK, which can't be had: the link to one smart bike,
 * a BlueGuard with a controller. The bike itself is a device and is not rebuilt. Commands are
 * logged and held; the controller's commands answer smartBikeUpdateController with the state
 * held here.
 */
package com.zalderix.bluetooth.smart_bike;

import android.bluetooth.BluetoothDevice;

import com.zalderix.bluetooth.blue_guard.BlueGuard;

public class SmartBike extends BlueGuard {

	public enum WheelDiameter { DIAMETER10, DIAMETER16 }
	public enum BatteryType { BATTERY12V, BATTERY36V, BATTERY48V, BATTERY60V, BATTERY64V, BATTERY72V, BATTERY80V }

	/** The bike's answers and events; a SmartBike's delegate is one of these. */
	public static abstract class Delegate extends BlueGuard.Delegate {
		public void smartBikeUpdateData(SmartBike smartBike, float temperature, float speedInKmph, float mileageInKm) {}
		public void smartBikeUpdateBattery(SmartBike smartBike, int energyLevel, float currentInAmpere, int batteryCapacity, int batteryChargeCounter) {}
		public void smartBikeUpdateController(SmartBike smartBike, int ARS, int gear, boolean speedLimited, boolean cruise) {}
	}

	/** The mode that the bike advertised, set by the app. */
	public int nDeviceMode = 0;

	private int mHomeState = 0;
	private WheelDiameter mWheelDiameter = WheelDiameter.DIAMETER10;
	private BatteryType mBatteryType = BatteryType.BATTERY48V;
	private float mMileage = 0;
	private int mARS = 0;
	private int mGear = 0;
	private boolean mSpeedLimited = true;
	private boolean mCruise = false;

	SmartBike(BluetoothDevice device) {
		super(device);
	}

	private void updateController() {
		((Delegate) delegate).smartBikeUpdateController(this, mARS, mGear, mSpeedLimited, mCruise);
	}

	public void openTrunk() {
		log("openTrunk");
	}

	public void setHomeState(int state) {
		log("setHomeState " + state);
		mHomeState = state;
	}

	public void setWheelDiameter(WheelDiameter diameter) {
		log("setWheelDiameter " + diameter);
		mWheelDiameter = diameter;
	}

	public void setBatteryType(BatteryType type) {
		log("setBatteryType " + type);
		mBatteryType = type;
	}

	public void setMileage(float mileage) {
		log("setMileage " + mileage);
		mMileage = mileage;
	}

	public void setGear(int gear) {
		log("setGear " + gear);
		mGear = gear;
		updateController();
	}

	public void setCruise(boolean enable) {
		log("setCruise " + enable);
		mCruise = enable;
		updateController();
	}

	public void enableFullSpeed() {
		log("enableFullSpeed");
		mSpeedLimited = false;
		updateController();
	}

	public void startARS() {
		log("startARS");
		mARS = 1;
		updateController();
	}
}
