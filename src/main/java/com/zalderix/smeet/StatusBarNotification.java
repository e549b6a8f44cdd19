package com.zalderix.smeet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin with three actions. Each execute call refreshes the context, manager and
 * callback, so showNotification and clearNotification rely on execute having run first.
 */
public class StatusBarNotification extends CordovaPlugin {

	// Action names
	public static final String NOTIFY = "notify";
	public static final String CLEAR = "clear";
	public static final String INITCOUNT = "InitCount";

	private Context mContext;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Shared by all instances; each notification uses it as both id and badge number, then
	 * increments it. Starting from 1, three notifications get ids 1, 2, 3 and leave it at 4.
	 * InitNotification resets it to 0.
	 */
	public static int mId = 1;
	private CallbackContext callbackContext;

	/**
	 * Executes the request and returns PluginResult.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArray of arguments for the plugin.
	 * @param callbackContext
	 *            The callback id used when calling back into JavaScript.
	 * @return True if the action was known and ran: a shown notification, clear or InitCount.
	 * @throws JSONException
	 */
	@SuppressWarnings("static-access")
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// An unknown action or a notify without title and body returns false.
		boolean bResult = false;
		this.callbackContext = callbackContext;
		
		mContext = this.cordova.getActivity();
		mNotificationManager = (NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE);

		if (NOTIFY.equals(action)) {
			try {
				final String title = args.getString(0);
				final String body = args.getString(1);
				Log.d("StatusBarNotification", "Notification Title:" + title + ", body:" + body);
				Toast.makeText(this.cordova.getActivity(), "您的GPS发来一条系统消息，请到我的消息中查看", Toast.LENGTH_SHORT).show();

				showNotification(title, body);

				bResult = true;
			} catch (JSONException jsonEx) {
				Log.d("StatusBarNotification", "Exception: " + jsonEx.getMessage());
			}
		} else if (CLEAR.equals(action)) {
			clearNotification();
			bResult = true;
		} else if (INITCOUNT.equals(action)) {
			InitNotification();
			bResult = true;
		} else{
			Log.d("StatusBarNotification", "Invalid action: " + action);
		}
		return bResult;
	}

	public void showNotification(CharSequence title, CharSequence body) {

		// create the notification
		mNotification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
		mNotification.defaults = Notification.DEFAULT_ALL;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		mNotification.number = mId;

		// set the notification info
		Intent notificationIntent = new Intent(mContext, mContext.getClass());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, and SINGLE_TOP reuses the activity when it is already on top.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.setLatestEventInfo(mContext, title, body, contentIntent);

		// display the notification
		mNotificationManager.notify(mId++, mNotification);
	}

	public void clearNotification() {
		mNotificationManager.cancelAll();
	}

	public void InitNotification() {
		mId = 0;
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "test");
		// Keeping the callback lets later results reach the same JavaScript callback; the result
		// goes to the callbackContext of the latest execute call.
		pluginResult.setKeepCallback(true);
		this.callbackContext.sendPluginResult(pluginResult);
		Toast.makeText(this.cordova.getActivity(), "您的GPS发来一条系统消息，请到我的消息中查看", Toast.LENGTH_SHORT).show();
	}
}
