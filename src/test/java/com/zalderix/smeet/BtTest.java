/*
 * Drives the bt Cordova plugin through execute, as the page does, inside a Robolectric MotorGPS
 * with Bluetooth LE enabled, and checks what comes back. init gives each event in EVENTS its own
 * Apps.Callback, and exec routes register_event_ actions to it, so init must run before last can
 * read any event. Bike commands are checked by the SmartBike log lines they produce. Scans are
 * checked by feeding advertisements to the registered LE scan callback. connected() pairs and
 * connects the bike that most tests act on.
 */
package com.zalderix.smeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import com.zalderix.bluetooth.blue_guard.BlueGuard;
import com.zalderix.bluetooth.smart_bike.SmartBike;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BtTest {
	private static final String ADDRESS = "00:11:22:AA:BB:CC";
	private static final String EVENTS = "connected disconnected rssi temperature_speed_miles battery_voltage_capacity serial"
			+ " password alarm state name devicealarm_notifyphone hardsens fence found popup key controller";

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final Map<String, Apps.Callback> events = new HashMap<String, Apps.Callback>();
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ActivityController<MotorGPS> controller;
	private MotorGPS gps;
	private CordovaPlugin bt;

	@Before
	public void start() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(true);
		// Every media source reports a 1000 ms duration and no preparation delay, so players
		// prepare at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Players are kept in creation order, and soundsPlayAndTheAlarmStops relies on that order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Apps.start();
		gps = controller.get();
		bt = Apps.plugin(gps, "bt");
	}

	/** What the page does first: initBT, then a callback for each event. */
	private void init() {
		exec("initBT");
		for (String event : EVENTS.split(" ")) {
			events.put(event, new Apps.Callback());
			exec("register_event_" + event);
		}
		Apps.idle(0);
	}

	private void exec(String action, Object... args) {
		// substring(15) drops the 15 characters of register_event_, so register_event_found uses
		// events.get("found"). Any other action gets a fresh callback that no test reads.
		Apps.Callback callback = action.startsWith("register_event_") ? events.get(action.substring(15)) : new Apps.Callback();
		try {
			// execute must return true for every action these tests send. Checked exceptions are
			// rethrown unchecked, so the test fails at this call.
			assertTrue(bt.execute(action, new JSONArray(Arrays.asList(args)), callback));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Running the looper lets results the plugin posts reach the callbacks before the caller
		// asserts.
		Apps.idle(0);
	}

	private String last(String event) {
		return events.get(event).last();
	}

	private String logged() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmartBike");
		return logs.get(logs.size() - 1).msg;
	}

	private long logged(String command) {
		// Counts exact matches only, so a command sent twice counts as 2.
		return ShadowLog.getLogsForTag("SmartBike").stream().filter(log -> log.msg.equals(command)).count();
	}

	/** Sends an advertisement of the bike, as the radio hands it to the LE scan. */
	private void advertise(String name, int mode, int rssi) {
		shadowOf(adapter.getRemoteDevice(ADDRESS)).setName(name);
		// getSingleLeScanCallback expects exactly one registered scan, so a search("1") must still
		// be running. The mode goes into the advertisement bytes and the name onto the remote
		// device.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(ADDRESS), rssi,
				new byte[] { 2, 1, 6, 4, (byte) 0xFF, 0x34, 0x12, (byte) mode, 0 });
	}

	private void search(String start) {
		exec("btSearch", start);
		// Waits until scanning matches the request: for "1" until a scan callback is registered,
		// for "0" until none is left.
		Apps.until(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty() == start.equals("0"));
	}

	/** Pairs with the bike's passkey, then connects with the key that pairing issued. */
	private SmartBike connected() {
		exec("connect", ADDRESS, "123456", "", "1");
		// The key event's message is address,key,result, so field 1 is the issued key, such as
		// 001122AABBCC123456.
		String key = last("key").split(",")[1];
		exec("connect", ADDRESS, "", key, "1");
		SmartBike bike = gps.mSmartBike.mHashMapSmartBike.get(ADDRESS);
		assertTrue(bike.connected());
		return bike;
	}

	@Test
	public void checkBTStatusGivesEachFailingCheck() {
		shadowOf(adapter).setEnabled(false);
		init();
		// With Bluetooth off, initBT has posted no notification yet.
		assertEquals(0, shadowOf(notifications).size());
		exec("checkBTStatus");
		assertEquals("您的系统蓝牙服务还未启动，请到系统菜单里打开蓝牙服务", last("popup"));
		// The popup's positive button asks the system to enable Bluetooth, and receiveResult below
		// plays back the user's RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Apps.idle(0);
		Intent request = shadowOf(gps).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(gps).receiveResult(request, Activity.RESULT_OK, null);
		Apps.idle(0);
		assertEquals("蓝牙服务", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
		exec("checkBTStatus");
		// With Bluetooth on, the check raises no new popup, so the popup count stays at 1.
		assertEquals(1, events.get("popup").results.size());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		exec("checkBTStatus");
		assertEquals("您的手机不支持蓝牙4.0，请升级您的手机硬件", last("popup"));
		// BLE is still off here, yet the version popup shows, so the version check comes before
		// the BLE one. Likewise, the unsupported popup below shows while BLE is off.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		exec("checkBTStatus");
		// SDK_INT goes back to 35 before the assertion, so the later steps run at that level
		// whatever the assertion does.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		assertEquals("您的手机安卓系统版本过低，请升级至安卓4.3及以上。", last("popup"));
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		exec("checkBTStatus");
		assertEquals("您的手机不支持蓝牙！", last("popup"));
	}

	@Test
	public void initBTSetsUpOnce() {
		init();
		bluetooth smartBike = gps.mSmartBike;
		exec("initBT");
		Apps.idle(0);
		// A second initBT keeps the same bluetooth object and adds no players, notifications or
		// connect commands, and scanning still starts.
		assertSame(smartBike, gps.mSmartBike);
		assertEquals(6, players.size());
		assertEquals(1, shadowOf(notifications).size());
		assertEquals(1, logged("connect"));
		search("1");
	}

	@Test
	public void btSearchScansAndStops() throws Exception {
		// No looper run separates these two calls with a null callback. btSearch then shows the
		// connection-failure toast instead of scanning.
		bt.execute("initBT", new JSONArray(), null);
		bt.execute("btSearch", new JSONArray("[1]"), null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("蓝牙服务连接失败"));
		init();
		search("1");
		advertise("Bike", 2, -70);
		// found carries address,name,mode; a null name leaves the middle field empty.
		assertEquals(ADDRESS + ",Bike,2", last("found"));
		advertise(null, 3, -70);
		assertEquals(ADDRESS + ",,3", last("found"));
		search("0");
	}

	@Test
	public void connectPairsThenConnects() {
		init();
		// A passkey containing a non-digit raises no key event at all.
		exec("connect", ADDRESS, "12a456", "", "1");
		assertEquals(0, events.get("key").results.size());
		// Emptying the map makes the next connect start without a stored bike.
		gps.mSmartBike.mHashMapSmartBike.clear();
		exec("connect", ADDRESS, "012345", "", "1");
		// On success, the key is the address without colons followed by the six-digit passkey. 089
		// is left-padded to 000089, while a seven-digit passkey gives an empty key and the retry
		// message.
		assertEquals(ADDRESS + ",001122AABBCC012345,蓝牙设备配对结果：配对成功", last("key"));
		exec("connect", ADDRESS, "089", "", "1");
		assertEquals(ADDRESS + ",001122AABBCC000089,蓝牙设备配对结果：配对成功", last("key"));
		exec("connect", ADDRESS, "1234567", "", "1");
		assertEquals(ADDRESS + ",,蓝牙设备配对结果：配对密码错误，请重试", last("key"));
		exec("connect", ADDRESS, "123456", "", "1");
		assertEquals(ADDRESS + ",001122AABBCC123456,蓝牙设备配对结果：配对成功", last("key"));
		assertEquals("蓝牙设备配对结果：配对成功", ShadowToast.getTextOfLatestToast());
		exec("connect", ADDRESS, "", "001122AABBCC123456", "1");
		// Connecting with the issued key reports connected with an empty second field, then state
		// 2.
		assertEquals(ADDRESS + ",", last("connected"));
		assertEquals(ADDRESS + ",2", last("state"));
		exec("connect", ADDRESS, "", "001122AABBCC123456", "1");
		// A repeated connect raises connected again but sends the bike only one connect command.
		assertEquals(2, events.get("connected").results.size());
		assertEquals(1, logged(ADDRESS + " connect"));
		exec("cancelPair", ADDRESS);
		assertEquals(ADDRESS + " cancelPair", logged());
		exec("cancelConnect", ADDRESS);
		assertEquals(ADDRESS + ",,2", last("disconnected"));
	}

	@Test
	public void aBikeNotYetFetchedIsFetchedThenConnectedByItsKeyOverItsPassword() {
		init();
		SmartBike bike = connected();
		exec("cancelConnect", ADDRESS);
		gps.mSmartBike.mHashMapSmartBike.clear();
		// Passkey 654321 is wrong but the key is valid, and the key wins: the same SmartBike
		// object reconnects and no new key event is raised.
		exec("connect", ADDRESS, "654321", last("key").split(",")[1], "1");
		assertTrue(bike.connected());
		assertSame(bike, gps.mSmartBike.mHashMapSmartBike.get(ADDRESS));
		assertEquals(1, events.get("key").results.size());
	}

	@Test
	public void commandsReachTheBike() {
		init();
		connected();
		exec("setName", ADDRESS, "Mine");
		// After an empty name, the name event still reads Mine.
		exec("setName", ADDRESS, "");
		assertEquals(ADDRESS + ",Mine", last("name"));
		exec("playSound", ADDRESS, "1");
		assertEquals(ADDRESS + " playSound FIND", logged());
		exec("openTrunk", ADDRESS);
		assertEquals(ADDRESS + " openTrunk", logged());
		exec("setHomeState", ADDRESS, "2");
		assertEquals(ADDRESS + " setHomeState 2", logged());
		exec("getSerialNumber", ADDRESS);
		assertEquals(ADDRESS + ",001122AABBCC-1.0,1.0", last("serial"));
		exec("setAlarmConfigDeviceAlarmNotifyPhone", ADDRESS, "0", "7");
		exec("getAlarmConfig", ADDRESS);
		// Set with 0 and 7, the alarm config reads back as 0,1.
		assertEquals(ADDRESS + ",0,1", last("devicealarm_notifyphone"));
		exec("setShockSensitivity", ADDRESS, "3");
		exec("getShockSensitivity", ADDRESS);
		assertEquals(ADDRESS + ",3", last("hardsens"));
		exec("setWheel", ADDRESS, "1");
		// Wheel value 1 is sent as DIAMETER16, and battery value 6 below as BATTERY80V.
		assertEquals(ADDRESS + " setWheelDiameter DIAMETER16", logged());
		exec("setBattery", ADDRESS, "6");
		assertEquals(ADDRESS + " setBatteryType BATTERY80V", logged());
		exec("setMiles", ADDRESS, "12.5");
		assertEquals(ADDRESS + " setMileage 12.5", logged());
		exec("setGear", ADDRESS, "3");
		// The controller event has four fields after the address. setGear 3 sets the second,
		// setCruise TRUE sets the fourth to 1, enableFullSpeed leaves the third and fourth at 0,
		// and startARS sets the first to 1.
		assertEquals(ADDRESS + ",0,3,1,0", last("controller"));
		exec("setCruise", ADDRESS, "TRUE");
		assertEquals(ADDRESS + ",0,3,1,1", last("controller"));
		exec("setCruise", ADDRESS, "1");
		exec("enableFullSpeed", ADDRESS);
		assertEquals(ADDRESS + ",0,3,0,0", last("controller"));
		exec("startARS", ADDRESS);
		assertEquals(ADDRESS + ",1,3,0,0", last("controller"));
	}

	@Test
	public void statesMapBothWays() {
		init();
		connected();
		for (int state = 1; state <= 5; state++) {
			exec("setState", ADDRESS, "" + state);
			assertEquals(ADDRESS + "," + state, last("state"));
		}
		exec("setState", ADDRESS, "6");
		// Connecting raised state 2 once and states 1 to 5 raised five more, 1 + 5 = 6, so state 6
		// raises nothing.
		assertEquals(6, events.get("state").results.size());
	}

	@Test
	public void theFenceIsClampedCappedAndNegativeIsOff() {
		init();
		search("1");
		// The reported fence follows the last RSSI seen. After -30 it reads 116 and is set to 100
		// on request; after -110 the same set reports 0.
		advertise("Bike", 1, -30);
		connected();
		exec("getFence", ADDRESS);
		assertEquals(ADDRESS + ",116", last("fence"));
		exec("setFence", ADDRESS, "999");
		assertEquals(ADDRESS + ",100", last("fence"));
		assertEquals(ADDRESS + " setAutoArmRangePercent 100", logged());
		advertise("Bike", 1, -110);
		exec("setFence", ADDRESS, "999");
		assertEquals(ADDRESS + ",0", last("fence"));
		exec("setFence", ADDRESS, "150");
		// The value sent is capped at 100 and a negative one becomes -1. Only getFence and the two
		// 999 sets raise fence events, hence 3.
		assertEquals(ADDRESS + " setAutoArmRangePercent 100", logged());
		exec("setFence", ADDRESS, "-5");
		assertEquals(ADDRESS + " setAutoArmRangePercent -1", logged());
		assertEquals(3, events.get("fence").results.size());
	}

	@Test
	public void theFirstSeenModeIsKept() {
		init();
		search("1");
		advertise("Bike", 2, -70);
		advertise("Bike", 5, -70);
		exec("getSerialNumber", ADDRESS);
		// The later mode 5 advertisement does not replace the mode 2 seen first.
		assertEquals(2, gps.mSmartBike.mHashMapSmartBike.get(ADDRESS).nDeviceMode);
	}

	@Test
	public void bikeEventsReachTheirCallbacks() {
		init();
		SmartBike bike = connected();
		// Calls the bike's delegate directly to check how each bike event is formatted for the
		// page.
		SmartBike.Delegate device = (SmartBike.Delegate) bike.delegate;
		for (BlueGuard.DisconnectReason reason : BlueGuard.DisconnectReason.values()) {
			device.blueGuardDisconnected(bike, reason);
			// Each disconnect reason is reported by its ordinal, after an empty field.
			assertEquals(ADDRESS + ",," + reason.ordinal(), last("disconnected"));
		}
		device.blueGuardRSSI(bike, -60);
		assertEquals(ADDRESS + ",-60", last("rssi"));
		device.smartBikeUpdateData(bike, 25.5f, 30f, 100.25f);
		// Floats appear in Java's float form, so 30f reads 30.0.
		assertEquals(ADDRESS + ",25.5,30.0,100.25", last("temperature_speed_miles"));
		device.smartBikeUpdateBattery(bike, 80, 1.5f, 100, 42);
		assertEquals(ADDRESS + ",80,1.5,100,42", last("battery_voltage_capacity"));
		device.blueGuardAlarm(bike, BlueGuard.Alarm.LOW);
		assertEquals(ADDRESS + ",1", last("alarm"));
		device.blueGuardAlarm(bike, BlueGuard.Alarm.POWER_LEFT_ON);
		assertEquals(ADDRESS + ",2", last("alarm"));
		device.blueGuardAlarm(bike, BlueGuard.Alarm.HIGH);
		// Alarm levels map LOW to 1, POWER_LEFT_ON to 2 and HIGH to 0.
		assertEquals(ADDRESS + ",0", last("alarm"));
		device.blueGuardPairPasskey(bike, "246810");
		assertEquals(ADDRESS + ",246810", last("password"));
	}

	@Test
	public void soundsPlayAndTheAlarmStops() {
		init();
		// initBT already created the six players, so playAudio 11 starts the first one created, 10
		// the second, and so on, down to 1 for the sixth.
		int[] indices = { 11, 10, 2, 5, 3, 1 };
		for (int i = 0; i < indices.length; i++) {
			exec("playAudio", "" + indices[i]);
			assertTrue(players.get(i).isPlaying());
		}
		exec("phoneAlarm", "0");
		// phoneAlarm 0 leaves the first player, the one for sound 11, prepared but not playing;
		// phoneAlarm 1 plays it again.
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(players.get(0)).getState());
		exec("phoneAlarm", "1");
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void keepPluginAliveSchedulesTheHandlerOnce() {
		init();
		exec("keep_plugin_alive");
		exec("keep_plugin_alive");
		Handler handler = ReflectionHelpers.getStaticField(bt.class, "mHandler");
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		// After two calls and ten seconds of looper time, the plugin's runnable is still queued on
		// the static mHandler.
		assertTrue(handler.hasCallbacks(((bt) bt).runnable));
	}

	@Test
	public void destroyStopsTheServer() {
		init();
		adapter.startDiscovery();
		// Destroying the activity ends with a disconnect log line, removes the notification and
		// cancels the discovery started above.
		controller.pause().stop().destroy();
		assertEquals("disconnect", logged());
		assertEquals(0, shadowOf(notifications).size());
		assertFalse(adapter.isDiscovering());
	}
}
