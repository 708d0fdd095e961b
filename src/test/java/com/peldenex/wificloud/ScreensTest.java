/*
 * Robolectric tests drive the app's start path, from Splash to MainMenu, against a card fixture.
 * The start and startUsb helpers play the host's part: they grant permissions, let Splash run
 * until it finishes, then build MainMenu from the intent Splash started. The image helper builds a
 * FAT32 card holding a small JPEG and a text file. MainMenu.mainMenu and DXTWiFiSD.sdCard are
 * static, so their state carries from one test to the next; tearDown and the test bodies therefore
 * exit the menu and close the fixture before starting anew.
 */
package com.peldenex.wificloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.peldenex.wifi.aoa.ShadowAccessoryUsbManager;
import com.peldenex.wifi.api.CardFixture;
import com.peldenex.wifi.api.DXTWiFiSD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.UdiskStandIn;

/**
 * The start path (Splash -> MainMenu on the stand-in card, over Wi-Fi and over the USB reader).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The order and count of these nine names matter, because aDeniedPermissionClosesSplash
	 * compares this array element by element with what Splash requests. Index 5 is
	 * READ_PHONE_STATE.
	 */
	private static final String[] PERMS = {
			"android.permission.INTERNET", "android.permission.WAKE_LOCK",
			"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_WIFI_STATE",
			"android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE",
			"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
			"android.permission.WRITE_CONTACTS" };
	private CardFixture fixture;
	/**
	 * Static because the static start helper stores the controller here, and
	 * splashOpensMainMenuWithTheCardsCapacity later uses it to rotate that same MainMenu.
	 */
	private static ActivityController<MainMenu> menuController;

	@After
	public void tearDown() throws Exception {
		// The menu reference is static and outlives a test, so it is exited first. The fixture is
		// null in tests that never build one, such as aDeniedPermissionClosesSplash.
		if (MainMenu.mainMenu != null)
			MainMenu.exit();
		if (fixture != null)
			fixture.close();
	}

	/**
	 * The host's part of a start: the card's address and account in the preferences, the
	 * permissions granted, the splash animation run to its end. Returns the MainMenu it opens.
	 */
	static MainMenu start(CardFixture fixture) {
		// The card's address and account must be in the preferences with the right password before
		// Splash runs.
		fixture.prefs(CardFixture.PASSWORD);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// This advances the main looper's clock by six seconds so the splash animation can run to
		// its end. If Splash has not finished by then, the assertion below fails.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(splash.isFinishing());
		// Robolectric does not launch the next activity itself. MainMenu is therefore built from
		// the intent Splash started, so whatever Splash put into that intent reaches it.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		menuController = Robolectric.buildActivity(MainMenu.class, next).setup();
		return menuController.get();
	}

	/**
	 * The start with a card reader attached to the phone (USB; needs ShadowAccessoryUsbManager):
	 * Splash waits for the permission the host answers, then opens MainMenu, which shows the card
	 * once it is mounted (MainMenu.mainMenu). Returns the reader.
	 */
	public static UdiskStandIn startUsb(File image, String password) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		UdiskStandIn reader = ShadowAccessoryUsbManager.attach(image, password);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Splash must ask for the reader permission before the answer is given. The until calls
		// poll, because the request and Splash's finish happen off the test's own steps.
		CardFixture.until(ShadowAccessoryUsbManager::permissionAsked);
		ShadowAccessoryUsbManager.answerPermission(true);
		CardFixture.until(splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
		// The card counts as shown only when browsing is enabled and the capacity has been read
		// from the mounted reader.
		CardFixture.until(() -> menu.ibUdisk.isEnabled() && menu.tvTotalCapacity.getText().length() > 0);
		return reader;
	}

	static File image() throws Exception {
		File image = CardFixture.fat32Image(false);
		// A 64x48 bitmap filled with one colour and compressed as a JPEG at quality 90 gives
		// DCIM/A.JPG a picture that decodes. README.TXT holds the 5 bytes "hello".
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF2060C0);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		CardFixture.put(image, false, "DCIM/A.JPG", jpg.toByteArray());
		CardFixture.put(image, false, "README.TXT", "hello".getBytes());
		return image;
	}

	@Test
	public void splashOpensMainMenuWithTheCardsCapacity() throws Exception {
		fixture = new CardFixture(image());
		final MainMenu menu = start(fixture);
		CardFixture.until(() -> menu.tvTotalCapacity.getText().length() > 0);
		long size = fixture.image.length();
		// The expected text is formatted by the same Formatter and context the app uses, so it
		// matches whatever the locale makes of the size.
		assertEquals("Total: " + Formatter.formatFileSize(menu, size), menu.tvTotalCapacity.getText().toString());
		long free = DXTWiFiSD.sdCard.getFreeSpace();
		assertEquals("Free: " + Formatter.formatFileSize(menu, free), menu.tvFreeCapacity.getText().toString());
		assertEquals("Used: " + Formatter.formatFileSize(menu, size - free), menu.tvUseCapacity.getText().toString());
		assertEquals("CARD", menu.tvProductName.getText().toString());
		assertEquals("FAT32", menu.tvProductDesc1.getText().toString());
		assertTrue(menu.ibUdisk.isEnabled());
		assertEquals(View.GONE, menu.scanFsProgress.getVisibility());

		// turning the phone keeps the menu and its card
		RuntimeEnvironment.setQualifiers("+land");
		// MainMenu.mainMenu still equals the earlier instance only if MainMenu handles the change
		// itself instead of being recreated.
		menuController.configurationChange();
		assertEquals(menu, MainMenu.mainMenu);
		assertEquals("CARD", menu.tvProductName.getText().toString());
		assertTrue(DXTWiFiSD.sdCard.isFileSystemReady());

		// the browse button opens SDBrowser in browse mode
		menu.ibUdisk.performClick();
		Intent browse = shadowOf(menu).getNextStartedActivity();
		assertEquals(SDBrowser.class.getName(), browse.getComponent().getClassName());
		// Browse mode is told apart from upload mode only by the missing "upload" extra.
		assertFalse(browse.hasExtra("upload"));

		// the About item of the menu shows the app's version
		shadowOf(menu).clickMenuItem(R.id.action_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		String version = menu.getPackageManager().getPackageInfo(menu.getPackageName(), 0).versionName;
		assertEquals(menu.getString(R.string.setting_app_version) + " " + version,
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}

	/**
	 * The message of the error dialog MainMenu shows when it connects with that password.
	 */
	private static String errorShown(CardFixture fixture, String password) {
		fixture.prefs(password);
		DXTWiFiSD.startSDCard(RuntimeEnvironment.getApplication(), null);
		// The latest dialog is taken before MainMenu is built, so the wait below notices a new
		// dialog and not one left from an earlier call in the same test.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(MainMenu.class).setup();
		CardFixture.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertFalse(DXTWiFiSD.sdCard.isFileSystemReady());
		assertEquals(View.GONE, MainMenu.mainMenu.scanFsProgress.getVisibility());
		assertEquals(View.GONE, MainMenu.mainMenu.scanFsTv.getVisibility());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void mainMenuTellsARefusedAccountAndAnUnformattedCard() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		fixture = new CardFixture(image());
		// The menu and fixture of the refused login are closed before the second card, since the
		// static menu and card would otherwise remain.
		assertEquals(ctx.getString(R.string.main_login_failed), errorShown(fixture, "wrong"));
		assertFalse(MainMenu.mainMenu.ibUdisk.isEnabled());
		MainMenu.exit();
		fixture.close();

		File blank = File.createTempFile("blank", ".img");
		blank.deleteOnExit();
		try (RandomAccessFile raf = new RandomAccessFile(blank, "rw")) {
			// 4 << 20 gives 4 MiB of zeros with no file system on it, which MainMenu reports as
			// unformatted.
			raf.setLength(4 << 20);
		}
		fixture = new CardFixture(blank);
		assertEquals(ctx.getString(R.string.main_unformatted), errorShown(fixture, CardFixture.PASSWORD));
		// with no file system to wait for, the free space is 0, not a wait without end
		assertEquals(0L, (long) CompletableFuture.supplyAsync(DXTWiFiSD.sdCard::getFreeSpace).get(15, TimeUnit.SECONDS));
	}

	@Test
	public void aDeniedPermissionClosesSplash() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertArrayEquals(PERMS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
		// Under Robolectric the permission request itself is the first started activity. Taking it
		// off leaves the queue empty, so the final null check shows that MainMenu was never
		// started.
		shadowOf(splash).getNextStartedActivity(); // the request itself
		int[] results = new int[PERMS.length];
		// A new int array holds zeros, which equals PERMISSION_GRANTED, so only the sixth
		// permission is denied.
		results[5] = PackageManager.PERMISSION_DENIED;
		splash.onRequestPermissionsResult(1, PERMS, results);
		assertTrue(splash.isFinishing());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
