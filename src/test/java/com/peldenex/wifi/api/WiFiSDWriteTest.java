/*
 * Tests for writing through DXTWiFiSD and WiFiSDManager against the card CardFixture serves from
 * an image file. They cover the write session and its notice to other clients, raw writes at any
 * offset, file upload, notices of new data, op mode and power, and shoot-and-view. After writing,
 * each test reads the image file directly, or through CardFixture.get and fsck, rather than
 * trusting the client's own view. connect builds the card and stores the fixture so that tearDown
 * closes it.
 */
package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.peldenex.wifi.protocol.AuthenticatePacket;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The write session, writing, upload, new data from other clients, the card's op mode and
 * power, and shoot and view, through DXTWiFiSD against the stand-in card (folders, deleting and the
 * card's Wi-Fi settings go through the screens: CardBrowserTest, UploadScreensTest). What the app
 * wrote is checked with fat32-lib and fsck.fat on the image file.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiSDWriteTest {

	private CardFixture fx;

	@After
	public void tearDown() {
		if (fx != null) fx.close();
	}

	/**
	 * Each named file gets 2000 generated bytes, using the path's length as the second argument to
	 * bytes.
	 */
	private CardFixture connect(String... files) throws Exception {
		File image = CardFixture.fat32Image(false);
		for (String f : files) CardFixture.put(image, false, f, CardFixture.bytes(2000, f.length()));
		return fx = new CardFixture(image).connect();
	}

	@Test
	public void writeSessionTellsOtherClientsAndBusyCardRefuses() throws Exception {
		connect();
		// A second client on an ephemeral loopback port. The 5-second timeout makes a missing
		// notice fail the test instead of hanging it.
		DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		other.setSoTimeout(5000);
		try {
			AuthenticatePacket auth = new AuthenticatePacket(CardFixture.USER, CardFixture.PASSWORD);
			other.send(new DatagramPacket(auth.getByteArray(), auth.getLength(), InetAddress.getByName("127.0.0.1"),
					fx.card.getPort()));
			DatagramPacket answer = new DatagramPacket(new byte[1250], 1250);
			// This first receive takes the login answer, so the next receive gets the notice sent
			// by writeDataStop.
			other.receive(answer);

			assertTrue(fx.sd.writeDataStart());
			fx.sd.setWriteFileStartTime(1234567891234L);
			fx.sd.writeDataStop();
			other.receive(answer);
			assertEquals(9, answer.getData()[7]);
			// Byte 7 is expected to be 9, and bytes 12 to 19 to hold the start time as a
			// big-endian long, cut to whole seconds: 1234567891234 becomes 1234567891000.
			assertEquals(1234567891000L, ByteBuffer.wrap(answer.getData(), 12, 8).getLong());
		} finally {
			other.close();
		}

		// A card holding another client's write session refuses a new one.
		fx.card.holdWriteSession(true);
		assertFalse(fx.sd.writeDataStart());
	}

	@Test
	public void writesAnyOffsetAndResendsAfterLostAcks() throws Exception {
		connect();
		// 30 MiB + 123 is not on a sector boundary, so the write must handle a partial first
		// sector.
		long at = 30L * 1024 * 1024 + 123;
		byte[] data = CardFixture.bytes(5000, 7);
		assertTrue(fx.sd.writeDataStart());
		// The first two write acknowledgements are lost, so the data must be sent again until
		// acknowledged.
		fx.card.dropWriteAcks(2);
		ByteBuffer src = ByteBuffer.wrap(data);
		WiFiSDManager.writeData(at, src);
		assertEquals(0, src.remaining());
		fx.sd.writeDataStop();

		byte[] all = Files.readAllBytes(fx.image.toPath());
		assertArrayEquals(data, Arrays.copyOfRange(all, (int) at, (int) at + data.length));
	}

	@Test
	public void uploadsFilesAndFullCardGivesError1() throws Exception {
		connect("DCIM/OLD.JPG");
		CardFixture.phoneStorage();
		FsDirectory dcim = fx.entry("DCIM").getDirectory();
		byte[] data = CardFixture.bytes(300000, 9);
		File source = File.createTempFile("upload", ".jpg");
		source.deleteOnExit();
		Files.write(source.toPath(), data);
		long free = fx.sd.getFreeSize();

		assertTrue(fx.sd.writeDataStart());
		FsDirectoryEntry entry = fx.sd.addFile(dcim, "Upload file.jpg", source);
		assertSame(entry, fx.directory.await(DXTWiFiSD.DIRECTORY_MSG_ADDFILE_RESULT).obj);
		FsFile file = entry.getFile();
		// Chunks of 128 KiB at offsets 0, 131072 and 262144. The last one is 300000 - 262144 =
		// 37856 bytes. slice gives each chunk its own position 0.
		for (int off = 0; off < data.length; off += 131072) {
			fx.sd.WriteDataToFile(file, off, ByteBuffer.wrap(data, off, Math.min(131072, data.length - off)).slice());
			assertSame(file, fx.directory.await(DXTWiFiSD.DIRECTORY_MSG_WRITE_FILE_DONE).obj);
		}
		dcim.flush();
		fx.sd.flush();
		fx.sd.setThumbnailToCache(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), entry);

		// A write at 1 GiB is expected to report error 1.
		fx.sd.WriteDataToFile(file, 1L << 30, ByteBuffer.wrap(data));
		assertEquals(1, fx.directory.await(DXTWiFiSD.DIRECTORY_MSG_WRITE_FILE_ERROR).arg1);
		fx.sd.writeDataStop();

		FileSizeInfo size = fx.sd.calculateFileUseSize("Upload file.jpg", data.length);
		// "Upload file.jpg" has 15 characters, which need two 13-character long-name entries plus
		// the short entry, giving 3. A 512-byte cluster holds 16 entries of 32 bytes.
		assertEquals(3, size.entryCnt);
		assertEquals(16, size.entryCntPerCluster);
		// 300000 / 512 rounded up is 586 clusters, and the free count must fall by exactly that
		// many.
		assertEquals((data.length + 511) / 512, size.fileClusterCnt);
		assertEquals(free - size.fileClusterCnt, fx.sd.getFreeSize());
		assertArrayEquals(data, CardFixture.get(fx.image, false, "DCIM/Upload file.jpg"));
		CardFixture.fsck(fx.image);
		// The cache name puts a dot first, replaces the file name's dot with "_", and appends the
		// entry's creation time.
		File thumb = new File(Environment.getExternalStorageDirectory(), "WSD/cache/.Upload file_jpg_" + entry.getCreated() + ".jpg");
		assertTrue(thumb.length() > 0);
		source.delete();
	}

	@Test
	public void newDataFromAnotherClientIsScanned() throws Exception {
		connect();
		fx.sd.setMyIp("127.0.0.1");

		fx.card.sendNewData("127.0.0.1", 1000);
		fx.card.sendNewData("127.0.0.2", 2000);
		fx.file.await(DXTWiFiSD.FILE_MSG_DATA_UPDATED);
		assertNull(fx.file.find(DXTWiFiSD.FILE_MSG_DATA_UPDATED));
		assertEquals(2000, fx.sd.getLastWriteDateTime(false));

		FsDirectory shown = fx.root();
		// The file goes into the image behind the client's back, so only the scan can find it.
		CardFixture.put(fx.image, false, "DCIM/NEW.JPG", new byte[100]);
		fx.sd.getNewFile();
		FsDirectory root = (FsDirectory) fx.file.await(DXTWiFiSD.FILE_MSG_FILE_SCAN).obj;
		assertNotNull(root.getEntry("DCIM").getDirectory().getEntry("NEW.JPG"));
		// The scanned root is expected to compare equal to the root shown before the scan.
		assertTrue(fx.sd.compareDirectory(root, shown));
	}

	@Test
	public void cardSettingsOpModeAndPowerOff() throws Exception {
		connect();

		// the card starts in AP mode; asked for station mode, it then reports station mode
		fx.sd.SwapWiFiOPMode(true, 0);
		// The mode change is confirmed first, and only then are the settings read back.
		fx.info.await(DXTWiFiSD.OP_MODE_CHANGED);
		fx.sd.getWifiInfo();
		assertEquals(WiFiInfo.WIFI_MODE_STA, ((WiFiInfo) fx.info.await(DXTWiFiSD.INFO_MSG_READY).obj).getWifiMode());

		fx.sd.enablePollingWSD(true);
		fx.sd.powerOff();
		// After powerOff, the dev recorder is expected to get a message whose what is 0.
		fx.dev.await(0);
	}

	@Test
	public void shootAndViewLoadsTheNewestPhoto() throws Exception {
		connect("DCIM/OLD.JPG");
		fx.sd.startShootAnView();
		CardFixture.put(fx.image, false, "DCIM/SHOT.JPG", WiFiSDReadTest.jpeg(640, 480));
		// The new-data notice comes from another address, which starts loading the newest photo at
		// its full width of 640.
		fx.card.sendNewData("127.0.0.2", 1000);

		fx.file.await(DXTWiFiSD.FILE_MSG_DATA_UPDATED);
		assertEquals(640, ((Bitmap) fx.file.await(DXTWiFiSD.FILE_MSG_LOADING_COMPLETE).obj).getWidth());

		// Asked for 320x240, the newest shot is loaded again at width 320.
		fx.sd.loadNewShotImage(320, 240);
		assertEquals(320, ((Bitmap) fx.file.await(DXTWiFiSD.FILE_MSG_LOADING_COMPLETE).obj).getWidth());
	}
}
