package com.peldenex.wificloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.quavania.android.aws.webserver.WebServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import butterknife.Unbinder;

/**
 * Home screen: the card's name, its total, used and free space, the file-system scan progress,
 * and the four buttons (browse the card, auto backup, phone files, settings). Without a USB
 * accessory it connects to the Wi-Fi card with the stored account. Static handlers reach the live
 * screen through mainMenu.
 */
public class MainMenu extends Activity implements View.OnClickListener, WiFiSDConfiguration {
	public static MainMenu mainMenu;
	/**
	 * The screen in front; each screen sets itself here.
	 */
	public static Activity runningActivity;
	/**
	 * Picks SDInfoSettingDialog's layout; nothing in the app sets it.
	 */
	public static boolean IS_WRITABLE_MODE = false;
	/**
	 * The phone's last Wi-Fi scan, read when the card's Wi-Fi settings open.
	 */
	public static List<ScanResult> scanResultsBySetting = new ArrayList<ScanResult>();

	// bound by MainMenu_ViewBinding
	ProgressBar scanFsProgress;
	ProgressBar busyProgress;
	TextView scanFsTv;
	RelativeLayout mainRelative;
	ImageView mainLogoIv;
	ImageButton ibUdisk;
	ImageButton ibAutobackup;
	ImageButton ibLocalBrowser;
	ImageButton ibSetting;
	ImageView ivCapacity;
	RelativeLayout udiskLinearLayout;
	TextView tvFreeCapacity;
	TextView tvTotalCapacity;
	RelativeLayout rlProductName;
	TextView tvProductName;
	TextView tvProductDesc1;
	TextView tvProductDesc2;
	TextView tvUseCapacity;
	RelativeLayout autobackupLinearLayout;
	RelativeLayout localLinearLayout;
	RelativeLayout settingLinearLayout;

	private Unbinder unbinder;
	private WebServer webServer;
	private static Handler fsInitHandler, udiskEventHandler, loginHandler, spaceHandler, devHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		unbinder = new MainMenu_ViewBinding(this);
		// Set before any handler is registered, because the handlers dereference it.
		mainMenu = this;
		runningActivity = this;

		ibUdisk.setOnClickListener(this);
		ibAutobackup.setOnClickListener(this);
		ibLocalBrowser.setOnClickListener(this);
		ibSetting.setOnClickListener(this);
		setCardButtons(false);
		tvProductName.setText(R.string.main_no_card);

		// The media server SDBrowser streams from, while the menu holds the card.
		try {
			webServer = new WebServer(getApplicationContext());
			webServer.start();
		} catch (IOException e) {
			// the port is taken: the app runs on without its media server
			e.printStackTrace();
		}

		spaceHandler = new SpaceHandler();
		fsInitHandler = new FsInitHandler();
		DXTWiFiSD.sdCard.setFsInitHandler(fsInitHandler);
		udiskEventHandler = new UdiskEventHandlers();
		DXTWiFiSD.sdCard.setUdiskEventHandlers(udiskEventHandler);

