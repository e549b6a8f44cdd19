/*
 * Test helpers that start MotorGPS through the app's own launch intent and pump the Robolectric
 * main looper while background threads finish. They also reach the Cordova web view and its
 * plugins. Tests call start, take a plugin through plugin and capture its replies with a Callback,
 * then use idle or until so that posted work has run before they assert.
 */
package com.zalderix.smeet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MotorGPS as the launcher does and waits for what it does off the main thread. */
class Apps {

	static ActivityController<MotorGPS> start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup drives the activity through create, start and resume before the wait for the page
		// begins.
		ActivityController<MotorGPS> controller = Robolectric.buildActivity(MotorGPS.class, launch).setup();
		awaitPage(controller.get());
		return controller;
	}

	/** Runs the main looper until decrypt's worker has reported and the page is in place. */
	static void awaitPage(MotorGPS gps) {
		until(() -> gps.mDecrypt.bIsDecrypted());
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	static void until(BooleanSupplier condition) {
		// 500 rounds of 10 ms make the five seconds. On timeout it returns without failing, so the
		// caller's own assertions must catch a condition that never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle(10);
		}
		idle(0);
	}

	/** Waits, then runs what is due on the main looper. */
	static void idle(long millis) {
		try {
			// The sleep gives worker threads time to post to the main looper; idle then runs what
			// they posted.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The plugin that Cordova created from config.xml, as the page's cordova.exec reaches it. */
	static CordovaPlugin plugin(MotorGPS gps, String service) {
		// The view with id 100 is cast here to CordovaWebView and in loadedUrl to WebView, so it
		// must be one object of a type that is both.
		return ((CordovaWebView) gps.findViewById(100)).pluginManager.getPlugin(service);
	}

	/** Records what a plugin sends back, as the page's callback receives it. */
	static class Callback extends CallbackContext {
		final List<PluginResult> results = new ArrayList<PluginResult>();

		Callback() {
			// Because sendPluginResult is overridden, the null web view is never used and every
			// result stays in results.
			super("callback", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		String last() {
			return results.isEmpty() ? null : results.get(results.size() - 1).getStrMessage();
		}
	}

	static String loadedUrl(MotorGPS gps) {
		return shadowOf((WebView) gps.findViewById(100)).getLastLoadedUrl();
	}
}
