/*
 * Runs a JDK HttpServer on the port in R.string.web_url and drives MotorGPS's update check against
 * it. offer publishes app_version.xml, MotorGPS.apk is served from archive, and download taps
 * through the update dialog and waits for the file in external storage at download/MotorGPS.apk.
 * The tests cover which versions are offered, a missing or stalled server, finished, failed and
 * cancelled downloads, and whether an archive is installed depending on its signatures.
 */
package com.zalderix.smeet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	private static final String VERSION_PATH = "/downloads/motorgps/app_version.xml";
	private static final String APK_PATH = "/downloads/motorgps/MotorGPS.apk";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Response bodies by request path; a path not in the map gets 404.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final byte[] archive = new byte[64 * 1024];
	/** When set, the server sends the archive's first 1 KiB and waits for it before the rest. */
	private CountDownLatch hold = null;
	private HttpServer server;
	private File apk;
	private ProgressBar bar;

	@Before
	public void serve() throws Exception {
		// Taking the port from web_url makes the app's requests reach this server, so that URL
		// must name a port.
		server = HttpServer.create(new InetSocketAddress(Uri.parse(app.getString(R.string.web_url)).getPort()), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// body != archive compares identity, so only the archive is held back when hold is
				// set.
				if (hold == null || body != archive) {
					out.write(body);
				} else {
					out.write(body, 0, 1024);
					out.flush();
					// If the latch is not released within five seconds, the rest is never written
					// and the response ends short.
					if (hold.await(5, TimeUnit.SECONDS)) out.write(body, 1024, body.length - 1024);
				}
			} catch (Exception e) {
				exchange.close();
			}
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		apk = new File(Environment.getExternalStorageDirectory(), "download/MotorGPS.apk");
		// Seed 1 makes the 64 KiB archive the same bytes on every run.
		new java.util.Random(1).nextBytes(archive);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void offer(int version) {
		// The url is web_url plus APK_PATH without its leading slash, so it reaches APK_PATH only
		// when web_url ends with a slash.
		files.put(VERSION_PATH, ("<update><version>" + version + "</version><name>build/MotorGPS.apk</name><url>"
				+ app.getString(R.string.web_url) + APK_PATH.substring(1) + "</url></update>").getBytes());
	}

	private List<AlertDialog> shown(String title) {
		List<AlertDialog> found = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && title.equals(shadowOf((AlertDialog) dialog).getTitle()))
				found.add((AlertDialog) dialog);
		return found;
	}

	/** Starts MotorGPS on an offer of version 2, taps "立即更新" and waits for the download to end. */
	private MotorGPS download() {
		offer(2);
		MotorGPS gps = Apps.start().get();
		shown("软件更新").get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Apps.idle(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在更新", shadowOf(dialog).getTitle());
		if (hold != null) {
			// Once part of the file is on disk, cancel is tapped before the server is released, so
			// the download stops mid-file.
			Apps.until(() -> apk.length() > 0);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Apps.idle(0);
			hold.countDown();
		}
		Apps.until(() -> !dialog.isShowing());
		// The extra 200 ms lets work that finishes after the dialog closes run before the file and
		// bar are checked.
		Apps.idle(200);
		bar = (ProgressBar) dialog.findViewById(R.id.update_progressBar);
		return gps;
	}

	@Test
	public void onlyANewerVersionIsOffered() {
		offer(2);
		Apps.start();
		assertEquals("软件有新版本，要更新吗？建议在WiFi连接下更新。", shadowOf(shown("软件更新").get(0)).getMessage());
		files.put(VERSION_PATH, "<update><version>".getBytes());
		Apps.start();
		offer(1);
		Apps.start();
		// Truncated XML and version 1 offer nothing, so one dialog remains, and neither case shows
		// a toast.
		assertEquals(1, shown("软件更新").size());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void noServerOrAStalledOneGivesTheToastAndTheStartGoesOn() throws Exception {
		server.stop(0);
		MotorGPS gps = Apps.start().get();
		assertTrue(ShadowToast.showedToast("网络连接错误，请检查您的手机是否打开了上网功能！"));
		assertTrue(Apps.loadedUrl(gps).endsWith("/files/output/index.html"));

		// The kernel accepts the connection, and nothing ever answers it until the socket closes.
		try (ServerSocket silent = new ServerSocket(server.getAddress().getPort())) {
			// The daemon timer closes the socket after 20 s as a backstop. A start that ends
			// within 10 s therefore shows that the client's own timeouts ended the wait.
			new Timer(true).schedule(new TimerTask() {
				public void run() {
					try { silent.close(); } catch (Exception e) { }
				}
			}, 20000);
			long started = System.nanoTime();
			Apps.start();
			assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(10));
			// The stalled server gives the same network-error toast as no server, making two in
			// all.
			assertEquals(2, ShadowToast.shownToastCount());
		}
	}

	@Test
	public void aDownloadLandsUnderDownloadAndAForeignFileIsRefused() throws Exception {
		files.put(APK_PATH, archive);
		MotorGPS gps = download();
		assertArrayEquals(archive, Files.readAllBytes(apk.toPath()));
		// Progress reaches 100 and the done marker stays decrypted done. With no archive info
		// registered for the file, no install activity starts.
		assertEquals(100, bar.getProgress());
		assertEquals("decrypted done", gps.readTxt(gps.mDecrypt.get_encrypt_done_filename()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aFailedDownloadShowsTheToast() {
		download();
		// APK_PATH is not served, so the 404 ends in the download-failure toast.
		assertEquals("文件下载失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelStopsTheDownload() {
		files.put(APK_PATH, archive);
		hold = new CountDownLatch(1);
		download();
		// The saved file stops short of the 64 KiB archive.
		assertTrue(apk.length() < archive.length);
	}

	@Test
	public void anArchiveSignedLikeTheAppIsInstalled() throws Exception {
		files.put(APK_PATH, archive);
		Signature[] signatures = { new Signature(new byte[] { 1, 2, 3 }) };
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
		PackageInfo info = new PackageInfo();
		info.packageName = app.getPackageName();
		// The archive's info holds equal signatures in a separate array, so they match by content.
		// The marker then reads updated, and a view intent for a package archive starts.
		info.signatures = signatures.clone();
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
		MotorGPS gps = download();
		assertEquals("updated", gps.readTxt(gps.mDecrypt.get_encrypt_done_filename()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
