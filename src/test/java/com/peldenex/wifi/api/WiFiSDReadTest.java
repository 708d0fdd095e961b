/*
 * Tests for reading through DXTWiFiSD and WiFiSDManager, run against a card that CardFixture
 * serves from a FAT32 image file. Each test builds an image, puts files in it, connects, and then
 * waits for the messages the client posts to the fixture's recorders (login, fsInit, directory,
 * file). It compares what was read with the bytes in the image. jpeg, exif and raw build the photo
 * payloads the card holds. tearDown closes any fixture a test opened, so the next test starts with
 * a fresh card.
 */
package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.os.Message;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Connect, log in, mount, read, browse, download and pictures over Wi-Fi, through DXTWiFiSD
 * against the stand-in card.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiSDReadTest {

	/**
	 * Set by each test that connects, and left null by the buffer-dump test and by any test that
	 * fails before connecting.
	 */
	private CardFixture fx;

	@After
	public void tearDown() {
		// The null check covers tests that never built a fixture.
		if (fx != null) fx.close();
	}

	@Test
	public void connectsLogsInAndMounts() throws Exception {
		// The flag passed to fat32Image is passed again to put, so both agree on the image layout.
		// mountsAnMbrPartitionedCard passes true to both.
		File image = CardFixture.fat32Image(false);
		CardFixture.put(image, false, "DCIM/A.TXT", CardFixture.bytes(3000, 1));
		fx = new CardFixture(image).connect(CardFixture.PASSWORD, false);

		// DEVICE_FOUND carries the found device in obj, and the card answers on the loopback
		// address.
		WiFiSDDevice device = (WiFiSDDevice) fx.login.await(DXTWiFiSD.DEVICE_FOUND).obj;
		assertEquals("127.0.0.1", device.getIPString());
		// A login result with arg1 1 is the expected outcome for the right password.
		assertEquals(1, fx.login.await(DXTWiFiSD.LOGIN_RESULT).arg1);
		// The three init steps are awaited in the order the mount reports them: MBR, then BPB,
		// then the rest.
		fx.fsInit.await(DXTWiFiSD.FS_INIT_STEP_READ_MBR_DONE);
		fx.fsInit.await(DXTWiFiSD.FS_INIT_STEP_READ_BPB_DONE);
		fx.fsInit.await(DXTWiFiSD.FS_INIT_STEP_READ_ALL_DONE);
		FsDirectory root = (FsDirectory) fx.directory.await(DXTWiFiSD.DIRECTORY_MSG_ROOT_READY).obj;
		assertTrue(root.getEntry("DCIM").isDirectory());

		assertTrue(fx.sd.isFileSystemReady());
		assertTrue(fx.sd.getRootDirectoryReady());
		assertEquals("ver 3.0", fx.sd.getFirmwareVersion());
	}

	@Test
	public void dumpsAFlippedBufferInEveryMode() {
		// a flipped buffer's limit is below its capacity; each dump reads its part and restores both
		for (int capacity : new int[] { 100, 1024 }) {
			for (int mode : new int[] { DXTdebug.SHOW_MODE_ALL, DXTdebug.SHOW_MODE_LAST_512BYTE, DXTdebug.SHOW_MODE_FIRST_512BYTE }) {
				ByteBuffer buffer = ByteBuffer.allocate(capacity);
				// After flip, position is 0 and limit is 40, below both capacities, so each mode
				// must read only the 40 bytes and then put position and limit back.
				buffer.put(new byte[40]).flip();
				DXTdebug.printByteBufferData(mode, buffer);
				assertEquals(0, buffer.position());
				assertEquals(40, buffer.limit());
			}
		}
	}

	@Test
	public void mountsAnMbrPartitionedCard() throws Exception {
		File image = CardFixture.fat32Image(true);
		byte[] data = CardFixture.bytes(5000, 2);
		CardFixture.put(image, true, "DCIM/B.BIN", data);
		fx = new CardFixture(image).connect();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Offset 0 with a count of data.length reads the whole 5000-byte file.
		fx.sd.writeFileTo(out, fx.entry("DCIM/B.BIN"), 0, data.length);
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void readsAnyOffsetAndResendsLostDataPackets() throws Exception {
		File image = CardFixture.fat32Image(false);
		CardFixture.put(image, false, "X.BIN", CardFixture.bytes(200000, 3));
		fx = new CardFixture(image).connect();
		// The whole image, because readData addresses the card by absolute byte offset rather than
		// by file.
		byte[] all = java.nio.file.Files.readAllBytes(image.toPath());

		ByteBuffer dst = ByteBuffer.allocate(70000);
		// readData fills dst from its position to its limit: 70000 bytes starting at offset 777,
		// so bytes 777 to 70777 of the image.
		WiFiSDManager.readData(777, dst);
		assertEquals(70000, dst.position());
		assertArrayEquals(Arrays.copyOfRange(all, 777, 70777), dst.array());

		// The next three data packets are lost, so the read completes only if the client asks for
		// them again.
		fx.card.dropDataPackets(3);
		dst = ByteBuffer.allocate(3000);
		// With position 100, only 2900 bytes are read (from 1 MiB + 5 to 1 MiB + 2905), and the
		// first 100 bytes of the array stay zero.
		dst.position(100);
		WiFiSDManager.readData(1024 * 1024 + 5, dst);
		assertArrayEquals(Arrays.copyOfRange(all, 1024 * 1024 + 5, 1024 * 1024 + 2905),
				Arrays.copyOfRange(dst.array(), 100, 3000));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Offset 4097 with a count of 140000 ends at 144097, an offset that is not aligned to a
		// 512-byte boundary at either end.
		WiFiSDManager.readDataTo(null, out, 4097, 140000);
		assertArrayEquals(Arrays.copyOfRange(all, 4097, 144097), out.toByteArray());

		// a card that stays silent ends in a read error after the retries
		fx.card.silence(true);
		try {
			WiFiSDManager.readData(0, ByteBuffer.allocate(512));
			fail();
		} catch (IOException e) {
			assertEquals(WiFiSDDevice.DEVICE_READ_DATA_ERROR_MSG, e.getMessage());
		}
	}

	@Test
	public void cancelsDirectoryReadingAndComparesDirectories() throws Exception {
		File image = CardFixture.fat32Image(false);
		CardFixture.put(image, false, "DCIM/100/P.JPG", new byte[10]);
		CardFixture.put(image, false, "MUSIC/S.MP3", new byte[10]);
		fx = new CardFixture(image).connect();
		FsDirectory root = fx.root();
		FsDirectoryEntry dcim = root.getEntry("DCIM");
		FsDirectoryEntry music = root.getEntry("MUSIC");

		// a cancelled reading reports nothing; the next one still does
		fx.card.silence(true);
		// The card is silent while MUSIC is requested, so this reading is still pending when it is
		// cancelled.
		fx.sd.getDirectory(music);
		fx.sd.cancelDirectoryReading(music);
		fx.card.silence(false);
		fx.sd.getDirectory(dcim);
		assertSame(dcim, fx.directory.await(DXTWiFiSD.DIRECTORY_MSG_READY).obj);
		// A second READY would mean the cancelled MUSIC reading had reported after all.
		assertNull(fx.directory.find(DXTWiFiSD.DIRECTORY_MSG_READY));

		// The root as the client holds it must equal the root read earlier, while a different
		// folder or a null directory must not.
		assertTrue(fx.sd.compareDirectory(root, fx.sd.getRootDirectory()));
		assertFalse(fx.sd.compareDirectory(root, dcim.getDirectory()));
		assertFalse(fx.sd.compareDirectory(null, root));
	}

	@Test
	public void downloadsFilesAndTheJpegOfRawPhotos() throws Exception {
		File image = CardFixture.fat32Image(false);
		byte[] data = CardFixture.bytes(300000, 4);
		byte[] jpeg = jpeg(64, 48);
		CardFixture.put(image, false, "DCIM/V.MP4", data);
		CardFixture.put(image, false, "DCIM/R.NEF", raw(jpeg));
		fx = new CardFixture(image).connect();
		FsDirectoryEntry video = fx.entry("DCIM/V.MP4");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Long.MAX_VALUE as the count asks for everything up to the file's end.
		fx.sd.writeFileTo(out, video, 0, Long.MAX_VALUE);
		assertArrayEquals(data, out.toByteArray());
		Message progress = fx.file.await(DXTWiFiSD.FILE_MSG_LOADING_PROGRESS);
		assertSame(video, progress.obj);
		fx.file.await(DXTWiFiSD.FILE_MSG_LOADING_COMPLETE);

		// the count is cut at the file's end
		out.reset();
		// Offset 299990 with a count of 100 is cut to the 10 bytes left before the 300000-byte
		// end.
		fx.sd.writeFileTo(out, video, 299990, 100);
		assertArrayEquals(Arrays.copyOfRange(data, 299990, 300000), out.toByteArray());

		out.reset();
		// For the RAW file, only the embedded JPEG that raw() placed in it comes back, not the
		// whole TIFF.
		fx.sd.writeFileTo(out, fx.entry("DCIM/R.NEF"), 0, Long.MAX_VALUE);
		assertArrayEquals(jpeg, out.toByteArray());

		CardFixture.Recorder mine = new CardFixture.Recorder();
		// Loading with its own recorder, completion must reach that recorder and not only the
		// fixture's.
		fx.sd.loadFile(video, mine, 0);
		mine.await(DXTWiFiSD.FILE_MSG_LOADING_COMPLETE);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void takesTheExifThumbnailAndTellsStreamability() throws Exception {
		File image = CardFixture.fat32Image(false);
		CardFixture.put(image, false, "DCIM/E.JPG", exif(jpeg(640, 480), jpeg(40, 30)));
		CardFixture.put(image, false, "DCIM/M.MP4", new byte[100]);
		fx = new CardFixture(image).connect();

		// the embedded EXIF thumbnail, not a sampled decode of the photo
		FsDirectoryEntry photo = fx.entry("DCIM/E.JPG");
		fx.sd.loadThumb(photo);
		HashMap<String, Object> map = (HashMap<String, Object>) fx.directory.await(DXTWiFiSD.DIRECTORY_MSG_THUMBNAIL).obj;
		assertSame(photo, map.get("file"));
		// Width 40 is the thumbnail's, while the photo is 640 wide.
		assertEquals(40, ((Bitmap) map.get("image")).getWidth());

		fx.sd.checkVideoStreamability(fx.entry("DCIM/M.MP4"));
		// arg1 1 is the result expected for this MP4 file.
		assertEquals(1, fx.file.await(DXTWiFiSD.FILE_MSG_VIDEO_STREAMING_CAPABILITY).arg1);
	}

	/**
	 * An RGB gradient, with red from x in bits 16 to 23 and green from y in bits 8 to 15. For w =
	 * 64 and x = 63, red is 63 * 255 / 64 = 251. Shift binds tighter than OR, so no parentheses
	 * are needed.
	 */
	public static byte[] jpeg(int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, x * 255 / w << 16 | y * 255 / h << 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * The JPEG with an APP1 EXIF block whose IFD1 holds the thumbnail.
	 */
	static byte[] exif(byte[] jpeg, byte[] thumb) {
		// TIFF header: "II" marks little-endian, then 42, then IFD0 at offset 8. IFD0 takes 2 + 12
		// + 4 bytes, so IFD1 starts at 26.
		ByteBuffer t = ByteBuffer.allocate(56 + thumb.length).order(ByteOrder.LITTLE_ENDIAN);
		t.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
		// IFD0: orientation only, then IFD1 at 26 with the thumbnail at 56
		t.putShort((short) 1).putShort((short) 0x112).putShort((short) 3).putInt(1).putInt(1).putInt(26);
		// IFD1 holds two entries, ending at 26 + 2 + 24 = 52. With its 4-byte next-IFD link, that
		// puts the thumbnail at 56.
		t.putShort((short) 2);
		t.putShort((short) 513).putShort((short) 4).putInt(1).putInt(56);
		t.putShort((short) 514).putShort((short) 4).putInt(1).putInt(thumb.length);
		// A next-IFD offset of 0 ends the IFD chain.
		t.putInt(0).put(thumb);
		// The 10 extra bytes are the APP1 marker (2), its length (2) and "Exif\0\0" (6). The
		// JPEG's own SOI is already counted in jpeg.length.
		ByteBuffer b = ByteBuffer.allocate(jpeg.length + 10 + t.capacity());
		// The segment length counts its own 2 bytes plus the 6-byte Exif header and the TIFF
		// block. The buffer keeps the default big-endian order that JPEG markers use.
		b.put(jpeg, 0, 2).put((byte) 0xFF).put((byte) 0xE1).putShort((short) (8 + t.capacity()));
		// The APP1 segment sits right after SOI, and the rest of the JPEG follows unchanged.
		b.put("Exif\0\0".getBytes()).put(t.array()).put(jpeg, 2, jpeg.length - 2);
		return b.array();
	}

	/**
	 * A little-endian TIFF whose IFD points at the embedded JPEG (tags 513, 514).
	 */
	public static byte[] raw(byte[] jpeg) {
		// The IFD takes offsets 8 to 38. The bytes after it stay zero up to 64, where the JPEG
		// starts.
		ByteBuffer b = ByteBuffer.allocate(64 + jpeg.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
		b.putShort((short) 2);
		// Tag 513 holds the JPEG's offset (64) and tag 514 its length, both as LONG values.
		b.putShort((short) 513).putShort((short) 4).putInt(1).putInt(64);
		b.putShort((short) 514).putShort((short) 4).putInt(1).putInt(jpeg.length);
		b.putInt(0);
		// This skips the zero padding so that the JPEG lands at the offset tag 513 names.
		b.position(64);
		b.put(jpeg);
		return b.array();
	}
}
