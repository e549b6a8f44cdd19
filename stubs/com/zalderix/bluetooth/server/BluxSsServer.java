/*
 * Stand-in for the bike maker's Bluetooth SDK, which can't be had: the SDK's background
 * Bluetooth service. While it runs, the notification handed in shows as an ongoing one.
 */
package com.zalderix.bluetooth.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class BluxSsServer {
	private static final int NOTIFICATION_ID = 0x5353;
	private static BluxSsServer sInstance = null;

	private Notification mNotification = null;
	private NotificationManager mNotificationManager = null;

	public static synchronized BluxSsServer sharedInstance() {
		if (sInstance == null) {
			sInstance = new BluxSsServer();
		}
		return sInstance;
	}

	public void setForeGroundNotification(Notification notification) {
		mNotification = notification;
	}

	public void start(Context context) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	public void stop() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}
}
