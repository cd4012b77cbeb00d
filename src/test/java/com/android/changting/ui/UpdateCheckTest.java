package com.android.changting.ui;

import static com.android.changting.music.service.DownloadTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.TextView;

import com.android.changting.MainActivity;
import com.android.changting.R;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Before
	public void setUp() {
		Host.install();
		UpdateServer.newest = "1.0.1";
	}

	@After
	public void tearDown() {
		// The server's settings are static and would leak into the next test. start is needed
		// because settingsSaysNoUpdateOrConnectFailed stops the server.
		UpdateServer.newest = "1.0.1";
		UpdateServer.chunked = false;
		UpdateServer.start();
	}

	/** 等到显示 update_alert_dialog 的对话框，返回其 tv_message */
	private static String awaitUpdateDialog() {
		// Waits for a showing dialog that contains tv_message, so that another dialog, or one not
		// yet laid out, does not end the wait.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString();
	}

	private static SettingActivity checkFromSettings() {
		// Clears earlier toasts so that a later getLatestToast sees only what this check raised;
		// otherwise the second check in settingsSaysNoUpdateOrConnectFailed would match the first
		// toast at once.
		ShadowToast.reset();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.check_update).performClick();
		return settings;
	}

	/** Wi-Fi connected, or on mobile data with Wi-Fi available but disconnected, as Android reports it */
	private static void wifi(boolean connected) {
		ConnectivityManager cm = Host.app().getSystemService(ConnectivityManager.class);
		// Changes only the Wi-Fi NetworkInfo state; the daily-check tests rely on the app choosing
		// between a background download and the dialog from it.
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void settingsUpdateDownloadsTheApkAndStartsItsInstall() throws Exception {
		SettingActivity settings = checkFromSettings();
		assertTrue(awaitUpdateDialog().contains("Version 1.0.1"));
		assertTrue(UpdateServer.lastCheckSecure);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_update).performClick();
		// After the tap, the latest dialog is the download's progress dialog; STYLE_HORIZONTAL
		// means it shows a bar rather than a spinner.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf((ProgressDialog) progress).getProgressStyle());

		// A one-slot array, because the await lambda can only capture effectively final locals but
		// has to hand back the intent it found.
		Intent[] install = new Intent[1];
		await(() -> (install[0] = shadowOf(settings).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// Reads the file that the install intent points at and compares every byte, so a truncated
		// download fails here.
		assertArrayEquals(UpdateServer.APK, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void apkSentWithoutContentLengthStillInstalls() {
		// Per the test's name, the server then sends the APK without a Content-Length, so the app
		// cannot know the size up front and must still finish and launch the install.
		UpdateServer.chunked = true;
		SettingActivity settings = checkFromSettings();
		awaitUpdateDialog();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_update).performClick();
		await(() -> shadowOf(settings).getNextStartedActivity() != null);
	}

	@Test
	public void settingsSaysNoUpdateOrConnectFailed() {
		// An older newest version than the update dialog shows in the other tests; the app must
		// answer with the soft_update_no toast.
		UpdateServer.newest = "1.0.0";
		SettingActivity settings = checkFromSettings();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(settings.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());
		// With the server down, the second check cannot connect and has to end in the
		// conect_failed toast.
		UpdateServer.stop();
		checkFromSettings();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(settings.getString(R.string.conect_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dailyCheckOnWifiDownloadsInTheBackgroundThenOffersInstall() throws Exception {
		wifi(true);
		Robolectric.buildActivity(MainActivity.class).setup();
		// On Wi-Fi the dialog text is the downloaded-confirm string instead of the version text,
		// showing that the APK was fetched before asking.
		assertEquals(Host.app().getString(R.string.soft_downloaded_confirm_install), awaitUpdateDialog());
		File apk = new File(Environment.getExternalStorageDirectory(), "download/Chanting1.0.1.apk");
		assertArrayEquals(UpdateServer.APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void dailyCheckWithoutWifiShowsTheUpdateDialogOnceADay() {
		wifi(false);
		// The check counter is static and shared across tests, so the count is taken relative to
		// its value now.
		int before = UpdateServer.checks.get();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(awaitUpdateDialog().contains("Version 1.0.1"));
		assertEquals(before + 1, UpdateServer.checks.get());

		Robolectric.buildActivity(MainActivity.class).setup();
		// Gives a second launch 1.5 s of wall time in which any check would reach the server; the
		// unchanged count shows the daily gate held.
		long end = System.currentTimeMillis() + 1500;
		await(() -> System.currentTimeMillis() > end);
		assertEquals(before + 1, UpdateServer.checks.get());
	}
}
