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
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.peldenex.wifi.api.CardFixture;
import com.peldenex.wifi.api.DXTWiFiSD;
import com.quavania.android.aws.webserver.ProgressiveStreamHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The start path (Splash -> MainMenu on the stand-in card) and the screens that were missing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	private static final String[] PERMS = {
			"android.permission.INTERNET", "android.permission.WAKE_LOCK",
			"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_WIFI_STATE",
			"android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE",
			"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
			"android.permission.WRITE_CONTACTS" };
	private CardFixture fixture;

	@After
	public void tearDown() {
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
		prefs(fixture, CardFixture.PASSWORD);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainMenu.class, next).setup().get();
	}

	static void prefs(CardFixture fixture, String password) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(WiFiSDConfiguration.PREF_CARD_HOST, "127.0.0.1")
				.putString(WiFiSDConfiguration.PREF_CARD_PORT, String.valueOf(fixture.card.getPort()))
				.putString(WiFiSDConfiguration.PREF_LOCAL_PORT, "0")
				.putString(WiFiSDConfiguration.PREF_USERNAME, CardFixture.USER)
				.putString(WiFiSDConfiguration.PREF_PASSWORD, password).commit();
	}

	static File image() throws Exception {
		File image = CardFixture.fat32Image(false);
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
		fixture = new CardFixture(image(), false);
		final MainMenu menu = start(fixture);
		CardFixture.until(() -> menu.tvTotalCapacity.getText().length() > 0);
		long size = fixture.image.length();
		assertEquals("Total: " + Formatter.formatFileSize(menu, size), menu.tvTotalCapacity.getText().toString());
		long free = DXTWiFiSD.sdCard.getFreeSpace();
		assertEquals("Free: " + Formatter.formatFileSize(menu, free), menu.tvFreeCapacity.getText().toString());
		assertEquals("Used: " + Formatter.formatFileSize(menu, size - free), menu.tvUseCapacity.getText().toString());
		assertEquals("CARD", menu.tvProductName.getText().toString());
		assertEquals("FAT32", menu.tvProductDesc1.getText().toString());
		assertTrue(menu.ibUdisk.isEnabled());
		assertEquals(View.GONE, menu.scanFsProgress.getVisibility());

		// the media server it started streams the file SDBrowser names, from the range asked
		ProgressiveStreamHandler.processingFile = DXTWiFiSD.sdCard.getRootDirectory().getEntry("README.TXT");
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8080/README0TXT").openConnection();
		http.setRequestProperty("Range", "bytes=1-");
		assertEquals(206, http.getResponseCode());
		assertEquals("ello", new String(http.getInputStream().readAllBytes()));

		// the browse button opens SDBrowser in browse mode
		menu.ibUdisk.performClick();
		Intent browse = shadowOf(menu).getNextStartedActivity();
		assertEquals(SDBrowser.class.getName(), browse.getComponent().getClassName());
		assertFalse(browse.hasExtra("upload"));

		// the card gone: its buttons stop
		DXTWiFiSD.sdCard.onUdiskDisconnection();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(menu.ibUdisk.isEnabled());
		assertEquals("", menu.tvTotalCapacity.getText().toString());
	}

	/**
	 * The message of the error dialog MainMenu shows when it connects with that password.
	 */
	private static String errorShown(CardFixture fixture, String password) {
		prefs(fixture, password);
		DXTWiFiSD.startSDCard(RuntimeEnvironment.getApplication(), null);
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(MainMenu.class).setup();
		CardFixture.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void mainMenuTellsARefusedAccountAndAnUnformattedCard() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		fixture = new CardFixture(image(), false);
		assertEquals(ctx.getString(R.string.main_login_failed), errorShown(fixture, "wrong"));
		assertFalse(MainMenu.mainMenu.ibUdisk.isEnabled());
		MainMenu.exit();
		fixture.close();

		File blank = File.createTempFile("blank", ".img");
		blank.deleteOnExit();
		try (RandomAccessFile raf = new RandomAccessFile(blank, "rw")) {
			raf.setLength(4 << 20);
		}
		fixture = new CardFixture(blank, false);
		assertEquals(ctx.getString(R.string.main_unformatted), errorShown(fixture, CardFixture.PASSWORD));
	}

	@Test
	public void aDeniedPermissionClosesSplash() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertArrayEquals(PERMS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
		shadowOf(splash).getNextStartedActivity(); // the request itself
		int[] results = new int[PERMS.length];
		results[5] = PackageManager.PERMISSION_DENIED;
		splash.onRequestPermissionsResult(1, PERMS, results);
		assertTrue(splash.isFinishing());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void ijkPlayerPlaysTheUrl() {
		String url = "http://127.0.0.1:8080/A0B.MP4";
		IjkPlayerActivity player = Robolectric.buildActivity(IjkPlayerActivity.class,
				new Intent().putExtra("url", url)).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
		assertEquals(url, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void settingsRowsSwitchAndAboutShowsTheVersion() throws Exception {
		fixture = new CardFixture(image(), false).connect();
		WifiCloud.setAutoBackupStatus(false);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListView list = settings.findViewById(R.id.setting_list);
		shadowOf(list).populateItems();
		// with a card: format, firmware, app version, auto backup, thumbnail, clear, player, path
		assertEquals(8, list.getCount());
		View format = list.getChildAt(0);
		assertEquals("FAT32", ((TextView) format.findViewById(R.id.setting_value)).getText().toString());
		assertEquals(View.GONE, format.findViewById(R.id.setting_switch).getVisibility());
		((Switch) list.getChildAt(3).findViewById(R.id.setting_switch)).setChecked(true);
		assertTrue(WifiCloud.getAutoBackupStatus());

		// the length watcher of Settings' and SDBrowser's name dialogs
		EditText name = new EditText(settings);
		name.addTextChangedListener(new MagicTextLengthWatcher(4, true));
		name.setText("a/b:c*def");
		assertEquals("abcd", name.getText().toString());
		EditText path = new EditText(settings);
		path.addTextChangedListener(new MagicTextLengthWatcher(6, false));
		path.setText("DCIM/WSD");
		assertEquals("DCIM/W", path.getText().toString());

		new AboutDialog(settings).show();
		Dialog about = ShadowDialog.getLatestDialog();
		String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
		assertEquals(settings.getString(R.string.setting_app_version) + " " + version,
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}
}
