/*
 * Connects a Cordova JavaScript layer to Bluetooth bike devices held by the host activity's
 * mSmartBike object. JavaScript calls execute with an action name: each "register_event_*" action
 * stores the caller's CallbackContext in a static field, and the other actions parse their string
 * arguments and forward a command to the SmartBike found by uuid, doing nothing when none is
 * found. Events travel the other way: the update_* methods build comma-separated strings and push
 * them through sendPluginResult on the stored callbacks, keeping each callback open for later
 * results. initBT creates and initializes the bluetooth object, and every execute call afterwards
 * registers this plugin with it.
 */
package com.zalderix.smeet;

import android.os.Handler;
import android.widget.Toast;

import com.zalderix.bluetooth.blue_guard.BlueGuard;
import com.zalderix.bluetooth.smart_bike.SmartBike;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class bt extends CordovaPlugin {
	private static final String TAG = "SmartBike";
	private static final boolean bInDebug = false;

	/**
	 * The runnable's period in milliseconds: 10 * 1000 = 10000 ms, 10 seconds.
	 */
	private static final int mHandleMillis = 10 * 1000;
	/**
	 * Created once by startRunnable and never cleared, so null means the repeating runnable has
	 * not been started yet; being static, one loop serves every plugin instance in the process.
	 */
	private static Handler mHandler = null;

	/**
	 * One stored JavaScript callback per event type, each set by its matching "register_event_*"
	 * action. A later registration for the same event replaces the earlier one, so only the latest
	 * caller receives that event; the fields are static, so all plugin instances share them.
	 */
	private static CallbackContext mCallback_update_event_connected = null;
	private static CallbackContext mCallback_update_event_disconnected = null;
	private static CallbackContext mCallback_update_event_rssi = null;
	private static CallbackContext mCallback_update_event_temperature_speed_miles = null;
	private static CallbackContext mCallback_update_event_battery_voltage_capacity = null;
	private static CallbackContext mCallback_update_event_serial = null;
	private static CallbackContext mCallback_update_event_password = null;
	private static CallbackContext mCallback_update_event_alarm = null;
	private static CallbackContext mCallback_update_event_state = null;
	private static CallbackContext mCallback_update_event_name = null;
	private static CallbackContext mCallback_update_event_devicealarm_notifyphone = null;
	private static CallbackContext mCallback_update_event_hardsens = null;
	private static CallbackContext mCallback_update_event_fence = null;
	private static CallbackContext mCallback_update_event_found = null;
	private static CallbackContext mCallback_update_event_enter_fence = null;
	private static CallbackContext mCallback_update_event_leave_fence = null;
	private static CallbackContext mCallback_update_event_popup = null;
	private static CallbackContext mCallback_update_event_key = null;
	private static CallbackContext mCallback_update_event_controller = null;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Dispatches by exact, case-sensitive action name; every argument arrives as a string and
		// is parsed here or in the called method.
		if (action.equals("register_event_connected")) {
			mCallback_update_event_connected = callbackContext;
		}
		else if (action.equals("register_event_disconnected")) {
			mCallback_update_event_disconnected = callbackContext;
		}
		else if (action.equals("register_event_rssi")) {
			mCallback_update_event_rssi = callbackContext;
		}
		else if (action.equals("register_event_temperature_speed_miles")) {
			mCallback_update_event_temperature_speed_miles = callbackContext;
		}
		else if (action.equals("register_event_battery_voltage_capacity")) {
			mCallback_update_event_battery_voltage_capacity = callbackContext;
		}
		else if (action.equals("register_event_serial")) {
			mCallback_update_event_serial = callbackContext;
		}
		else if (action.equals("register_event_password")) {
			mCallback_update_event_password = callbackContext;
		}
		else if (action.equals("register_event_alarm")) {
			mCallback_update_event_alarm = callbackContext;
		}
		else if (action.equals("register_event_state")) {
			mCallback_update_event_state = callbackContext;
		}
		else if (action.equals("register_event_name")) {
			mCallback_update_event_name = callbackContext;
		}
		else if (action.equals("register_event_devicealarm_notifyphone")) {
			mCallback_update_event_devicealarm_notifyphone = callbackContext;
		}
		else if (action.equals("register_event_hardsens")) {
			mCallback_update_event_hardsens = callbackContext;
		}
		else if (action.equals("register_event_fence")) {
			mCallback_update_event_fence = callbackContext;
		}
		else if (action.equals("register_event_found")) {
			mCallback_update_event_found = callbackContext;
		}
		else if (action.equals("register_event_enter_fence")) {
			mCallback_update_event_enter_fence = callbackContext;
		}
		else if (action.equals("register_event_leave_fence")) {
			mCallback_update_event_leave_fence = callbackContext;
		}
		else if (action.equals("register_event_popup")) {
			mCallback_update_event_popup = callbackContext;
		}
		else if (action.equals("register_event_key")) {
			mCallback_update_event_key = callbackContext;
		}
		else if (action.equals("register_event_controller")) {
			mCallback_update_event_controller = callbackContext;
		}
		else if (action.equals("connect")) {
			// Argument order for "connect" is uuid, password, key, mode; args.getString throws
			// JSONException when an index is missing.
			String uuid = args.getString(0);
			String password = args.getString(1);
			String key = args.getString(2);
			String mode = args.getString(3);
			connect(uuid, password, key, mode);
		}
		else if (action.equals("cancelConnect")) {
			String uuid = args.getString(0);
			cancelConnect(uuid);
		}
		else if (action.equals("playSound")) {
			String uuid = args.getString(0);
			String id = args.getString(1);
			// Integer.parseInt throws NumberFormatException, not JSONException, for text such as
			// "" or "abc", so that error leaves execute unchanged by the throws clause.
			playSound(uuid, Integer.parseInt(id));
		}		
		else if (action.equals("openTrunk")) {
			String uuid = args.getString(0);
			openTrunk(uuid);
		}		
		else if (action.equals("setHomeState")) {
			String uuid = args.getString(0);
			String state = args.getString(1);
			setHomeState(uuid, Integer.parseInt(state));
		}		
		else if (action.equals("getSerialNumber")) {
			String uuid = args.getString(0);
			getSerialNumber(uuid);
		}		
		else if (action.equals("getPairPasskey")) {
			String uuid = args.getString(0);
			getPairPasskey(uuid);
		}		
		else if (action.equals("getAlarmConfig")) {
			String uuid = args.getString(0);
			getAlarmConfig(uuid);
		}		
		else if (action.equals("setAlarmConfigDeviceAlarmNotifyPhone")) {
			String uuid = args.getString(0);
			String device_alarm = args.getString(1);
			String notify_phone = args.getString(2);
			setAlarmConfigDeviceAlarmNotifyPhone(uuid, Integer.parseInt(device_alarm), Integer.parseInt(notify_phone));
		}		
		else if (action.equals("getShockSensitivity")) {
			String uuid = args.getString(0);
			getShockSensitivity(uuid);
		}		
		else if (action.equals("setShockSensitivity")) {
			String uuid = args.getString(0);
			String level = args.getString(1);
			setShockSensitivity(uuid, Integer.parseInt(level));
		}		
		else if (action.equals("getFence")) {
			String uuid = args.getString(0);
			getFence(uuid);
		}		
		else if (action.equals("setFence")) {
			String uuid = args.getString(0);
			String fence = args.getString(1);
			setFence(uuid, Integer.parseInt(fence));
		}		
		else if (action.equals("setState")) {
			String uuid = args.getString(0);
			String state = args.getString(1);
			setState(uuid, Integer.parseInt(state));
		}		
		else if (action.equals("setName")) {
			String uuid = args.getString(0);
			String name = args.getString(1);
			setName(uuid, name);
		}		
		else if (action.equals("setWheel")) {
			String uuid = args.getString(0);
			String wheel = args.getString(1);
			setWheel(uuid, Integer.parseInt(wheel));
		}		
		else if (action.equals("setBattery")) {
			String uuid = args.getString(0);
			String battery = args.getString(1);
			setBattery(uuid, Integer.parseInt(battery));
		}		
		else if (action.equals("setMiles")) {
			String uuid = args.getString(0);
			String miles = args.getString(1);
			setMiles(uuid, Float.parseFloat(miles));
		}		
		else if (action.equals("btSearch")) {
			String start = args.getString(0);
			btSearch(Integer.parseInt(start));
		}		
		else if (action.equals("phoneAlarm")) {
			String start = args.getString(0);
			phoneAlarm(Integer.parseInt(start));
		}		
		else if (action.equals("checkBTStatus")) {
			checkBTStatus();
		}		
		else if (action.equals("initBT")) {
			initBT();
		}		
		else if (action.equals("keep_plugin_alive")) {
			keep_plugin_alive();
		}		
		
		else if (action.equals("cancelPair")) {
			String uuid = args.getString(0);
			cancelPair(uuid);
		}		
		else if (action.equals("setGear")) {
			String uuid = args.getString(0);
			String gear = args.getString(1);
			setGear(uuid, gear);
		}		
		else if (action.equals("setCruise")) {
			String uuid = args.getString(0);
			String enable = args.getString(1);
			setCruise(uuid, enable);
		}		
		else if (action.equals("enableFullSpeed")) {
			String uuid = args.getString(0);
			enableFullSpeed(uuid);
		}		
		else if (action.equals("startARS")) {
			String uuid = args.getString(0);
			startARS(uuid);
		}		
		else if (action.equals("playAudio")) {
			String sAudio = args.getString(0);
			playAudio(sAudio);
		}		
		// Runs after the action, so on an "initBT" call the bluetooth object has already been
		// created by the time this plugin registers with it; every action, including register
		// ones, repeats the registration.
		get_gps().mSmartBike.reg_bt_plugin(this);
		// Returns true for every action, including names that match no branch, so Cordova never
		// reports an unknown action from here.
		return true;
	}

    public MotorGPS get_gps(){
    	// Casts the hosting activity, so this plugin only works inside a MotorGPS activity; any
    	// other activity raises ClassCastException.
    	return (MotorGPS)this.cordova.getActivity();
    }
	
	/**
	 * Sends an OK result carrying the string and marks the callback as kept, so the same
	 * JavaScript success handler fires again on each later event instead of being released after
	 * the first result.
	 */
	void sendPluginResult(CallbackContext callback, String strResult) {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, strResult);
		pluginResult.setKeepCallback(true); // Keep callback
		callback.sendPluginResult(pluginResult);
	}
	
	void sendPluginToast(String strText) {
		// An empty text shows no toast; only a length of 1 or more reaches Toast.makeText.
		if (0<strText.length()) {
			Toast.makeText(this.cordova.getActivity(), strText, Toast.LENGTH_SHORT).show();
		}
	}
	
    void update_connected(String strUUID, String strName) {
		// Result format "uuid,name", for example "AA:BB,Bike".
		String strResult = strUUID + "," + strName;
		sendPluginResult(mCallback_update_event_connected, strResult);
    }

    void update_disconnected(String strUUID, String strName, int nReason) {
		// Appends the numeric reason: ("AA:BB", "Bike", 2) gives "AA:BB,Bike,2".
		String strResult = strUUID + "," + strName + "," + Integer.toString(nReason);
		sendPluginResult(mCallback_update_event_disconnected, strResult);
    }
    
    void update_alarm(String strUUID, int level) {
		String strResult = strUUID + "," + Integer.toString(level);
		sendPluginResult(mCallback_update_event_alarm, strResult);
    }

    void update_state(String strUUID, int state) {
		String strResult = strUUID + "," + Integer.toString(state);
		sendPluginResult(mCallback_update_event_state, strResult);
    }

    void update_temperature_speed_miles(String strUUID, float temperature, float speed, float miles) {
		// Float.toString keeps the decimal point, so a speed of 12 is sent as "12.0", e.g.
		// "AA:BB,21.5,12.0,340.0".
		String strResult = strUUID + "," + Float.toString(temperature) + "," + Float.toString(speed) + "," + Float.toString(miles);
		sendPluginResult(mCallback_update_event_temperature_speed_miles, strResult);
    }

    void update_battery_voltage_capacity(String strUUID, int energyLevel, float currentInAmpere, int batteryCapacity, int batteryChargeCounter) {
		// Field order is energy level, current, capacity, charge counter: ("AA:BB", 80, 1.5f, 20,
		// 7) gives "AA:BB,80,1.5,20,7".
		String strResult = strUUID + "," + Integer.toString(energyLevel) + "," + Float.toString(currentInAmpere)
				+ "," + Integer.toString(batteryCapacity) + "," + Integer.toString(batteryChargeCounter);
		sendPluginResult(mCallback_update_event_battery_voltage_capacity, strResult);
    }

    void update_controller(String strUUID, int ARS, int gear, boolean speedLimited, boolean cruise) {
    	// The two booleans go out as 0 or 1: ARS 1, gear 3, speedLimited true, cruise false gives
    	// "uuid,1,3,1,0".
    	int nSpeedLimited = 0;
    	if (speedLimited) {
    		nSpeedLimited = 1;
    	}
    	int nCruise = 0;
    	if (cruise) {
    		nCruise = 1;
    	}
		String strResult = strUUID + "," + Integer.toString(ARS)
				+ "," + Integer.toString(gear) + "," + Integer.toString(nSpeedLimited) + "," + Integer.toString(nCruise);
		sendPluginResult(mCallback_update_event_controller, strResult);
    }

    void update_rssi(String strUUID, int rssi) {
		String strResult = strUUID + "," + Integer.toString(rssi);
		sendPluginResult(mCallback_update_event_rssi, strResult);
    }

    void update_device_alarm_notify_phone(String strUUID, int deviceAlarm, int notifyPhone) {
		String strResult = strUUID + "," + Integer.toString(deviceAlarm) + "," + Integer.toString(notifyPhone);
		sendPluginResult(mCallback_update_event_devicealarm_notifyphone, strResult);
    }

    void update_serial(String strUUID, String serial, String version) {
		String strResult = strUUID + "," + serial + "," + version;
		sendPluginResult(mCallback_update_event_serial, strResult);
    }

    void update_password(String strUUID, String password) {
		String strResult = strUUID + "," + password;
		sendPluginResult(mCallback_update_event_password, strResult);
    }

    void update_name(String strUUID, String name) {
		String strResult = strUUID + "," + name;
		sendPluginResult(mCallback_update_event_name, strResult);
    }

    void update_hardsens(String strUUID, int hardsens) {
		String strResult = strUUID + "," + Integer.toString(hardsens);
		sendPluginResult(mCallback_update_event_hardsens, strResult);
    }

    void update_fence(String strUUID, int fence) {
		String strResult = strUUID + "," + Integer.toString(fence);
		sendPluginResult(mCallback_update_event_fence, strResult);
    }

    void update_found(String strFound) {
		// Sends the string unchanged, with no uuid prefix; the same holds for the fence-crossing
		// and popup events below.
		sendPluginResult(mCallback_update_event_found, strFound);
    }

    void update_enter_fence(String strUUID) {
		sendPluginResult(mCallback_update_event_enter_fence, strUUID);
    }

    void update_leave_fence(String strUUID) {
		sendPluginResult(mCallback_update_event_leave_fence, strUUID);
    }

    void update_popup(String strPopup) {
		sendPluginResult(mCallback_update_event_popup, strPopup);
    }

    void update_key(String strUUID, String strKey, String strReason) {
		// Result format "uuid,key,reason", three fields joined as given.
		String strResult = strUUID + "," + strKey + "," + strReason;
		sendPluginResult(mCallback_update_event_key, strResult);
    }

	SmartBike getSmartBike(String uuid) {
		// Lookup by uuid through the bluetooth object; every device command below treats a null
		// return as "do nothing".
		return get_gps().mSmartBike.getSmartBike(uuid);
	}
	
    void connect(String uuid, String password, String key, String mode) {
		// If either map is missing, nothing is stored and no connection is attempted.
		if (null == get_gps().mSmartBike.mHashMapKey || null == get_gps().mSmartBike.mHashMapPassword) {
			return;
		}
		
		// Only a non-empty key or password is stored, so an empty one leaves any value saved
		// earlier for this uuid in place.
		if (0 < key.length()) {
			get_gps().mSmartBike.mHashMapKey.put(uuid, key);
		}
		if (0 < password.length()) {
			get_gps().mSmartBike.mHashMapPassword.put(uuid, password);
		}
		// The mode is parsed and stored on every call; a non-numeric mode throws here, after the
		// key and password have already been stored.
		get_gps().mSmartBike.mHashMapDeviceMode.put(uuid, Integer.parseInt(mode));
		
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			// For a bike that is already connected, no new connection is made; the connected and
			// state events are sent again so the JavaScript side learns the current status.
			if (smartBike.connected()) {
				update_connected(smartBike.identifier(), bluetooth.getName(smartBike.name()));
				update_state(smartBike.identifier(), bluetooth.convert_state(smartBike.state()));
				return;
			}

			// A non-empty key takes precedence over the password; when both are empty nothing is
			// started.
			if (0 < key.length()) {
				smartBike.setConnectionKey(key);
				smartBike.connect();
			}
			else if (0 < password.length()) {
				// The password is a decimal passkey: "1234" gives 1234, "010" gives 10. Text
				// that is not a number throws NumberFormatException.
				smartBike.pair(Integer.parseInt(password));
			}
		}
	}

	void cancelConnect(String uuid) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			// Compares the returned bike's identifier with the requested uuid and cancels only on
			// an exact match.
			if (smartBike.identifier().equals(uuid)) {
				smartBike.cancelConnect();
			}
		}		
	}

    void playSound(String uuid, int id) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.playSound(BlueGuard.Sound.FIND);
		}
    }

    void playAudio(String sAudio) {
    	// The string is parsed as an integer index for playAudio; non-numeric text throws
    	// NumberFormatException.
    	get_gps().mSmartBike.playAudio(Integer.parseInt(sAudio));
    }
    
    void openTrunk(String uuid) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.openTrunk();
		}
    }

    void setHomeState(String uuid, int nState) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.setHomeState(nState);
		}
    }

    void getSerialNumber(String uuid) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.getSerialNumber();
		}
    }

    void getPairPasskey(String uuid) {
		getSmartBike(uuid);
    }
    
    void getAlarmConfig(String uuid) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.getAlarmConfig();
		}
    }
    
    void setAlarmConfigDeviceAlarmNotifyPhone(String uuid, int deviceAlarm, int notifyPhone) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			// Any non-zero value means true: deviceAlarm 2 and notifyPhone 0 give
			// setAlarmConfig(true, false).
			boolean da = (0 == deviceAlarm) ? false : true;
			boolean np = (0 == notifyPhone) ? false : true;
			smartBike.setAlarmConfig(da, np);
		}
    }
    
    void getShockSensitivity(String uuid) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.getShockSensitivity();
		}
    }
    
    void setShockSensitivity(String uuid, int nLevel) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.setShockSensitivity(nLevel);
		}
    }
    
    void getFence(String uuid) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			// Sends no request to the device; it reports the bike's currentRangePercent directly
			// through the fence event.
			update_fence(uuid, smartBike.currentRangePercent());
		}
    }
    
    void setFence(String uuid, int nAutoFence) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			// 999 means: use the current range as the auto-arm fence
			if (999 == nAutoFence) {
				int nFence = smartBike.currentRangePercent();

				// Clamps the current range into 0..100 before using it: 120 becomes 100 and -5
				// becomes 0.
				if (nFence<0){
					nFence=0;
				}
				
				if (nFence>100){
					nFence=100;
				}
				
				smartBike.setAutoArmRangePercent(nFence);
				// Only the 999 branch reports the new fence value back through the fence event;
				// the other branches set it silently.
				update_fence(uuid, nFence);
			}
			else {
				// A non-negative value is capped at 100: 150 becomes 100, 40 stays 40.
				if (nAutoFence>=0) {
					nAutoFence = (100<nAutoFence) ? 100 : nAutoFence;
					smartBike.setAutoArmRangePercent(nAutoFence);
				}
				else {
					// Any negative value is passed as -1, so -7 and -1 produce the same call.
					smartBike.setAutoArmRangePercent(-1);
				}				
			}
		}
    }
    
    void setState(String uuid, int nState) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			// Maps 1..5 to ARMED, STOPPED, STARTED, RUNNING and SILENCE; any other number is
			// ignored without error.
			switch (nState) {
			case 1:
				smartBike.setState(BlueGuard.State.ARMED);
				break;
			case 2:
				smartBike.setState(BlueGuard.State.STOPPED);
				break;
			case 3:
				smartBike.setState(BlueGuard.State.STARTED);
				break;
			case 4:
				smartBike.setState(BlueGuard.State.RUNNING);
				break;
			case 5:
				smartBike.setState(BlueGuard.State.SILENCE);
				break;
			default:
				break;
			}
		}
    }

    void setName(String uuid, String name) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			// An empty name is ignored, so the device keeps its current name.
			if (name.length()!=0){
				smartBike.setName(name);
			}
		}
    }
    
    void setWheel(String uuid, int nWheel) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			// Only 0 and 1 are accepted, selecting the DIAMETER10 and DIAMETER16 constants; other
			// values change nothing.
			switch (nWheel) {
			case 0: //10
				smartBike.setWheelDiameter(SmartBike.WheelDiameter.DIAMETER10);
				break;
			case 1: //16
				smartBike.setWheelDiameter(SmartBike.WheelDiameter.DIAMETER16);
				break;
			default:
				break;
			}
		}
    }
    
    void setBattery(String uuid, int battery) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			// Values 0..6 select the battery types in rising voltage order, from BATTERY12V to
			// BATTERY80V; anything else is ignored.
			switch (battery) {
			case 0:
				smartBike.setBatteryType(SmartBike.BatteryType.BATTERY12V);
				break;
			case 1:
				smartBike.setBatteryType(SmartBike.BatteryType.BATTERY36V);
				break;
			case 2:
				smartBike.setBatteryType(SmartBike.BatteryType.BATTERY48V);
				break;
			case 3:
				smartBike.setBatteryType(SmartBike.BatteryType.BATTERY60V);
				break;
			case 4:
				smartBike.setBatteryType(SmartBike.BatteryType.BATTERY64V);
				break;
			case 5:
				smartBike.setBatteryType(SmartBike.BatteryType.BATTERY72V);
				break;
			case 6:
				smartBike.setBatteryType(SmartBike.BatteryType.BATTERY80V);
				break;
			default:
				break;
			}
		}
    }
    
    void setMiles(String uuid, float fMiles) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.setMileage(fMiles);
		}
    }
    
    void btSearch(int nStart) {
    	// Passes the Cordova interface through so the search code can reach the activity; nStart
    	// is forwarded unchanged.
    	get_gps().mSmartBike.btSearch(nStart, cordova);
    }

    void phoneAlarm(int nStart) {
    	// Any positive value starts audio 11; zero or a negative value stops it.
    	if (nStart>0){
    		get_gps().mSmartBike.playAudio(11);
    	}
    	else{
    		get_gps().mSmartBike.stopAudio(11);
    	}
    }
    
    void checkBTStatus() {
    	String strText = get_gps().check_bt_status();
    	// A non-empty status text is forwarded to JavaScript as a popup event; an empty one sends
    	// nothing.
    	if (0<strText.length()) {
			update_popup(strText);
        }
    }
    
    void initBT() {
    	// Creates the bluetooth object and gives it the activity as context only on the first
    	// call; later calls reuse it.
    	if (null==get_gps().mSmartBike) {
			get_gps().mSmartBike = new bluetooth();
			get_gps().mSmartBike.set_context(get_gps());
		}
    	// Runs on every call, so a repeated "initBT" initializes the same object again.
    	get_gps().mSmartBike.BT_Init();
	}

    void keep_plugin_alive() {
    	startRunnable();
	}

    void cancelPair(String uuid) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.cancelPair();
		}
    }

    void setGear(String uuid, String gear) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.setGear(Integer.parseInt(gear));
		}
    }

    void setCruise(String uuid, String enable) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			// Boolean.parseBoolean is true only for "true" in any letter case: "TRUE" enables
			// cruise, "1" or "yes" disables it.
			smartBike.setCruise(Boolean.parseBoolean(enable));
		}
    }

    void enableFullSpeed(String uuid) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.enableFullSpeed();
		}
    }
    
    void startARS(String uuid) {
		SmartBike smartBike = getSmartBike(uuid);
		if (smartBike != null) {
			smartBike.startARS();
		}
    }
    
    
    void startRunnable() {
    	// The null check on the static handler means only the first call schedules the runnable;
    	// later "keep_plugin_alive" calls do nothing.
    	if (null == mHandler) {
        	// A Handler built with no arguments is bound to the Looper of the calling thread, and
        	// its callbacks run on that thread.
        	mHandler = new Handler();
        	mHandler.postDelayed(runnable, mHandleMillis);
		}
    }
    
    Runnable runnable = new Runnable() {
    	@Override
    	public void run() {
    		// Reposts itself each time it runs, so once started it fires every 10 seconds and
    		// never stops; it does nothing besides rescheduling.
    		mHandler.postDelayed(this, mHandleMillis);
    	}
    };
}
