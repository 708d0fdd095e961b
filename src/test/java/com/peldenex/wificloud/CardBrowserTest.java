package com.peldenex.wificloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.peldenex.wifi.api.CardFixture;
import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.WiFiSDExFatTest;
import com.peldenex.wifi.api.WiFiSDReadTest;
import com.peldenex.wifi.aoa.ShadowAccessoryUsbManager;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;
import de.waldheinz.fs.util.FileDisk;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.exfat.ExFatFileSystem;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import standin.UdiskStandIn;

/**
 * The card browser, driven through SDBrowser and the screens it opens, on the
 * stand-in card (Wi-Fi, 127.0.0.1) unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class CardBrowserTest {
	static final byte[] SONG = CardFixture.bytes(200000, 1), CLIP = CardFixture.bytes(150000, 2),
			TEXT = "hello, card".getBytes();
	static final String[] ROOT = { "DCIM", "EMPTY", "A.JPG", "B.NEF", "SONG.MP3", "CLIP.MP4", "README.TXT" };
	static final String PROVIDER = "content://com.peldenex.wificloud.fileprovider/external/WSD/";
	private CardFixture fixture;
	private File ext;
	private ActivityController<SDBrowser> browser;

	@Before
	public void setUp() {
		ext = Environment.getExternalStorageDirectory();
		CardFixture.phoneStorage();
		// as Android does for an app that targets N or later
		StrictMode.enableDeathOnFileUriExposure();
	}

	@After
	public void tearDown() throws Exception {
		SDBrowser b = SDBrowser.workingActivity;
		for (int i = 0; i < 20 && b != null && !b.isFinishing(); i++)
			b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		if (MainMenu.mainMenu != null)
			MainMenu.exit();
		if (fixture != null)
			fixture.close();
		ShadowAccessoryUsbManager.detach();
		StrictMode.disableDeathOnFileUriExposure();
	}

	/**
	 * The card: folders DCIM (C.JPG, then D.NEF a RAW with no preview, and a 4 KiB .nomedia) and
	 * EMPTY, then the files of ROOT from A.JPG on (B.NEF a RAW photo holding a 40x30 JPEG), and
	 * HIDDEN.TXT with the hidden flag.
	 */
	static File image() throws Exception {
		File f = CardFixture.fat32Image(false);
		FileDisk disk = new FileDisk(f, false);
		FatFileSystem fs = FatFileSystem.read(disk, false);
		FsDirectory root = fs.getRoot();
		FsDirectory dcim = root.addDirectory("DCIM").getDirectory();
		write(dcim, "C.JPG", WiFiSDReadTest.jpeg(32, 24));
		write(dcim, "D.NEF", CardFixture.bytes(3000, 7));
		write(dcim, ".nomedia", CardFixture.bytes(4096, 3));
		root.addDirectory("EMPTY");
		write(root, "A.JPG", WiFiSDReadTest.jpeg(64, 48));
		write(root, "B.NEF", WiFiSDReadTest.raw(WiFiSDReadTest.jpeg(40, 30)));
		write(root, "SONG.MP3", SONG);
		write(root, "CLIP.MP4", CLIP);
		write(root, "README.TXT", TEXT);
		((FatLfnDirectoryEntry) write(root, "HIDDEN.TXT", TEXT)).setHiddenFlag(true);
		fs.close();
		disk.close();
		return f;
	}

	private static de.waldheinz.fs.FsDirectoryEntry write(FsDirectory dir, String name, byte[] data)
			throws Exception {
		de.waldheinz.fs.FsDirectoryEntry e = dir.addFile(name);
		e.getFile().write(0, ByteBuffer.wrap(data));
		return e;
	}

	/**
	 * Connected to the card over Wi-Fi, MainMenu's browse button: the SDBrowser it opens.
	 */
	private SDBrowser browse() throws Exception {
		fixture = new CardFixture(image()).connect();
		return openBrowser();
	}

	private SDBrowser openBrowser() {
		final MainMenu menu = MainMenu.mainMenu != null ? MainMenu.mainMenu
				: Robolectric.buildActivity(MainMenu.class).setup().get();
		CardFixture.until(() -> menu.ibUdisk.isEnabled());
		menu.ibUdisk.performClick();
		browser = Robolectric.buildActivity(SDBrowser.class, next()).setup();
		return browser.get();
	}

	/**
	 * The next activity started by any screen (waits for it).
	 */
	static Intent next() {
		final Intent[] i = new Intent[1];
		CardFixture.until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	/**
	 * The names a list of card entries (SDBrowser) or of the phone's files (LocalStorageBrowser) holds, in its order.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			names.add(item instanceof File ? ((File) item).getName() : ((FsDirectoryEntry) item).getName());
		}
		return names;
	}

	static ListView list(Activity a) {
		ListView list = a.findViewById(a instanceof SDBrowser ? R.id.fileListView : R.id.fileListView1);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Taps the row of that name.
	 */
	static void tap(Activity a, String name) {
		ListView list = list(a);
		shadowOf(list).performItemClick(names(list).indexOf(name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void check(Activity a, String... names) {
		ListView list = list(a);
		for (String name : names)
			list.getChildAt(names(list).indexOf(name)).findViewById(R.id.file_selected).performClick();
	}

	@Test
	public void browsesFoldersTabsAndThumbnails() throws Exception {
		// opened before the card has reported its root: the root shows once it comes
		fixture = new CardFixture(image());
		fixture.prefs(CardFixture.PASSWORD);
		DXTWiFiSD.startSDCard(RuntimeEnvironment.getApplication(), null);
		final SDBrowser b = Robolectric.buildActivity(SDBrowser.class).setup().get();
		DXTWiFiSD.sdCard.start("127.0.0.1", CardFixture.USER, CardFixture.PASSWORD);
		CardFixture.until(() -> b.getTitle().toString().equals("SD card /"));
		final ListView list = list(b);
		// hidden entries are left out
		assertEquals(List.of(ROOT), names(list));
		// the photo's thumbnail arrives in its row, scaled to the list's size
		final ImageView thumb = list.findViewWithTag(list.getItemAtPosition(2));
		CardFixture.until(() -> thumb.getDrawable() instanceof BitmapDrawable);
		assertEquals(96, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		b.findViewById(R.id.button_photo).performClick();
		assertEquals(List.of("DCIM", "EMPTY", "A.JPG", "B.NEF"), names(list));
		assertEquals("SD card / [Photos]", b.getTitle().toString());
		b.findViewById(R.id.button_music).performClick();
		assertEquals(List.of("DCIM", "EMPTY", "SONG.MP3"), names(list));
		b.findViewById(R.id.button_video).performClick();
		assertEquals(List.of("DCIM", "EMPTY", "CLIP.MP4"), names(list));
		b.findViewById(R.id.button_all).performClick();
		assertEquals(List.of(ROOT), names(list));

		tap(b, "DCIM");
		CardFixture.until(() -> names(list).equals(List.of("C.JPG", "D.NEF")));
		assertEquals("SD card /DCIM", b.getTitle().toString());
		b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(List.of(ROOT), names(list));
		tap(b, "EMPTY");
		CardFixture.until(() -> names(list).isEmpty());
		assertEquals("SD card /EMPTY [empty]", b.getTitle().toString());
		assertEquals(b.getString(R.string.empty_folder), ShadowToast.getTextOfLatestToast());
		b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(List.of(ROOT), names(list));
	}

	@Test
	public void viewsAJpegAndARawPhotoNextAndPrevious() throws Exception {
		SDBrowser b = browse();
		tap(b, "A.JPG");
		Intent intent = next();
		assertEquals(PhotoViewer.class.getName(), intent.getComponent().getClassName());
		final PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class, intent).setup().get();
		final ImageView photo = viewer.findViewById(R.id.photo_view);
		CardFixture.until(() -> width(photo) == 64);
		// previous at the first photo (the folders lead the list) loads nothing and leaves the viewer working
		viewer.findViewById(R.id.photo_previous).performClick();
		viewer.findViewById(R.id.photo_next).performClick();
		// the RAW photo shows its embedded JPEG
		CardFixture.until(() -> width(photo) == 40);
		assertEquals("B.NEF", viewer.getTitle().toString());
		viewer.findViewById(R.id.photo_previous).performClick();
		CardFixture.until(() -> width(photo) == 64);
		assertEquals("A.JPG", viewer.getTitle().toString());

		// a RAW with no preview after a JPEG shows no picture, not the JPEG's
		tap(b, "DCIM");
		CardFixture.until(() -> names(list(b)).contains("C.JPG"));
		tap(b, "C.JPG");
		PhotoViewer second = Robolectric.buildActivity(PhotoViewer.class, next()).setup().get();
		ImageView shown = second.findViewById(R.id.photo_view);
		CardFixture.until(() -> width(shown) == 32);
		second.findViewById(R.id.photo_next).performClick();
		CardFixture.until(() -> second.findViewById(R.id.photo_progress).getVisibility() == View.INVISIBLE
				&& shown.getDrawable() == null);
		assertEquals("D.NEF", second.getTitle().toString());
	}

	@Test
	public void playsMusicThroughTheLocalMediaServer() throws Exception {
		String url = "http://127.0.0.1:8080/SONG.MP3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// a released player throws, as on a phone
		ShadowMediaPlayer.setCreateListener((p, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		SDBrowser b = browse();
		tap(b, "SONG.MP3");
		// the player took the server's url (prepare throws on any other)
		assertTrue(b.getTitle().toString().endsWith("/SONG.MP3"));
		// the server gives the card file, whole and from a range on, as the player reads it
		assertArrayEquals(SONG, read(url, null, 200));
		assertArrayEquals(Arrays.copyOfRange(SONG, 150000, SONG.length), read(url, "bytes=150000-", 206));
		b.findViewById(R.id.button_video).performClick(); // stop
		assertEquals("SD card / [Music]", b.getTitle().toString());
		// the screen left and gone, a call no longer reaches it (nor its released player)
		b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		browser.pause().stop().destroy();
		shadowOf(b.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
	}

	static byte[] read(String url, String range, int status) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		if (range != null)
			http.setRequestProperty("Range", range);
		assertEquals(status, http.getResponseCode());
		return http.getInputStream().readAllBytes();
	}

	@Test
	public void playsAVideoStreamedOrDownloaded() throws Exception {
		SDBrowser b = browse();
		tap(b, "CLIP.MP4");
		Intent play = next();
		assertEquals(IjkPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8080/CLIP.MP4", play.getStringExtra("url"));
		assertArrayEquals(CLIP, read(play.getStringExtra("url"), null, 200));
		IjkPlayerActivity player = Robolectric.buildActivity(IjkPlayerActivity.class, play).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
		assertEquals(play.getStringExtra("url"), video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// the embedded player off, a video the card does not stream: download, then the viewer
		WifiCloud.setEmbeddedPlayer(false);
		tap(b, "CLIP.MP4");
		assertEquals("http://127.0.0.1:8080/CLIP.MP4", next().getDataString());
		ListView list = list(b);
		FsDirectoryEntry clip = (FsDirectoryEntry) list.getItemAtPosition(names(list).indexOf("CLIP.MP4"));
		DXTWiFiSD.sdCard.onStreamingModeCallback(clip, false);
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		Intent download = next();
		assertEquals(VideoPlayer.class.getName(), download.getComponent().getClassName());
		Robolectric.buildActivity(VideoPlayer.class, download).setup();
		// a file uri would throw (FileUriExposedException): the copy goes out through the provider
		Intent view = next();
		assertEquals(PROVIDER + "CLIP.MP4", view.getDataString());
		assertEquals("video/*", view.getType());
		assertArrayEquals(CLIP, content(view));
		// played again: the whole copy is there, no download
		DXTWiFiSD.sdCard.onStreamingModeCallback(clip, false);
		assertEquals(view.getData(), next().getData());

		// the copy gone, the card stops answering during the download: the screen says so and
		// closes, and leaves no partial copy
		File copy = new File(ext, "WSD/CLIP.MP4");
		copy.delete();
		fixture.card.silence(true);
		DXTWiFiSD.sdCard.onStreamingModeCallback(clip, false);
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		final VideoPlayer failing = Robolectric.buildActivity(VideoPlayer.class, next()).setup().get();
		CardFixture.until(() -> failing.isFinishing());
		assertEquals(b.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(copy.exists());
		fixture.card.silence(false);
	}

	@Test
	public void opensADocumentThroughTheFileProvider() throws Exception {
		SDBrowser b = browse();
		tap(b, "README.TXT");
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(PROVIDER + "README.TXT", view.getDataString());
		assertArrayEquals(TEXT, content(view));
	}

	/**
	 * What the viewer reads through the uri it was given.
	 */
	static byte[] content(Intent view) throws Exception {
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view.getData())) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadsTheSelectedFiles() throws Exception {
		File wsd = new File(ext, "WSD");
		wsd.mkdirs();
		Files.write(new File(wsd, "A.JPG").toPath(), TEXT);
		SDBrowser b = browse();
		shadowOf(b).clickMenuItem(R.id.action_select);
		Downloader d = Robolectric.buildActivity(Downloader.class, next()).setup().get();
		// a RAW last: its progress ends at the file's length, not at its preview's
		check(d, "A.JPG", "B.NEF");
		d.findViewById(R.id.button_download).performClick();
		until(R.string.download_complete);
		assertArrayEquals(TEXT, Files.readAllBytes(new File(wsd, "A.JPG").toPath()));
		assertArrayEquals(fixtureBytes("A.JPG"), Files.readAllBytes(new File(wsd, "A_1.JPG").toPath()));
		assertArrayEquals(WiFiSDReadTest.jpeg(40, 30), Files.readAllBytes(new File(wsd, "B.jpg").toPath()));
		// each under the name it was given
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(List.of(new File(wsd, "A_1.JPG").getPath(),
				new File(wsd, "B.jpg").getPath())));
		// closed as its user does: a batch left open would also take the next batch's messages
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDismiss).performClick();

		// a RAW with no preview fails the batch and leaves no file; the JPEG before it arrives
		browser.pause().resume();
		tap(b, "DCIM");
		CardFixture.until(() -> names(list(b)).contains("D.NEF"));
		shadowOf(b).clickMenuItem(R.id.action_select);
		d = Robolectric.buildActivity(Downloader.class, next()).setup().get();
		check(d, "C.JPG", "D.NEF");
		d.findViewById(R.id.button_download).performClick();
		until(R.string.download_failed);
		assertArrayEquals(fixtureBytes("DCIM/C.JPG"), Files.readAllBytes(new File(wsd, "C.JPG").toPath()));
		assertFalse(new File(wsd, "D.jpg").exists());
	}

	private byte[] fixtureBytes(String path) throws Exception {
		return CardFixture.get(fixture.image, false, path);
	}

	/**
	 * Menu "delete" -> Deleter: checks those names, confirms, waits for DeleteDialog to finish.
	 */
	private void delete(SDBrowser b, String... names) {
		shadowOf(b).clickMenuItem(R.id.action_delete);
		Deleter d = Robolectric.buildActivity(Deleter.class, next()).setup().get();
		check(d, names);
		d.findViewById(R.id.button_delete).performClick();
		confirm();
		until(R.string.delete_file_complete);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDismiss).performClick();
		assertTrue(d.isFinishing());
		browser.pause().resume();
	}

	@Test
	public void deletesFilesAndFoldersOrSaysTheCardIsBusy() throws Exception {
		SDBrowser b = browse();
		delete(b, "DCIM", "README.TXT");
		assertEquals(List.of("EMPTY", "A.JPG", "B.NEF", "SONG.MP3", "CLIP.MP4"), names(list(b)));
		// an independent reader agrees
		assertNull(fixtureBytes("DCIM"));
		assertNull(fixtureBytes("README.TXT"));
		assertArrayEquals(SONG, fixtureBytes("SONG.MP3"));
		CardFixture.fsck(fixture.image);

		// another client writes: the busy message, nothing removed
		fixture.card.holdWriteSession(true);
		shadowOf(b).clickMenuItem(R.id.action_delete);
		Deleter d = Robolectric.buildActivity(Deleter.class, next()).setup().get();
		check(d, "SONG.MP3");
		d.findViewById(R.id.button_delete).performClick();
		confirm();
		final String busy = d.getString(R.string.write_busy);
		CardFixture.until(() -> busy.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertArrayEquals(SONG, fixtureBytes("SONG.MP3"));
		fixture.card.holdWriteSession(false);

		// files only, their listing ending once the dialog is on screen: they go
		CountDownLatch shown = new CountDownLatch(1);
		deleting(b, onWorker(fixture.entry("CLIP.MP4"), "getName", () -> await(shown)));
		shown.countDown();
		until(R.string.delete_file_complete);
		assertNull(fixtureBytes("CLIP.MP4"));
		// the card stops answering while a file goes: the dialog says the deletion failed
		deleting(b, onWorker(fixture.entry("A.JPG"), "getParent", () -> fixture.card.silence(true)));
		until(R.string.delete_file_failed);
		fixture.card.silence(false);
	}

	/**
	 * A DeleteDialog for those entries, shown and laid out.
	 */
	private static void deleting(Activity a, FsDirectoryEntry... entries) {
		new DeleteDialog(a, List.of(entries)).show();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the latest dialog's loading text reads that string.
	 */
	private static void until(int text) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final String s = dialog.getContext().getString(text);
		CardFixture.until(() -> s.equals(((TextView) dialog.findViewById(R.id.textLoadingFile)).getText().toString()));
	}

	/**
	 * The entry, with r run first whenever a thread other than the main one calls that method.
	 */
	static FsDirectoryEntry onWorker(final FsDirectoryEntry e, final String method, final Runnable r) {
		return (FsDirectoryEntry) Proxy.newProxyInstance(FsDirectoryEntry.class.getClassLoader(),
				new Class<?>[] { FsDirectoryEntry.class }, (p, m, args) -> {
					if (m.getName().equals(method) && Looper.myLooper() != Looper.getMainLooper())
						r.run();
					return m.invoke(e, args);
				});
	}

	static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException x) {
			throw new AssertionError(x);
		}
	}

	@Test
	public void deletesOnAnExFatCard() throws Exception {
		File image = WiFiSDExFatTest.image();
		ExFatFileSystem fs = WiFiSDExFatTest.mount(image);
		WiFiSDExFatTest.put(fs, "one.txt", new byte[10]);
		WiFiSDExFatTest.put(fs, "big.bin", CardFixture.bytes(50000, 8));
		WiFiSDExFatTest.put(fs, "DIR/in.txt", new byte[10]);
		// in MANY one set of four entries, then sets of three: the set of "41" runs across the
		// folder's first cluster boundary (128 entries); the 17 entries of the long name start
		// exactly at its second (256), in a third cluster only the FAT chain reaches
		WiFiSDExFatTest.put(fs, "MANY/a long file name.txt", new byte[1]);
		for (int i = 0; i < 84; i++)
			WiFiSDExFatTest.put(fs, "MANY/" + i, new byte[] {(byte) i});
		String longName = "L".repeat(220);
		WiFiSDExFatTest.put(fs, "MANY/" + longName, new byte[1]);
		WiFiSDExFatTest.put(fs, "keep.txt", new byte[10]);
		long free = fs.getFreeClusterCnt();
		long first = fs.getRoot().getEntry("one.txt").getStartCluster();
		fixture = new CardFixture(image).connect();
		final SDBrowser b = openBrowser();
		delete(b, "one.txt", "big.bin", "DIR");
		assertEquals(List.of("MANY", "keep.txt"), names(list(b)));
		tap(b, "MANY");
		CardFixture.until(() -> names(list(b)).contains("41"));
		delete(b, "41", longName);

		WiFiSDExFatTest.fsck(image);
		ExFatFileSystem again = WiFiSDExFatTest.mount(image);
		assertEquals(List.of("MANY", "keep.txt"), WiFiSDExFatTest.names(again.getRoot()));
		de.zalteno.fs.FsDirectory many = again.getRoot().getEntry("MANY").getDirectory();
		assertEquals(84, WiFiSDExFatTest.names(many).size());
		assertNull(many.getEntry("41"));
		assertNull(many.getEntry(longName));
		for (int i = 0; i < 84; i++)
			if (i != 41) assertArrayEquals(new byte[] {(byte) i}, WiFiSDExFatTest.read(many.getEntry("" + i)));
		// the clusters of one.txt, big.bin (13), DIR and its file, "41" and the long name are free
		// again; the deleted file's own cluster is the first free one
		assertEquals(free + 1 + 13 + 2 + 2, again.getFreeClusterCnt());
		assertEquals(first, again.getNextFreeCluster());
	}

	@Test
	@Config(shadows = ShadowAccessoryUsbManager.class)
	public void cardRemovedOrReaderDetachedClosesTheBrowsingScreens() throws Exception {
		UdiskStandIn reader = ScreensTest.startUsb(image(), "");
		final SDBrowser b = openBrowser();
		shadowOf(b).clickMenuItem(R.id.action_select);
		final Downloader d = Robolectric.buildActivity(Downloader.class, next()).setup().get();
		reader.setCardPresent(false);
		CardFixture.until(() -> b.isFinishing() && d.isFinishing());

		reader.setCardPresent(true);
		final SDBrowser b2 = openBrowser();
		shadowOf(b2).clickMenuItem(R.id.action_delete);
		final Deleter del = Robolectric.buildActivity(Deleter.class, next()).setup().get();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
		CardFixture.until(() -> b2.isFinishing() && del.isFinishing());
		// MainMenu's card buttons stop and its capacity clears
		assertFalse(MainMenu.mainMenu.ibUdisk.isEnabled());
		assertEquals("", MainMenu.mainMenu.tvTotalCapacity.getText().toString());
	}

	@Test
	public void aWiFiCardThatGoesSilentClosesTheBrowsingScreens() throws Exception {
		final SDBrowser b = browse();
		tap(b, "A.JPG");
		final PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class, next()).setup().get();
		fixture.card.close();
		CardFixture.until(() -> b.isFinishing() && viewer.isFinishing());
		assertEquals(b.getString(R.string.main_no_card), MainMenu.mainMenu.tvProductName.getText().toString());
		assertFalse(MainMenu.mainMenu.ibUdisk.isEnabled());
		// the menu keeps the card object: its Wi-Fi settings still open
		shadowOf(MainMenu.mainMenu).clickMenuItem(R.id.action_wifi_setting);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SDInfoSettingDialog);
	}

	private static int width(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
	}
}
