package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.exfat.ExFatFileSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Issue 6: exFAT cards through DXTWiFiSD against the stand-in card, on images made by mkfs.exfat
 * (exfatprogs); fsck.exfat checks what the app wrote, and a second mount reads it back. The upload
 * goes through the screens (UploadScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiSDExFatTest {

	private static final int CLUSTER = 4096;

	private CardFixture fx;

	@After
	public void tearDown() {
		if (fx != null) fx.close();
	}

	@Test
	public void mountsBrowsesAndTellsFreeSpace() throws Exception {
		File image = image();
		ExFatFileSystem fs = mount(image);
		put(fs, "DCIM/100/P.JPG", CardFixture.bytes(9000, 1));
		put(fs, "Music/Song.mp3", CardFixture.bytes(10, 2));
		fx = new CardFixture(image).connect();

		assertSame("exFAT", fx.sd.getFatType());
		assertEquals(Arrays.asList("DCIM", "Music"), names(fx.root()));
		FsDirectoryEntry dcim = fx.root().getEntry("dcim");
		assertTrue(dcim.isDirectory());
		fx.sd.getDirectory(dcim);
		assertSame(dcim, fx.directory.await(DXTWiFiSD.DIRECTORY_MSG_READY).obj);
		FsDirectoryEntry photo = fx.entry("DCIM/100/P.JPG");
		assertEquals(9000, photo.getFile().getLength());
		assertTrue(Math.abs(photo.getCreated() - System.currentTimeMillis()) < 60000);

		long free = freeClusters(image);
		assertEquals(free, fx.sd.getFreeSize());
		assertEquals(free * CLUSTER, fx.sd.getFreeSpace());
	}

	@Test
	public void downloadsContiguousAndFragmentedFiles() throws Exception {
		File image = image();
		ExFatFileSystem fs = mount(image);
		byte[] big = CardFixture.bytes(300000, 3);
		byte[] frag = CardFixture.bytes(3 * CLUSTER - 100, 4);
		put(fs, "DCIM/BIG.MP4", big);
		// three one-cluster holes and no longer free run: the next file is chained in the FAT
		fs.addFile(fs.getRoot(), "fill", fs.getFreeSpace() - 5 * CLUSTER);
		for (String n : "a b c d e".split(" ")) put(fs, n, new byte[1]);
		for (String n : "a c e".split(" ")) fs.getRoot().remove(n);
		put(fs, "FRAG.BIN", frag);
		fsck(image);
		fx = new CardFixture(image).connect();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fx.sd.writeFileTo(out, fx.entry("DCIM/BIG.MP4"), 0, Long.MAX_VALUE);
		assertArrayEquals(big, out.toByteArray());
		out.reset();
		fx.sd.writeFileTo(out, fx.entry("FRAG.BIN"), 0, Long.MAX_VALUE);
		assertArrayEquals(frag, out.toByteArray());
		ByteBuffer part = ByteBuffer.allocate(CLUSTER + 10);
		fx.entry("FRAG.BIN").getFile().read(CLUSTER - 5, part);
		assertArrayEquals(Arrays.copyOfRange(frag, CLUSTER - 5, 2 * CLUSTER + 5), part.array());
	}

	@Test
	public void createsFolders() throws Exception {
		File image = image();
		fx = new CardFixture(image).connect();
		FsDirectory root = fx.root();

		assertTrue(fx.sd.writeDataStart());
		FsDirectoryEntry made = fx.sd.addDirectory(root, "New Folder");
		made.getDirectory().setPath("New Folder");
		FsDirectoryEntry inner = fx.sd.addDirectory(made.getDirectory(), "Inner");
		assertFalse(inner.getDirectory().iterator().hasNext());
		fx.sd.writeDataStop();

		assertSame(made, root.getEntry("new folder"));
		fsck(image);
		FsDirectory again = mount(image).getRoot().getEntry("New Folder").getDirectory();
		assertEquals(Arrays.asList("Inner"), names(again));
		assertTrue(again.getEntry("Inner").isDirectory());
	}

	@Test
	public void aFileAddedUnderAnExistingNameReplacesIt() throws Exception {
		File image = image();
		put(mount(image), "B/p.jpg", CardFixture.bytes(9000, 1));
		fx = new CardFixture(image).connect();
		long free = fx.sd.getFreeSize();
		byte[] changed = CardFixture.bytes(20000, 2);
		File source = File.createTempFile("photo", ".jpg");
		source.deleteOnExit();
		Files.write(source.toPath(), changed);

		// as the auto backup copies a changed photo
		assertTrue(fx.sd.writeDataStart());
		FsDirectoryEntry p = fx.sd.addFile(fx.entry("B").getDirectory(), "p.jpg", source);
		fx.sd.WriteDataToFile(p.getFile(), 0, ByteBuffer.wrap(changed));
		fx.directory.await(DXTWiFiSD.DIRECTORY_MSG_WRITE_FILE_DONE);
		fx.sd.flush();
		fx.sd.writeDataStop();

		assertEquals(free + 3 - 5, fx.sd.getFreeSize());
		fsck(image);
		FsDirectory again = mount(image).getRoot().getEntry("B").getDirectory();
		assertEquals(Arrays.asList("p.jpg"), names(again));
		assertArrayEquals(changed, read(again.getEntry("p.jpg")));
	}

	/**
	 * An empty 16 MiB exFAT image (3584 clusters of 4 KiB).
	 */
	public static File image() throws Exception {
		File f = File.createTempFile("exfat", ".img");
		f.deleteOnExit();
		try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.WRITE)) {
			ch.truncate(0).write(ByteBuffer.allocate(1), 16 * 1024 * 1024 - 1);
		}
		CardFixture.run("mkfs.exfat", f.getPath());
		return f;
	}

	public static void fsck(File image) throws Exception {
		assertTrue(CardFixture.run("fsck.exfat", "-n", image.getPath()).contains("clean"));
	}

	static long freeClusters(File image) throws Exception {
		Matcher m = Pattern.compile("Free Clusters:\\s*(\\d+)").matcher(CardFixture.run("dump.exfat", image.getPath()));
		assertTrue(m.find());
		return Long.parseLong(m.group(1));
	}

	/**
	 * Mounts the image file itself with the app's exFAT classes (a second mount, or to put files
	 * in before the card serves it).
	 */
	public static ExFatFileSystem mount(File image) throws IOException {
		final FileChannel ch = FileChannel.open(image.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
		return new ExFatFileSystem(new BlockDevice() {
			public long getSize() throws IOException {
				return ch.size();
			}

			public void read(long offset, ByteBuffer dest) throws IOException {
				while (dest.hasRemaining()) offset += ch.read(dest, offset);
			}

			public void write(long offset, ByteBuffer src) throws IOException {
				while (src.hasRemaining()) offset += ch.write(src, offset);
			}

			public void readTo(OutputStream dest, long offset, long len) throws IOException {
				ByteBuffer b = ByteBuffer.allocate((int) len);
				read(offset, b);
				dest.write(b.array());
			}

			public void flush() {
			}

			public int getSectorSize() {
				return 512;
			}

			public void close() throws IOException {
				ch.close();
			}

			public boolean isClosed() {
				return !ch.isOpen();
			}

			public boolean isReadOnly() {
				return false;
			}
		}, false);
	}

	/**
	 * Puts a file at path, making its folders, and flushes as the app does.
	 */
	public static void put(ExFatFileSystem fs, String path, byte[] data) throws IOException {
		FsDirectory dir = fs.getRoot();
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length - 1; i++) {
			FsDirectoryEntry e = dir.getEntry(parts[i]);
			dir = (e != null ? e : dir.addDirectory(parts[i])).getDirectory();
		}
		fs.addFile(dir, parts[parts.length - 1], data.length).getFile().write(0, ByteBuffer.wrap(data), false);
		fs.flush();
	}

	public static byte[] read(FsDirectoryEntry e) throws IOException {
		ByteBuffer b = ByteBuffer.allocate((int) e.getFile().getLength());
		e.getFile().read(0, b);
		return b.array();
	}

	public static List<String> names(FsDirectory dir) {
		List<String> n = new ArrayList<String>();
		for (FsDirectoryEntry e : dir) n.add(e.getName());
		return n;
	}
}
