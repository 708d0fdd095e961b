package de.zalteno.fs.fat;

import de.waldheinz.fs.fat.FatLfnDirectory;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;
import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FileSystem;
import de.zalteno.fs.FsDirectory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A FAT12/16/32 file system, handed on to fat32-lib. Keeps one wrapper per fat32-lib entry,
 * directory and file, so the same entry is always the same object.
 */
public final class FatFileSystem implements FileSystem {

	private final de.waldheinz.fs.fat.FatFileSystem fs;
	private final BlockDevice device;
	/**
	 * The boot sector (BPB) as read when mounting.
	 */
	private final ByteBuffer bpb = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
	private final Map<Object, Object> wrappers = new IdentityHashMap<Object, Object>();

	public FatFileSystem(BlockDevice device, boolean readOnly) throws IOException {
		this.fs = de.waldheinz.fs.fat.FatFileSystem.read(device, readOnly);
		this.device = device;
		device.read(0, this.bpb);
	}

	public String getVolumeLabel() {
		return this.fs.getVolumeLabel();
	}

	public FatType getFatType() {
		return FatType.valueOf(this.fs.getFatType().name());
	}

	@Override
	public FsDirectory getRoot() throws IOException {
		return this.directory(this.fs.getRoot());
	}

	/**
	 * Free clusters times bytes per cluster, as last written to the device (fat32-lib answers -1).
	 */
	@Override
	public long getFreeSpace() throws IOException {
		return this.getFreeClusterCnt() * this.getBytesPerCluster();
	}

	@Override
	public void flush() throws IOException {
		this.fs.flush();
	}

	@Override
	public synchronized void reset() {
		this.wrappers.clear();
	}

	/**
	 * FAT32: the free count of the FSInfo sector; FAT12/16: the free entries of the first FAT.
	 */
	@Override
	public long getFreeClusterCnt() throws IOException {
		return this.readFreeInfo()[0];
	}

	/**
	 * FAT32: the next-free hint of the FSInfo sector; FAT12/16: the first free cluster.
	 */
	@Override
	public long getNextFreeCluster() throws IOException {
		return this.readFreeInfo()[1];
	}

	private int getBytesPerCluster() {
		return (this.bpb.getShort(11) & 0xffff) * (this.bpb.get(13) & 0xff);
	}

	/**
	 * {free cluster count, next free cluster}, read from the device.
	 */
	private long[] readFreeInfo() throws IOException {
		final int bps = this.bpb.getShort(11) & 0xffff;
		final long reserved = this.bpb.getShort(14) & 0xffff;

		if (this.getFatType() == FatType.FAT32) {
			final ByteBuffer fsi = ByteBuffer.allocate(bps).order(ByteOrder.LITTLE_ENDIAN);
			this.device.read((this.bpb.getShort(48) & 0xffff) * (long) bps, fsi);
			return new long[] { fsi.getInt(488) & 0xffffffffL, fsi.getInt(492) & 0xffffffffL };
		}

		final int fatSectors = this.bpb.getShort(22) & 0xffff;
		long sectors = this.bpb.getShort(19) & 0xffff;
		if (sectors == 0) {
			sectors = this.bpb.getInt(32) & 0xffffffffL;
		}
		final long rootSectors = ((this.bpb.getShort(17) & 0xffff) * 32 + bps - 1) / bps;
		final long dataSectors = sectors - reserved - (this.bpb.get(16) & 0xff) * (long) fatSectors - rootSectors;
		final long clusters = dataSectors / (this.bpb.get(13) & 0xff);

		final ByteBuffer fat = ByteBuffer.allocate(fatSectors * bps).order(ByteOrder.LITTLE_ENDIAN);
		this.device.read(reserved * bps, fat);

		long free = 0;
		long next = -1;
		final boolean fat16 = this.getFatType() == FatType.FAT16;
		for (int c = 2; c < clusters + 2; c++) {
			int value;
			if (fat16) {
				value = fat.getShort(c * 2) & 0xffff;
			} else {
				value = fat.getShort(c * 3 / 2) & 0xffff;
				value = (c % 2 == 0) ? value & 0xfff : value >> 4;
			}
			if (value == 0) {
				free++;
				if (next < 0) {
					next = c;
				}
			}
		}
		return new long[] { free, next };
	}

	synchronized FatDirectory directory(FatLfnDirectory dir) {
		FatDirectory d = (FatDirectory) this.wrappers.get(dir);
		if (d == null) {
			d = new FatDirectory(this, dir);
			this.wrappers.put(dir, d);
		}
		return d;
	}

	synchronized FatEntry entry(FatLfnDirectoryEntry entry) {
		if (entry == null) {
			return null;
		}
		FatEntry e = (FatEntry) this.wrappers.get(entry);
		if (e == null) {
			e = new FatEntry(this, entry);
			this.wrappers.put(entry, e);
		}
		return e;
	}

	synchronized FatFile file(de.waldheinz.fs.fat.FatFile file, FatEntry owner) {
		FatFile f = (FatFile) this.wrappers.get(file);
		if (f == null) {
			f = new FatFile(file, owner);
			this.wrappers.put(file, f);
		}
		return f;
	}

	synchronized void forget(Object fat32Object) {
		this.wrappers.remove(fat32Object);
	}
}
