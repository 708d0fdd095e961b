package com.peldenex.wifi.api;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.peldenex.wificloud.WiFiSDConfiguration;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import standin.StandInCard;

/**
 * Test fixture shared by the card tests: a FAT32 image in a temp file (superfloppy, or MBR with
 * one partition at LBA 2048), the stand-in card serving it on 127.0.0.1, and the app connected to
 * it through DXTWiFiSD as the screens do. Every DXTWiFiSD Handler list gets a Recorder.
 */
public class CardFixture implements AutoCloseable {

	public static final String USER = "admin";
	public static final String PASSWORD = "secret";
	public static final int IMAGE_MB = 40;
	public static final int PARTITION_LBA = 2048;
	private static final long TIMEOUT = 20000;

	public final File image;
	public final boolean mbr;
	public final StandInCard card;
	public DXTWiFiSD sd;
	public final Recorder login = new Recorder(), directory = new Recorder(), file = new Recorder(),
			dev = new Recorder(), info = new Recorder(), fsInit = new Recorder(), udisk = new Recorder();

	/**
	 * An empty FAT32 image (label "CARD"), with an MBR in front when mbr is set.
	 */
	public static File fat32Image(boolean mbr) throws IOException {
		File f = File.createTempFile("card", ".img");
		f.deleteOnExit();
		FileDisk disk = FileDisk.create(f, IMAGE_MB * 1024L * 1024L);
		BlockDevice dev = mbr ? partition(disk) : disk;
		SuperFloppyFormatter.get(dev).setFatType(FatType.FAT32).setVolumeLabel("CARD").format();
		disk.close();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		// fat32-lib pads the label entry in the root with NULs, which fsck.fat rejects: pad with spaces
		long base = mbr ? PARTITION_LBA * 512L : 0;
		ByteBuffer bs = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		raf.getChannel().read(bs, base);
		long root = base + (bs.getShort(14) + bs.get(16) * (long) bs.getInt(0x24)) * 512;
		raf.seek(root);
		raf.write("CARD       ".getBytes());
		if (mbr) {
			byte[] s = new byte[512];
			s[0x1C2] = 0x0C;
			ByteBuffer.wrap(s, 0x1C6, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(PARTITION_LBA)
					.putInt((int) (f.length() / 512 - PARTITION_LBA));
			s[510] = 0x55;
			s[511] = (byte) 0xAA;
			raf.seek(0);
			raf.write(s);
		}
		raf.close();
		return f;
	}

	/**
	 * Writes a file at path ("DCIM/A.JPG"), making its folders, into the image (with fat32-lib).
	 */
	public static void put(File image, boolean mbr, String path, byte[] data) throws IOException {
		FileDisk disk = new FileDisk(image, false);
		FatFileSystem fs = FatFileSystem.read(mbr ? partition(disk) : disk, false);
		FsDirectory dir = fs.getRoot();
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length - 1; i++) {
			FsDirectoryEntry e = dir.getEntry(parts[i]);
			dir = (e != null ? e : dir.addDirectory(parts[i])).getDirectory();
		}
		dir.addFile(parts[parts.length - 1]).getFile().write(0, ByteBuffer.wrap(data));
		fs.close();
		disk.close();
	}

	/**
	 * The bytes of the file at path (a folder gives none), read with fat32-lib as an independent
	 * reader; null when it is not there.
	 */
	public static byte[] get(File image, boolean mbr, String path) throws IOException {
		FileDisk disk = new FileDisk(image, true);
		FatFileSystem fs = FatFileSystem.read(mbr ? partition(disk) : disk, true);
		try {
			FsDirectory dir = fs.getRoot();
			FsDirectoryEntry e = null;
			for (String part : path.split("/")) {
				e = dir == null ? null : dir.getEntry(part);
				if (e == null) return null;
				dir = e.isDirectory() ? e.getDirectory() : null;
			}
			if (e.isDirectory()) return new byte[0];
			ByteBuffer buf = ByteBuffer.allocate((int) e.getFile().getLength());
			e.getFile().read(0, buf);
			return buf.array();
		} finally {
			fs.close();
			disk.close();
		}
	}

