package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.ReadOnlyException;
import de.zalteno.fs.exfat.ExFatFileSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * exFAT cards through DXTWiFiSD against the stand-in card, on images made by mkfs.exfat
 * (exfatprogs); fsck.exfat checks what the app wrote, and a second mount reads it back. The upload
 * goes through the screens (UploadScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiSDExFatTest {

	private static final int CLUSTER = 4096;

	private CardFixture fx;

	/**
	 * Set, the images mounted here fail every read, as a card pulled out.
	 */
	static volatile boolean pulled;

	@After
	public void tearDown() {
		pulled = false;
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
		// written from a buffer that does not start at position 0
		byte[] padded = new byte[frag.length + 1];
		System.arraycopy(frag, 0, padded, 1, frag.length);
		fs.addFile(fs.getRoot(), "FRAG.BIN", frag.length).getFile().write(0, ByteBuffer.wrap(padded, 1, frag.length), false);
		fs.flush();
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
		// a chunk past the file's end (the photo grew after it was added) is refused
		fx.sd.WriteDataToFile(p.getFile(), changed.length, ByteBuffer.wrap(new byte[1]));
		fx.directory.await(DXTWiFiSD.DIRECTORY_MSG_WRITE_FILE_ERROR);
		fx.sd.flush();
		fx.sd.writeDataStop();

		assertEquals(free + 3 - 5, fx.sd.getFreeSize());
		fsck(image);
		FsDirectory again = mount(image).getRoot().getEntry("B").getDirectory();
		assertEquals(Arrays.asList("p.jpg"), names(again));
		assertArrayEquals(changed, read(again.getEntry("p.jpg")));
	}

	@Test
	public void aFolderGrowsIntoNewClusters() throws Exception {
		File image = image();
		ExFatFileSystem fs = mount(image);
		// D's own set starts at entry 18 of the root, in its second sector
		for (int i = 0; i < 5; i++) put(fs, String.valueOf(i), new byte[1]);
		String name = "x".repeat(200);
		for (int i = 0; i < 7; i++) put(fs, "D/" + name + i, new byte[] {(byte) i});
		// sets of 16 entries fill D to entry 112; another writer left a deleted set of 16 after
		// them, so D's first cluster is full and its chain ends there
		try (RandomAccessFile raf = new RandomAccessFile(image, "rw")) {
			raf.seek(0x58);
			long d = Integer.reverseBytes(raf.readInt()) * 512L
					+ (fs.getRoot().getEntry("D").getStartCluster() - 2) * CLUSTER;
			raf.seek(d + 112 * 32);
			raf.write(0x05);
			for (int i = 113; i < 128; i++) {
				raf.seek(d + i * 32);
				raf.write(i == 113 ? 0x40 : 0x41);
			}
		}
		fsck(image);
		fx = new CardFixture(image).connect();
		FsDirectory dir = fx.entry("D").getDirectory();
		File source = File.createTempFile("new", ".txt");
		source.deleteOnExit();
		Files.write(source.toPath(), new byte[] {9});

		// a set of 15 starts D's second cluster, away from its first; the next, of 19, starts at
		// the last slot of a sector and spans three; both are hidden, the second deleted
		String[] added = { "n".repeat(190), "z".repeat(250) };
		assertTrue(fx.sd.writeDataStart());
		for (String n : added) {
			fx.sd.WriteDataToFile(fx.sd.addFile(dir, n, source).getFile(), 0, ByteBuffer.wrap(new byte[] {9}));
			fx.directory.await(DXTWiFiSD.DIRECTORY_MSG_WRITE_FILE_DONE);
		}
		fx.sd.flush();
		for (String n : added) dir.getEntry(n).setHiddenFlag(true);
		fx.sd.removeEntry(dir.getEntry(added[1]));
		fx.sd.writeDataStop();

		fsck(image);
		FsDirectory again = mount(image).getRoot().getEntry("D").getDirectory();
		assertEquals(8, names(again).size());
		assertArrayEquals(new byte[] {9}, read(again.getEntry(added[0])));
		assertTrue(again.getEntry(added[0]).isHidden());
		assertArrayEquals(new byte[] {6}, read(again.getEntry(name + 6)));
	}

	@Test
	public void aPendingAddBesideADeleteAndWritesThatCannotBeMade() throws Exception {
		File image = image();
		ExFatFileSystem fs = mount(image);
		put(fs, "a", new byte[1]);
		put(fs, "b", new byte[1]);
		FsDirectory root = fs.getRoot();
		// an add still pending when a delete comes: both reach the card
		fs.addFile(root, "c", 1);
		root.remove("a");
		fsck(image);
		assertEquals(Arrays.asList("b", "c"), names(mount(image).getRoot()));

		// a read-only mount writes nothing
		FsDirectoryEntry b = mount(image, true).getRoot().getEntry("b");
		assertThrows(ReadOnlyException.class, () -> b.getFile().write(0, ByteBuffer.wrap(new byte[1]), false));
		assertThrows(ReadOnlyException.class, () -> b.setHiddenFlag(true));
		// a pulled card fails the add and the delete of a file chained in the FAT (the delete
		// read its FAT entry again forever)
		pulled = true;
		assertThrows(IOException.class, () -> fs.addFile(root, "d", 1));
		FutureTask<Void> delete = new FutureTask<Void>(() -> {
			root.remove("b");
			return null;
		});
		Thread t = new Thread(delete);
		t.setDaemon(true);
		t.start();
		assertTrue(assertThrows(ExecutionException.class, () -> delete.get(20, TimeUnit.SECONDS)).getCause() instanceof IOException);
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
		return mount(image, false);
	}

	static ExFatFileSystem mount(File image, boolean readOnly) throws IOException {
		final FileChannel ch = FileChannel.open(image.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
		return new ExFatFileSystem(new BlockDevice() {
			public long getSize() throws IOException {
				return ch.size();
			}

			public void read(long offset, ByteBuffer dest) throws IOException {
				if (pulled) throw new IOException("card pulled");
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
		}, readOnly);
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
