package com.peldenex.wificloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.peldenex.wifi.api.CardFixture;
import com.peldenex.wifi.aoa.ShadowAccessoryUsbManager;
import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.WiFiSDExFatTest;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.zalteno.fs.exfat.ExFatFileSystem;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Writing to the card and changing settings, driven through the screens
 * against the stand-in card.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadScreensTest {
	private CardFixture fixture;

	@Before
	public void setUp() {
		CardFixture.phoneStorage();
	}

	@After
	public void tearDown() {
		if (MainMenu.mainMenu != null)
			MainMenu.exit();
		if (fixture != null)
			fixture.close();
	}

	static File local(String path, byte[] data) throws Exception {
		return local(Environment.getExternalStorageDirectory(), path, data);
	}

	static File local(File dir, String path, byte[] data) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static void open(ListView list, String name) {
		int pos = CardBrowserTest.names(list).indexOf(name);
		list.performItemClick(row(list, pos), pos, pos);
	}

	/**
	 * SDBrowser in upload mode for that local file, with the card's folder open once it lists shown.
	 */
	static SDBrowser uploadInto(File file, String folder, String shown) {
		Robolectric.buildActivity(LocalStorageBrowser.class).setup();
		Intent intent = new Intent().putExtra("upload", true).putExtra("filePath", new String[] { file.getPath() });
		SDBrowser sd = Robolectric.buildActivity(SDBrowser.class, intent).setup().get();
		ListView cardList = sd.findViewById(R.id.fileListView);
		CardFixture.until(() -> CardBrowserTest.names(cardList).contains(folder));
		open(cardList, folder);
		CardFixture.until(() -> CardBrowserTest.names(cardList).contains(shown));
		return sd;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a picture that does not decode gives null, as on a phone
	public void uploadsCheckedFilesAndAFolderIntoACardFolder() throws Exception {
		File image = CardFixture.fat32Image(false);
		byte[] old = CardFixture.bytes(1000, 1);
		for (String n : new String[] { "a.bin", "c.bin", "d.bin" })
			CardFixture.put(image, false, "UP/" + n, old);
		fixture = new CardFixture(image).connect();
		byte[] a = CardFixture.bytes(300000, 2), b = CardFixture.bytes(5000, 3);
		for (String n : new String[] { "a.bin", "c.bin", "d.bin" })
			local("X/" + n, a);
		local("X/F/b.bin", b);
		local("empty.png", new byte[0]);

		// the local browser: open X, back to the root, X again; check everything in it
		LocalStorageBrowser browser = Robolectric.buildActivity(LocalStorageBrowser.class).setup().get();
		ListView list = browser.findViewById(R.id.local_file_list);
		// a picture that does not decode shows the picture icon
		ImageView empty = row(list, CardBrowserTest.names(list).indexOf("empty.png")).findViewById(R.id.thumb);
		assertEquals(R.drawable.browse_btn4, shadowOf(empty.getDrawable()).getCreatedFromResId());
		open(list, "X");
		assertEquals(List.of("F", "a.bin", "c.bin", "d.bin"), CardBrowserTest.names(list));
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(CardBrowserTest.names(list).contains("X"));
		open(list, "X");
		for (int i = 0; i < 4; i++)
			((CheckBox) row(list, i).findViewById(R.id.file_selected)).setChecked(true);
		CardFixture.until(() -> "3 files, 1 folders".equals(
				((TextView) browser.findViewById(R.id.local_select_count)).getText().toString()));
		browser.findViewById(R.id.local_upload).performClick();
		Intent upload = shadowOf(browser).getNextStartedActivity();
		assertEquals(4, upload.getStringArrayExtra("filePath").length);

		// SDBrowser in upload mode: choose UP, then upload
		SDBrowser sd = Robolectric.buildActivity(SDBrowser.class, upload).setup().get();
		ListView cardList = sd.findViewById(R.id.fileListView);
		CardFixture.until(() -> CardBrowserTest.names(cardList).contains("UP"));
		open(cardList, "UP");
		CardFixture.until(() -> CardBrowserTest.names(cardList).contains("a.bin"));
		sd.findViewById(R.id.button_photo).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView state = dialog.findViewById(R.id.textLoadingFile);

		// the first name that exists is skipped; the second renamed with "don't ask again", the third then too
		List<String> asked = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			CardFixture.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			String msg = shadowOf(ask).getMessage().toString();
			asked.add(msg.substring(sd.getString(R.string.single_file_delete_header).length(), msg.indexOf(".bin") + 4));
			if (i == 1)
				ask.findViewById(R.id.checkedTextView).performClick();
			ask.getButton(i == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
		}
		CardFixture.until(() -> sd.getString(R.string.upload_complete).equals(state.getText().toString()));
		dialog.findViewById(R.id.buttonDismiss).performClick();
		assertTrue(sd.isFinishing());
		assertTrue(browser.isFinishing());

		// fat32-lib reads the image: the skipped one kept, the others beside it as name_1
		String skipped = asked.get(0);

		for (String n : new String[] { "a.bin", "c.bin", "d.bin" }) {
			String base = n.substring(0, 1);
			assertArrayEquals(n, old, CardFixture.get(image, false, "UP/" + n));
			byte[] renamed = CardFixture.get(image, false, "UP/" + base + "_1.bin");
			if (n.equals(skipped))
				assertNull(renamed);
			else
				assertArrayEquals(n, a, renamed);
		}
		assertArrayEquals(b, CardFixture.get(image, false, "UP/F/b.bin"));
		CardFixture.fsck(image);
	}

	@Test
	public void aRenamedUploadLeavesTheFileWithItsAliasAlone() throws Exception {
		File image = CardFixture.fat32Image(false);
		byte[] first = CardFixture.bytes(1000, 1), second = CardFixture.bytes(2000, 6), up = CardFixture.bytes(3000, 2);
		// written by another tool, each in its own session: notes_1.txt has the alias NOTES_~1.TXT,
		// which the upload's new name notes_2.txt would get too
		CardFixture.put(image, false, "N/notes.txt", first);
		CardFixture.put(image, false, "N/notes_1.txt", second);
		fixture = new CardFixture(image).connect();
		File notes = local("notes.txt", up);
		SDBrowser sd = uploadInto(notes, "N", "notes_1.txt");
		sd.findViewById(R.id.button_photo).performClick();
		TextView state = ShadowDialog.getLatestDialog().findViewById(R.id.textLoadingFile);
		// the new name is asked for, unless an earlier upload ticked "without asking" (it is static)
		String done = sd.getString(R.string.upload_complete);
		CardFixture.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null || done.equals(state.getText().toString()));
		if (ShadowAlertDialog.getLatestAlertDialog() != null)
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CardFixture.until(() -> done.equals(state.getText().toString()));
		assertArrayEquals(first, CardFixture.get(image, false, "N/notes.txt"));
		assertArrayEquals(second, CardFixture.get(image, false, "N/notes_1.txt"));
		assertArrayEquals(up, CardFixture.get(image, false, "N/notes_2.txt"));
		CardFixture.fsck(image);
	}

	@Test
	public void theNamePromptClosedByBackSkipsAndAFailedCameraShotStays() throws Exception {
		File image = CardFixture.fat32Image(false);
		byte[] old = CardFixture.bytes(1000, 1);
		CardFixture.put(image, false, "S/shot.jpg", old);
		fixture = new CardFixture(image).connect();
		File shot = local("shot.jpg", CardFixture.bytes(2000, 2));
		Field skip = UploadingDialog.class.getDeclaredField("skipAskAgain");
		skip.setAccessible(true);
		skip.set(null, false);
		for (int run = 0; run < 2; run++) {
			SDBrowser sd = uploadInto(shot, "S", "shot.jpg");
			final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			sd.findViewById(R.id.button_photo).performClick();
			UploadingDialog dialog = (UploadingDialog) ShadowDialog.getLatestDialog();
			TextView state = dialog.findViewById(R.id.textLoadingFile);
			CardFixture.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			String end = sd.getString(run == 0 ? R.string.upload_complete : R.string.upload_failed);
			if (run == 0) {
				// back on the name prompt skips the file, as its cancel does
				ask.onBackPressed();
			} else {
				// a camera shot the card does not take (it stops answering) stays on the phone
				dialog.setCameraShoot();
				fixture.card.silence(true);
				ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			CardFixture.until(() -> end.equals(state.getText().toString()));
			fixture.card.silence(false);
			dialog.findViewById(R.id.buttonDismiss).performClick();
			assertTrue(sd.isFinishing());
			assertTrue(shot.exists());
		}
		assertArrayEquals(old, CardFixture.get(image, false, "S/shot.jpg"));
	}

	@Test
	public void uploadsAFileAndAFolderToAnExFatCard() throws Exception {
		File image = WiFiSDExFatTest.image();
		ExFatFileSystem fs = WiFiSDExFatTest.mount(image);
		// the root's label, bitmap and up-case entries and 41 sets of three fill 126 of the 128
		// entries of its first cluster: the uploaded file's set runs into a new cluster
		for (int i = 0; i < 41; i++)
			WiFiSDExFatTest.put(fs, String.valueOf(i), new byte[1]);
		fixture = new CardFixture(image).connect();
		byte[] a = CardFixture.bytes(300000, 2), b = CardFixture.bytes(5000, 3);
		File big = local("EX/big.bin", a);
		local("EX/F/b.bin", b);
		LocalStorageBrowser browser = Robolectric.buildActivity(LocalStorageBrowser.class).setup().get();
		Intent intent = new Intent().putExtra("upload", true)
				.putExtra("filePath", new String[] { big.getPath(), big.getParent() + "/F" });
		SDBrowser sd = Robolectric.buildActivity(SDBrowser.class, intent).setup().get();
		ListView cardList = sd.findViewById(R.id.fileListView);
		CardFixture.until(() -> CardBrowserTest.names(cardList).contains("40"));
		long free = DXTWiFiSD.sdCard.getFreeSize();
		sd.findViewById(R.id.button_photo).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView state = dialog.findViewById(R.id.textLoadingFile);
		CardFixture.until(() -> sd.getString(R.string.upload_complete).equals(state.getText().toString()));
		dialog.findViewById(R.id.buttonDismiss).performClick();
		assertTrue(sd.isFinishing() && browser.isFinishing());

		// the file's clusters, the root's new one, the folder's and its file's
		assertEquals(free - (a.length + 4095) / 4096 - 1 - 1 - (b.length + 4095) / 4096, DXTWiFiSD.sdCard.getFreeSize());
		WiFiSDExFatTest.fsck(image);
		de.zalteno.fs.FsDirectory again = WiFiSDExFatTest.mount(image).getRoot();
		assertArrayEquals(a, WiFiSDExFatTest.read(again.getEntry("big.bin")));
		assertArrayEquals(b, WiFiSDExFatTest.read(again.getEntry("F").getDirectory().getEntry("b.bin")));
	}

	@Test
	public void newFolderInUploadModeAndAFullCardRefuses() throws Exception {
		File image = CardFixture.fat32Image(false);
		CardFixture.put(image, false, "DCIM/A.JPG", new byte[10]);
		fixture = new CardFixture(image).connect();
		File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			raf.setLength(CardFixture.IMAGE_MB << 20);
		}
		LocalStorageBrowser browser = Robolectric.buildActivity(LocalStorageBrowser.class).setup().get();
		Intent intent = new Intent().putExtra("upload", true).putExtra("filePath", new String[] { big.getAbsolutePath() });
		SDBrowser sd = Robolectric.buildActivity(SDBrowser.class, intent).setup().get();
		ListView cardList = sd.findViewById(R.id.fileListView);
		CardFixture.until(() -> CardBrowserTest.names(cardList).contains("DCIM"));

		// a new name appears (the dialog drops what a FAT name cannot hold); an existing one is
		// refused and the dialog stays; an empty one is refused by the file system and the screen comes back
		for (String name : new String[] { "NEW/D:I*R", "DCIM", "" }) {
			sd.findViewById(R.id.button_all).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			EditText edit = (EditText) shadowOf(ask).getView();
			edit.setText(name);
			assertEquals(name.replaceAll("[/:*]", ""), edit.getText().toString());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			if (name.equals("DCIM")) {
				CardFixture.until(() -> ShadowToast.getLatestToast() != null);
				assertEquals(sd.getString(R.string.browse_upload_dialog_same_folder_name), ShadowToast.getTextOfLatestToast());
				assertTrue(ask.isShowing());
				ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			} else {
				CardFixture.until(() -> !ask.isShowing());
				CardFixture.until(() -> sd.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
				assertEquals(List.of("DCIM", "NEWDIR"), CardBrowserTest.names(cardList));
			}
			CardFixture.until(() -> sd.findViewById(R.id.button_all).isEnabled());
		}
		assertNotNull(CardFixture.get(image, false, "NEWDIR"));

		// a file larger than the free space: the card is full; that message closed by back, the
		// upload dialog's own button closes the screens
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		sd.findViewById(R.id.button_photo).performClick();
		Dialog upload = ShadowDialog.getLatestDialog();
		CardFixture.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals(sd.getString(R.string.upload_failed_discfull),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		upload.findViewById(R.id.buttonDismiss).performClick();
		CardFixture.until(() -> sd.isFinishing() && browser.isFinishing());
		assertNull(CardFixture.get(image, false, "big.bin"));
	}
	/** The phone's contacts as the host's provider serves them: one row, its vCard by lookup key. */
	public static class Contacts extends ContentProvider {
		static File vcard;
		static CountDownLatch opened = new CountDownLatch(0), go = new CountDownLatch(0);

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts.LOOKUP_KEY });
			c.addRow(new Object[] { "k1" });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			assertEquals("k1", uri.getLastPathSegment());
			opened.countDown();
			CardBrowserTest.await(go);
			return ParcelFileDescriptor.open(vcard, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void autoBackupCopiesTheCameraFolderAndTheContacts() throws Exception {
		String dcim = "BACKUP/" + Build.MODEL + "/DCIM/";
		byte[] p1 = CardFixture.bytes(3000, 4), onCard = CardFixture.bytes(3000, 9);
		// p2 as the first backup finds it, then changed on the phone before the second
		byte[][] p2 = { CardFixture.bytes(70000, 5), CardFixture.bytes(90000, 6) };
		File image = CardFixture.fat32Image(false);
		CardFixture.put(image, false, dcim + "Camera/p1.jpg", onCard);
		fixture = new CardFixture(image).connect();
		File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		local(camera, "Camera/p1.jpg", p1);
		local(camera, "Camera/p2.jpg", p2[0]);
		String vcf = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nTEL:123\nEND:VCARD\n";
		Contacts.vcard = local("contact.vcf", vcf.getBytes());
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

		// the switch is on when the card comes: MainMenu starts the backup
		WifiCloud.setAutoBackupStatus(true);
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		for (int run = 0; run < 2; run++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof UploadingDialog);
			TextView state = dialog.findViewById(R.id.textLoadingFile);
			if (run == 1) {
				// the button while the contacts are exported asks to cancel; declined, the export goes on
				CardFixture.until(() -> Contacts.opened.getCount() == 0);
				dialog.findViewById(R.id.buttonDismiss).performClick();
				assertTrue(dialog.isShowing());
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				Contacts.go.countDown();
			}
			CardFixture.until(() -> menu.getString(R.string.upload_complete).equals(state.getText().toString()));
			dialog.findViewById(R.id.buttonDismiss).performClick();
			assertTrue(CardFixture.get(image, false, dcim + "Camera/p1.jpg").length == 3000);
			assertArrayEquals(p2[run], CardFixture.get(image, false, dcim + "Camera/p2.jpg"));
			List<String> contacts = CardFixture.list(image, "BACKUP/" + Build.MODEL + "/contact");
			assertEquals(run + 1, contacts.size());
			assertTrue(contacts.get(run).matches("Contact_\\d{8}_\\d{6}\\.vcf"));
			assertEquals(vcf, new String(CardFixture.get(image, false, "BACKUP/" + Build.MODEL + "/contact/" + contacts.get(run))));
			if (run == 0) {
				// the one there with the same length was skipped
				assertArrayEquals(onCard, CardFixture.get(image, false, dcim + "Camera/p1.jpg"));
				long second = System.currentTimeMillis() / 1000; // the contact file is named by the second
				CardFixture.until(() -> System.currentTimeMillis() / 1000 > second);
				local(camera, "Camera/p2.jpg", p2[1]);
				Contacts.opened = new CountDownLatch(1);
				Contacts.go = new CountDownLatch(1);
				menu.ibAutobackup.performClick();
			}
		}
		CardFixture.fsck(image);
	}
	/** Clicks a row of the Settings list and returns the dialog it opens, its listeners set. */
	static AlertDialog clickRow(ListView list, int pos) {
		list.performItemClick(list.getChildAt(pos), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void settingsSwitchesCacheAndDownloadPath() throws Exception {
		fixture = new CardFixture(ScreensTest.image()).connect();
		File cache = new File(Environment.getExternalStorageDirectory(), "WSD/cache");
		local(cache, ".A_JPG_1.jpg", new byte[5]);
		local(cache, ".B_JPG_2.jpg", new byte[5]);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListView list = settings.findViewById(R.id.setting_list);
		shadowOf(list).populateItems();
		// with a Wi-Fi card (no password row): format, firmware, app version, auto backup 3,
		// thumbnail 4, clear 5, player 6, path 7
		assertEquals(8, list.getCount());
		View format = list.getChildAt(0);
		assertEquals("FAT32", ((TextView) format.findViewById(R.id.setting_value)).getText().toString());
		assertEquals(View.GONE, format.findViewById(R.id.setting_switch).getVisibility());
		for (int row : new int[] { 3, 4, 6 })
			for (boolean on : new boolean[] { true, false }) {
				((Switch) list.getChildAt(row).findViewById(R.id.setting_switch)).setChecked(on);
				assertEquals(on, row == 3 ? WifiCloud.getAutoBackupStatus()
						: row == 4 ? WifiCloud.getEnableThumbnailCache() : WifiCloud.getEmbeddedPlayer());
			}

		clickRow(list, 5).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[0], cache.list());
		// a downloaded file named "cache" where the folder was: nothing to clear
		cache.delete();
		local(cache.getParentFile(), "cache", new byte[5]);
		clickRow(list, 5).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(5, cache.length());

		// the path: the watcher keeps 64 characters; a download then lands there
		AlertDialog path = clickRow(list, 7);
		String longPath = "DL/" + "x".repeat(70);
		((EditText) shadowOf(path).getView()).setText(longPath);
		path.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(longPath.substring(0, 64), WifiCloud.getDownloadPath());
		new LoadingDialog(settings, List.of(fixture.entry("README.TXT"))).show();
		File got = new File(Environment.getExternalStorageDirectory(), longPath.substring(0, 64) + "/README.TXT");
		CardFixture.until(() -> got.length() == 5);
	}

	@Test
	@Config(shadows = ShadowAccessoryUsbManager.class)
	public void readerPasswordRowSetsThePasswordOverUsb() throws Exception {
		try {
			ScreensTest.startUsb(CardFixture.fat32Image(false), "");
			// paused and resumed first: password results still reach the screen
			Settings settings = Robolectric.buildActivity(Settings.class).setup().pause().resume().get();
			ListView list = settings.findViewById(R.id.setting_list);
			shadowOf(list).populateItems();
			assertEquals(9, list.getCount());
			assertEquals(settings.getString(R.string.setting_setting_password),
					((TextView) list.getChildAt(4).findViewById(R.id.setting_title)).getText().toString());

			// unmatched entries are refused; matched ones reach the reader
			String[][] tries = { { "pw12", "pw13" }, { "pw12", "pw12" } };
			AlertDialog set = clickRow(list, 4);
			for (String[] t : tries) {
				((EditText) set.findViewById(R.id.app_new_password_edit)).setText(t[0]);
				((EditText) set.findViewById(R.id.app_new_password_confirm_edit)).setText(t[1]);
				final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				CardFixture.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
				assertEquals(settings.getString(t[0].equals(t[1]) ? R.string.setting_password_dialog_success
						: R.string.setting_password_dialog_error),
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
			assertEquals("pw12", DXTWiFiSD.sdCard.getUdiskPassword());

			// with a password the current one is asked first; then reset clears it
			AlertDialog ask = clickRow(list, 4);
			((EditText) shadowOf(ask).getView()).setText("PW12");
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			CardFixture.until(() -> DXTWiFiSD.sdCard.getUdiskPassword().isEmpty());
		} finally {
			if (DXTWiFiSD.sdCard != null)
				DXTWiFiSD.sdCard.closeDevice();
			ShadowAccessoryUsbManager.detach();
		}
	}
	/** Opens the card's Wi-Fi settings from MainMenu's menu; waits until the card's info fills it. */
	static Dialog wifiSettings(MainMenu menu) {
		shadowOf(menu).clickMenuItem(R.id.action_wifi_setting);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SDInfoSettingDialog);
		CardFixture.until(() -> text(dialog, R.id.username).length() > 0);
		return dialog;
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static void set(Dialog d, int id, String value) {
		((EditText) d.findViewById(id)).setText(value);
	}

	@Test
	public void cardWifiSettingsShowAndSendTheCardsInfo() throws Exception {
		fixture = new CardFixture(ScreensTest.image()).connect();
		// another client gave the card a guest account and a station SSID
		fixture.sd.getWifiInfo();
		WiFiInfo card = (WiFiInfo) fixture.info.await(DXTWiFiSD.INFO_MSG_READY).obj, set = WiFiInfo.createNew();
		set.setWifiMode(card.getWifiMode());
		set.setApSSID(card.getApSSID());
		set.setIP(card.getIP());
		set.setChannel(card.getChannel());
		set.setMaxUsers(2);
		set.setUsername(card.getUsername());
		set.setPassword(card.getPassword());
		set.setGuestName("guest");
		set.setGuestPassword("gpw");
		// the guest slots hold 8 bytes: longer values are refused and leave the block as it was
		assertThrows(IOException.class, () -> set.setGuestName("guestname"));
		assertThrows(IOException.class, () -> set.setGuestPassword("guestpass"));
		set.addStaSSID(set.new SSID("Home", "homekey1"));
		fixture.sd.updateWiFiInfo(set);
		// a received info (its block inside the packet) goes back to the card as it is
		WiFiInfo back = (WiFiInfo) fixture.info.await(DXTWiFiSD.INFO_MSG_READY).obj;
		back.setMaxUsers(3);
		fixture.sd.updateWiFiInfo(back);
		assertEquals(3, ((WiFiInfo) fixture.info.await(DXTWiFiSD.INFO_MSG_READY).obj).getMaxUsers());

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Dialog dialog = wifiSettings(menu);
		assertEquals(CardFixture.USER, text(dialog, R.id.username));
		assertEquals("guest", text(dialog, R.id.guest_name));
		assertEquals(card.getApSSID().getName(), text(dialog, R.id.ap_ssid_name));
		assertEquals("Home", text(dialog, R.id.sta_ssid_1_name));
		assertEquals("homekey1", text(dialog, R.id.sta_ssid_1_key));

		// the dialog's own checks
		int[][] wrong = { { R.id.username, R.string.invalid_username }, { R.id.password_2, R.string.unmatched_passwords } };
		for (int[] w : wrong) {
			set(dialog, w[0], "abc");
			dialog.findViewById(R.id.setting_confirm).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(menu.getString(w[1]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			set(dialog, w[0], w[0] == R.id.username ? CardFixture.USER : CardFixture.PASSWORD);
		}

		// edited values go to the card, which then answers with them
		set(dialog, R.id.ap_ssid_name, "NewAP");
		set(dialog, R.id.sta_ssid_1_key, "newkey99");
		dialog.findViewById(R.id.setting_confirm).performClick();
		CardFixture.until(() -> !updating());
		// the card's answer is told; its confirm closes the settings
		AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.wifi_info_submission_alert), shadowOf(told).getMessage().toString());
		told.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		Dialog again = wifiSettings(menu);
		assertEquals("NewAP", text(again, R.id.ap_ssid_name));
		assertEquals("Home", text(again, R.id.sta_ssid_1_name));
		assertEquals("newkey99", text(again, R.id.sta_ssid_1_key));
		assertEquals("guest", text(again, R.id.guest_name));

		// a card that does not answer: closing the settings ends the resending
		fixture.card.silence(true);
		set(again, R.id.ap_ssid_name, "Other");
		again.findViewById(R.id.setting_confirm).performClick();
		assertTrue(updating());
		again.findViewById(R.id.setting_cancel).performClick();
		CardFixture.until(() -> !updating());
	}

	private static boolean updating() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("updateWiFiInfo"));
	}
	@Test
	public void aFileFromAnotherClientAppearsMarkedNew() throws Exception {
		File image = ScreensTest.image();
		fixture = new CardFixture(image).connect();
		SDBrowser sd = Robolectric.buildActivity(SDBrowser.class).setup().get();
		ListView list = sd.findViewById(R.id.fileListView);
		CardFixture.until(() -> CardBrowserTest.names(list).contains("DCIM"));
		open(list, "DCIM");
		CardFixture.until(() -> CardBrowserTest.names(list).equals(List.of("A.JPG")));

		// another client writes DCIM/NEW.JPG, created after the app first listed the card (4 s on,
		// past FAT's 2 s steps); the card tells the app, which rescans the card; the new root is
		// shown when the user goes back up, then DCIM holds the file
		CardFixture.put(image, false, "DCIM/NEW.JPG", new byte[100], System.currentTimeMillis() + 4000);
		fixture.card.sendNewData("127.0.0.2", System.currentTimeMillis());
		fixture.file.await(DXTWiFiSD.FILE_MSG_FILE_SCAN);
		assertEquals(List.of("A.JPG"), CardBrowserTest.names(list));
		sd.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		open(list, "DCIM");
		CardFixture.until(() -> CardBrowserTest.names(list).contains("NEW.JPG"));
		int at = CardBrowserTest.names(list).indexOf("NEW.JPG");
		for (int i = 0; i < 2; i++) {
			View row = row(list, i);
			int mark = i == at ? View.VISIBLE : View.INVISIBLE;
			CardFixture.until(() -> row.findViewById(R.id.newfileImage).getVisibility() == mark);
		}
	}
}