	/**
	 * fsck.fat -n (dosfstools) must find a clean superfloppy image.
	 */
	public static void fsck(File image) throws Exception {
		String cmd = new File("/usr/sbin/fsck.fat").exists() ? "/usr/sbin/fsck.fat" : "fsck.fat";
		Process p = new ProcessBuilder(cmd, "-n", image.getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new AssertionError(out);
	}

	public static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed + (i >> 9));
		return b;
	}

	/**
	 * Starts the stand-in card on 127.0.0.1 (ephemeral port) serving the image.
	 */
	public CardFixture(File image, boolean mbr) throws IOException {
		this.image = image;
		this.mbr = mbr;
		card = new StandInCard(image, 0, USER, PASSWORD);
		card.start();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Connects as the app does: preferences, DXTWiFiSD.startSDCard, the Handlers, then start with
	 * the given password. Waits for the root directory unless waitRoot is false.
	 */
	public CardFixture connect(String password, boolean waitRoot) {
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString(WiFiSDConfiguration.PREF_CARD_HOST, "127.0.0.1")
				.putString(WiFiSDConfiguration.PREF_CARD_PORT, String.valueOf(card.getPort()))
				.putString(WiFiSDConfiguration.PREF_LOCAL_PORT, "0")
				.putString(WiFiSDConfiguration.PREF_USERNAME, USER)
				.putString(WiFiSDConfiguration.PREF_PASSWORD, password).commit();
		DXTWiFiSD.startSDCard(context(), udisk);
		sd = DXTWiFiSD.sdCard;
		sd.addLoginHandler(login);
		sd.addDirectoryHandler(directory);
		sd.addFileHandler(file);
		sd.addDevHandler(dev);
		sd.setInfoHandler(info);
		sd.setFsInitHandler(fsInit);
		sd.start("127.0.0.1", USER, password);
		if (waitRoot) {
			directory.await(DXTWiFiSD.DIRECTORY_MSG_ROOT_READY);
		}
		return this;
	}

	public CardFixture connect() {
		return connect(PASSWORD, true);
	}

	public de.zalteno.fs.FsDirectory root() {
		return sd.getRootDirectory();
	}

	/**
	 * The entry at path from the card's root, through the app's file system.
	 */
	public de.zalteno.fs.FsDirectoryEntry entry(String path) throws IOException {
		de.zalteno.fs.FsDirectory dir = root();
		de.zalteno.fs.FsDirectoryEntry e = null;
		for (String part : path.split("/")) {
			e = dir.getEntry(part);
			assertNotNull(path, e);
			dir = e.isDirectory() ? e.getDirectory() : null;
		}
		return e;
	}

	@Override
	public void close() {
		if (DXTWiFiSD.sdCard != null) {
			DXTWiFiSD.sdCard.closeDevice();
		}
		try {
			card.close();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Idles the main looper until cond holds (or fails after the timeout).
	 */
	public static void until(java.util.function.BooleanSupplier cond) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Keeps a copy of every Message that reaches it.
	 */
	public static class Recorder extends Handler {
		public final List<Message> messages = new ArrayList<Message>();

		public Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
		}

		/**
		 * The first message with that what not yet taken; waits for it.
		 */
		public Message await(final int what) {
			until(() -> find(what) != null);
			Message m = find(what);
			messages.remove(m);
			return m;
		}

		public Message find(int what) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : messages) {
				if (m.what == what) return m;
			}
			return null;
		}
	}

	/**
	 * The image seen from LBA PARTITION_LBA on.
	 */
	private static BlockDevice partition(final BlockDevice disk) {
		final long offset = PARTITION_LBA * 512L;
		return new BlockDevice() {
			public long getSize() throws IOException {
				return disk.getSize() - offset;
			}

			public void read(long devOffset, ByteBuffer dest) throws IOException {
				disk.read(devOffset + offset, dest);
			}

			public void write(long devOffset, ByteBuffer src) throws IOException {
				disk.write(devOffset + offset, src);
			}

			public void flush() throws IOException {
				disk.flush();
			}

			public int getSectorSize() throws IOException {
				return 512;
			}

			public void close() throws IOException {
				disk.close();
			}

			public boolean isClosed() {
				return disk.isClosed();
			}

			public boolean isReadOnly() {
				return disk.isReadOnly();
			}
		};
	}
}
