/*
 * Checks how MotorGPS starts. The first start decrypts the page into files/output/index.html,
 * writes the done marker and sends one shortcut broadcast. A later start loads the existing file
 * untouched. A failed decryption offers a retry dialog, and the decrypt handler drops a reply once
 * its activity is gone.
 */
package com.zalderix.smeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MotorGPSTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File index = new File(app.getFilesDir(), "output/index.html");

	@Test
	public void firstStartDecryptsThePageAndTheSecondLoadsIt() throws Exception {
		MotorGPS first = Apps.start().get();
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").startsWith("<!DOCTYPE html>"));
		assertEquals("decrypted done", first.readTxt(first.mDecrypt.get_encrypt_done_filename()));
		assertEquals("file://" + index, Apps.loadedUrl(first));

		// The page is overwritten with kept, so its survival shows the second start does not
		// decrypt again. No second shortcut broadcast is sent either.
		Files.write(index.toPath(), "kept".getBytes());
		MotorGPS second = Apps.start().get();
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertEquals("kept", new String(Files.readAllBytes(index.toPath())));
		assertEquals("file://" + index, Apps.loadedUrl(second));
	}

	@Test
	public void failedDecryptOffersARetry() throws Exception {
		File output = index.getParentFile();
		output.delete();
		// A plain file in place of the output directory makes decryption fail.
		assertTrue(output.createNewFile());
		MotorGPS gps = Robolectric.buildActivity(MotorGPS.class).setup().get();
		// Waits until the progress dialog has been replaced by the next dialog.
		Apps.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用初始化失败，点击确定再次尝试，点击取消退出应用程序", shadowOf(retry).getMessage());

		// Removing the file before tapping OK lets the retry succeed.
		output.delete();
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Apps.awaitPage(gps);
		assertEquals("file://" + index, Apps.loadedUrl(gps));
	}

	@Test
	public void aReplyAfterTheActivityIsGoneIsDropped() {
		decrypt.MyHandler handler = new decrypt.MyHandler(Apps.start().get());
		// With the activity reference cleared, handleMessage must return without throwing; that is
		// the whole check.
		handler.mActivity.clear();
		Message reply = new Message();
		reply.getData().putString("message", "decrypted");
		handler.handleMessage(reply);
	}
}
