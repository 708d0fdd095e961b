package com.peldenex.wifi.api;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import com.peldenex.wificloud.WiFiSDConfiguration;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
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
	public final StandInCard card;
	public DXTWiFiSD sd;
	public final Recorder login = new Recorder(), directory = new Recorder(), file = new Recorder(),
			dev = new Recorder(), info = new Recorder(), fsInit = new Recorder();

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
		put(image, mbr, path, data, 0);
	}

	/**
	 * As put; created, unless 0, is the file's creation time (ms). fat32-lib keeps it on the
	 * short entry inside the long-name one and does not offer it there.
	 */
	public static void put(File image, boolean mbr, String path, byte[] data, long created) throws IOException {
		FileDisk disk = new FileDisk(image, false);
		FatFileSystem fs = FatFileSystem.read(mbr ? partition(disk) : disk, false);
		FsDirectory dir = fs.getRoot();
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length - 1; i++) {
			FsDirectoryEntry e = dir.getEntry(parts[i]);
			dir = (e != null ? e : dir.addDirectory(parts[i])).getDirectory();
		}
		FsDirectoryEntry e = dir.addFile(parts[parts.length - 1]);
		e.getFile().write(0, ByteBuffer.wrap(data));
		if (created != 0) {
			try {
				Field f = FatLfnDirectoryEntry.class.getDeclaredField("realEntry");
				f.setAccessible(true);
				Object real = f.get(e);
				Method set = real.getClass().getMethod("setCreated", long.class);
				set.setAccessible(true);
				set.invoke(real, created);
			} catch (ReflectiveOperationException x) {
				throw new IOException(x);
			}
		}
		fs.close();
		disk.close();
	}

	/**
	 * The bytes of the file at path (a folder gives none), read with fat32-lib as an independent
	 * reader; null when it is not there.
	 */
	public static byte[] get(File image, boolean mbr, String path) throws IOException {
		return (byte[]) read(image, mbr, path, false);
	}

	/**
	 * The names in the folder at path of a superfloppy image (dot entries left out), read with fat32-lib.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> list(File image, String path) throws IOException {
		return (List<String>) read(image, false, path, true);
	}

	/** What get or list gives: the file's bytes, or the folder's names when names is set. */
	private static Object read(File image, boolean mbr, String path, boolean names) throws IOException {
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
			if (names) {
				List<String> list = new ArrayList<String>();
				for (FsDirectoryEntry in : dir)
					if (!in.getName().startsWith("."))
						list.add(in.getName());
				return list;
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
		run("fsck.fat", "-n", image.getPath());
	}

	/**
	 * Runs a Debian tool (dosfstools, exfatprogs); fails unless it exits 0. Returns its output.
	 */
	public static String run(String tool, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File("/usr/sbin/" + tool).exists() ? "/usr/sbin/" + tool : tool);
		cmd.addAll(Arrays.asList(args));
		java.lang.Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new AssertionError(cmd + ": " + out);
		return out;
	}

	public static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed + (i >> 9));
		return b;
	}

	/**
	 * Starts the stand-in card on 127.0.0.1 (ephemeral port) serving the image.
	 */
	public CardFixture(File image) throws IOException {
		this.image = image;
		card = new StandInCard(image, 0, USER, PASSWORD);
		card.start();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The phone's part: its storage volume (DXTWiFiSD.getStoragePath) with free space on it.
	 */
	public static void phoneStorage() {
		shadowOf(context().getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("phone", Environment.getExternalStorageDirectory(), "Phone",
						UserHandle.getUserHandleForUid(Process.myUid()), Environment.MEDIA_MOUNTED).build());
		ShadowStatFs.registerStats("/mnt/sdcard", 100000, 100000, 100000);
	}

	/**
	 * The card's address (127.0.0.1) and the account in the app's preferences.
	 */
	public void prefs(String password) {
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString(WiFiSDConfiguration.PREF_CARD_HOST, "127.0.0.1")
				.putString(WiFiSDConfiguration.PREF_CARD_PORT, String.valueOf(card.getPort()))
				.putString(WiFiSDConfiguration.PREF_LOCAL_PORT, "0")
				.putString(WiFiSDConfiguration.PREF_USERNAME, USER)
				.putString(WiFiSDConfiguration.PREF_PASSWORD, password).commit();
	}

	/**
	 * Connects as the app does: preferences, DXTWiFiSD.startSDCard, the Handlers, then start with
	 * the given password. Waits for the root directory unless waitRoot is false.
	 */
	public CardFixture connect(String password, boolean waitRoot) {
		prefs(password);
		DXTWiFiSD.startSDCard(context(), new Recorder());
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
