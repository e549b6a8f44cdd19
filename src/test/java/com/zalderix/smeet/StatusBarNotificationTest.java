/*
 * Tests the StatusBarNotification Cordova plugin reached from a started MotorGPS. notify posts a
 * notification whose id and number come from a running count, shows a toast and opens MotorGPS
 * when tapped. clear removes all notifications, and InitCount restarts the count and answers the
 * callback. The count lives in the static StatusBarNotification.mId, which start sets before each
 * test.
 */
package com.zalderix.smeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusBarNotificationTest {
	private static final String TOAST = "您的GPS发来一条系统消息，请到我的消息中查看";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private final Apps.Callback callback = new Apps.Callback();
	private CordovaPlugin plugin;

	@Before
	public void start() {
		// The count is per process: a new process starts at 1.
		StatusBarNotification.mId = 1;
		plugin = Apps.plugin(Apps.start().get(), "StatusBarNotification");
	}

	private boolean exec(String action, String args) throws Exception {
		// Every call shares the one Callback, so callback.last is the latest reply from any
		// action.
		return plugin.execute(action, new JSONArray(args), callback);
	}

	@Test
	public void notifyPostsCountedNotificationsThatOpenMotorGPS() throws Exception {
		assertTrue(exec("notify", "[\"Alarm\", \"Your bike moved\"]"));
		assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
		assertTrue(exec("notify", "[\"Battery\", \"Low\"]"));
		// The first notify used id 1 and number 1, and the second id 2 and number 2.
		Notification first = notifications.getNotification(1);
		assertEquals("Alarm", shadowOf(first).getContentTitle());
		assertEquals("Your bike moved", shadowOf(first).getContentText());
		assertEquals(1, first.number);
		assertEquals(2, notifications.getNotification(2).number);
		// The content intent's saved intent names MotorGPS, so tapping the notification opens the
		// app.
		assertEquals(MotorGPS.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aMissingBodyOrAnUnknownActionReturnsFalse() throws Exception {
		// Without a body, notify returns false, posts nothing and logs a line starting with
		// Exception:. An unknown action also returns false.
		assertFalse(exec("notify", "[\"Alarm\"]"));
		assertEquals(0, notifications.size());
		assertTrue(ShadowLog.getLogsForTag("StatusBarNotification").get(0).msg.startsWith("Exception: "));
		assertFalse(exec("show", "[]"));
	}

	@Test
	public void clearRemovesEveryNotification() throws Exception {
		exec("notify", "[\"Alarm\", \"Your bike moved\"]");
		exec("notify", "[\"Battery\", \"Low\"]");
		exec("clear", "[]");
		assertEquals(0, notifications.size());
	}

	@Test
	public void initCountRestartsTheCountAtZero() throws Exception {
		exec("notify", "[\"Alarm\", \"Your bike moved\"]");
		exec("InitCount", "[]");
		assertEquals("test", callback.last());
		// InitCount answers test and keeps the callback open for later results.
		assertTrue(callback.results.get(0).getKeepCallback());
		assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
		exec("notify", "[\"Battery\", \"Low\"]");
		// After InitCount, the next notification gets id 0 and number 0.
		assertEquals(0, notifications.getNotification(0).number);
	}
}