		if (DXTWiFiSD.sdCard.isFileSystemReady())
			cardReady();
		else if (((UsbManager) getSystemService(Context.USB_SERVICE)).getAccessoryList() == null)
			connectWiFi();
	}

	/**
	 * Starts the Wi-Fi session with the card at the stored host, with the stored account. Replies
	 * come to LoginHandler, the scan steps to FsInitHandler.
	 */
	private void connectWiFi() {
		// The code names no card address: with none set there is no Wi-Fi card to reach.
		final String host = WifiCloud.preferences.getString(PREF_CARD_HOST, null);
		if (host == null)
			return;
		final String user = WifiCloud.preferences.getString(PREF_USERNAME, "admin");
		final String password = WifiCloud.preferences.getString(PREF_PASSWORD, "admin");
		loginHandler = new LoginHandler();
		DXTWiFiSD.sdCard.addLoginHandler(loginHandler);
		new Thread() {
			@Override
			public void run() {
				DXTWiFiSD.sdCard.start(host, user, password);
			}
		}.start();
	}

	/**
	 * The card's file system is read: the card buttons work, the space is shown, and the auto
	 * backup starts if the setting is on.
	 */
	private void cardReady() {
		scanFsProgress.setVisibility(View.GONE);
		scanFsTv.setVisibility(View.GONE);
		setCardButtons(true);
		String label = DXTWiFiSD.sdCard.getVolumeLabel();
		tvProductName.setText(label != null && label.trim().length() > 0 ? label.trim() : getString(R.string.app_name));
		tvProductDesc1.setText(DXTWiFiSD.sdCard.getFatType());
		tvProductDesc2.setText(DXTWiFiSD.sdCard.getFirmwareVersion());
		showSpaceThread(true);
		// a Wi-Fi card is polled, and its silence reaches DevHandler; a reader tells its own loss
		if (((UsbManager) getSystemService(Context.USB_SERVICE)).getAccessoryList() == null) {
			devHandler = new DevHandler();
			DXTWiFiSD.sdCard.addDevHandler(devHandler);
			DXTWiFiSD.sdCard.enablePollingWSD(true);
		}
		if (WifiCloud.getAutoBackupStatus())
			startAutoBackup();
	}

	private void setCardButtons(boolean enabled) {
		ibUdisk.setEnabled(enabled);
		ibAutobackup.setEnabled(enabled);
	}

	/**
	 * Reads the card's capacity and free space off the main thread (getFreeSpace can wait for the
	 * root directory) and shows them; showBusy shows the busy spinner until then.
	 */
	public void showSpaceThread(boolean showBusy) {
		if (showBusy)
			busyProgress.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				long total = DXTWiFiSD.sdCard.getCapacity();
				long free = DXTWiFiSD.sdCard.getFreeSpace();
				spaceHandler.sendMessage(spaceHandler.obtainMessage(0, new long[] { total, free }));
			}
		}.start();
	}

	/**
	 * Backs up the phone's camera folder (DCIM) and the contacts into BACKUP/<model> on the card.
	 */
	private void startAutoBackup() {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (!dcim.isDirectory())
			return;
		new UploadingDialog(this, null, DXTWiFiSD.sdCard.getRootDirectory(), true, dcim).show();
	}

	@Override
	public void onClick(View v) {
		if (v == ibUdisk)
			startActivity(new Intent(this, SDBrowser.class));
		else if (v == ibAutobackup)
			startAutoBackup();
		else if (v == ibLocalBrowser)
			startActivity(new Intent(this, LocalStorageBrowser.class));
		else if (v == ibSetting)
			startActivity(new Intent(this, Settings.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_wifi_setting:
			List<ScanResult> results = ((WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE)).getScanResults();
			if (results != null)
				scanResultsBySetting = results;
			new SDInfoSettingDialog(this, getString(R.string.main_wifi_setting)).show();
			return true;
		case R.id.action_about:
			new AboutDialog(this).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		runningActivity = this;
	}

	/**
	 * Closes the running menu and its card connection, e.g. when the app is started again.
	 */
	public static void exit() {
		MainMenu menu = mainMenu;
		mainMenu = null;
		menu.closeCard();
		menu.finish();
	}

	/**
	 * Only the current menu lets go of the card: after exit() a new one may already hold it.
	 */
	@Override
	protected void onDestroy() {
		if (mainMenu == this) {
			mainMenu = null;
			closeCard();
		}
		unbinder.unbind();
		super.onDestroy();
	}

	private void closeCard() {
		DXTWiFiSD.sdCard.removeFsInitHandler();
		DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
		if (loginHandler != null)
			DXTWiFiSD.sdCard.removeLoginHandler(loginHandler);
		DXTWiFiSD.sdCard.removeDevHandler(devHandler);
		// also closes the accessory
		DXTWiFiSD.sdCard.closeDevice();
		if (webServer != null)
			webServer.close();
	}

	private void showError(int message) {
		scanFsProgress.setVisibility(View.GONE);
		scanFsTv.setVisibility(View.GONE);
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
				.setPositiveButton(R.string.confirm, null).create().show();
	}

	/**
	 * what = FS_INIT_STEP_0..4; the last means the file system is read.
	 */
	static class FsInitHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (mainMenu == null)
				return;
			mainMenu.scanFsProgress.setVisibility(View.VISIBLE);
			mainMenu.scanFsTv.setVisibility(View.VISIBLE);
			mainMenu.scanFsProgress.setProgress(msg.what);
			mainMenu.scanFsTv.setText(mainMenu.getString(R.string.main_scan_fs, msg.what, DXTWiFiSD.FS_INIT_STEP_MAX));
			if (msg.what == DXTWiFiSD.FS_INIT_STEP_READ_ALL_DONE)
				mainMenu.cardReady();
		}
	}

	/**
	 * The Wi-Fi login replies: a refused account, a card that cannot be read or is not formatted.
	 */
	static class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (mainMenu == null)
				return;
			switch (msg.what) {
			case DXTWiFiSD.LOGIN_RESULT:
				if (msg.arg1 == 0)
					mainMenu.showError(R.string.main_login_failed);
				break;
			case DXTWiFiSD.DEVICE_ERROR:
				mainMenu.showError(R.string.main_device_error);
				break;
			case DXTWiFiSD.UNFORMATTED_ERROR:
				mainMenu.showError(R.string.main_unformatted);
				break;
			}
		}
	}

	/**
	 * what 0: the Wi-Fi card fell silent. It goes as a reader's disconnect to this menu and the
	 * card screens over it, and the polling stops; the card is let go in closeCard, as a reader's.
	 */
	static class DevHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (mainMenu == null)
				return;
			DXTWiFiSD.sdCard.onUdiskDisconnection();
			DXTWiFiSD.sdCard.enablePollingWSD(false);
		}
	}

	/**
	 * Card gone (disconnect 2, link closed 3, SD removed 7): the card buttons stop and the space
	 * clears. SD inserted (6): the scan progress shows until the new file system is read.
	 */
	static class UdiskEventHandlers extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (mainMenu == null)
				return;
			switch (msg.what) {
			case DXTWiFiSD.UDISK_MSG_DEVICE_DISCONNECT:
			case DXTWiFiSD.UDISK_MSG_DEVICE_LINK_CLOSE:
			case DXTWiFiSD.UDISK_MSG_SD_REMOVE:
				mainMenu.setCardButtons(false);
				mainMenu.tvProductName.setText(R.string.main_no_card);
				mainMenu.tvProductDesc1.setText("");
				mainMenu.tvProductDesc2.setText("");
				mainMenu.tvTotalCapacity.setText("");
				mainMenu.tvUseCapacity.setText("");
				mainMenu.tvFreeCapacity.setText("");
				mainMenu.ivCapacity.setImageLevel(0);
				break;
			case DXTWiFiSD.UDISK_MSG_SD_INSERT:
				mainMenu.scanFsProgress.setProgress(0);
				mainMenu.scanFsProgress.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * obj = {capacity, free} in bytes.
	 */
	static class SpaceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (mainMenu == null)
				return;
			long[] space = (long[]) msg.obj;
			long used = space[0] - space[1];
			mainMenu.busyProgress.setVisibility(View.GONE);
			mainMenu.tvTotalCapacity.setText(mainMenu.getString(R.string.main_total, Formatter.formatFileSize(mainMenu, space[0])));
			mainMenu.tvUseCapacity.setText(mainMenu.getString(R.string.main_used, Formatter.formatFileSize(mainMenu, used)));
			mainMenu.tvFreeCapacity.setText(mainMenu.getString(R.string.main_free, Formatter.formatFileSize(mainMenu, space[1])));
			mainMenu.ivCapacity.setImageLevel(space[0] > 0 ? (int) (used * 10000 / space[0]) : 0);
		}
	}
}
