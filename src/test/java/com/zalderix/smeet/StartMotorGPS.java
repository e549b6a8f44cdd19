/*
 * Starts MotorGPS through Apps.start and prints, rather than asserts, what the run produced. It
 * prints each broadcast with its shortcut name, each toast, each dialog with its title (plus its
 * message for alert dialogs), each notification title and the loaded URL. It then pauses, stops
 * and destroys the activity so that the teardown paths run too.
 */
package com.zalderix.smeet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric and prints what a user would see:
 * mvn test -Dtest=StartMotorGPS
 */
@RunWith(RobolectricTestRunner.class)
public class StartMotorGPS {

	@Test
	public void start() {
		ActivityController<MotorGPS> controller = Apps.start();
		Application app = RuntimeEnvironment.getApplication();

		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
			System.out.println("broadcast:    " + broadcast.getAction() + " " + broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		for (Toast toast : shadowOf(app).getShownToasts())
			System.out.println("toast:        " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		// Every dialog shown so far is listed, with its class name, so progress dialogs can be
		// told from plain alerts.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			System.out.println("dialog:       " + dialog.getClass().getSimpleName() + " " + shadowOf(dialog).getTitle()
					+ (dialog instanceof AlertDialog ? " " + shadowOf((AlertDialog) dialog).getMessage() : ""));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(nm).getAllNotifications())
			System.out.println("notification: " + shadowOf(notification).getContentTitle());
		System.out.println("loaded:       " + Apps.loadedUrl(controller.get()));

		// Teardown runs last, so anything it shows or logs is not in the printout above.
		controller.pause().stop().destroy();
	}
}
