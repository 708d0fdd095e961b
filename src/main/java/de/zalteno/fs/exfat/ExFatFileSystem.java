package de.zalteno.fs.exfat;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FileSystem;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An exFAT file system: the boot sector, the root directory, and the allocation bitmap and
 * up-case table found in the root.
 */
public final class ExFatFileSystem implements FileSystem {

	private final ExFatSuperBlock sb;
	private final ClusterBitMap bitmap;
	private final NodeDirectory root;

	public ExFatFileSystem(BlockDevice device, boolean readOnly) throws IOException {
		this.sb = ExFatSuperBlock.read(device);
		final Node rootNode = Node.createRoot(this.sb);
		final DirectoryParser parser = new DirectoryParser(this.sb);
		parser.parse(rootNode, new ArrayList<Node>());
		if (parser.bitmapSize == 0 || parser.getUpcaseTable() == null) {
			throw new IOException("no allocation bitmap or up-case table");
		}
		this.bitmap = ClusterBitMap.read(this.sb, parser.bitmapCluster, parser.bitmapSize);
		this.root = new NodeDirectory(rootNode, this.bitmap, parser, readOnly);
	}

	@Override
	public FsDirectory getRoot() {
		return this.root;
	}

	/**
	 * Adds a file of length bytes to parent, a directory of this file system: unlike a FAT file,
	 * an exFAT file takes all its clusters when it is added, and NodeFile writes into them.
	 */
	public FsDirectoryEntry addFile(FsDirectory parent, String name, long length) throws IOException {
		return ((NodeDirectory) parent).addFile(name, length);
	}

	/**
	 * Writes what is pending: the bitmap, an added entry set, a delete.
	 */
	@Override
	public void flush() throws IOException {
		this.bitmap.flush();
	}

	@Override
	public long getFreeSpace() throws IOException {
		return this.getFreeClusterCnt() * this.sb.getBytesPerCluster();
	}

	@Override
	public long getFreeClusterCnt() throws IOException {
		return this.bitmap.getFreeClusterCount();
	}

	/**
	 * The cluster the next one-cluster allocation takes.
	 */
	@Override
	public long getNextFreeCluster() throws IOException {
		return this.bitmap.getStartCluster(this.sb.getBytesPerCluster());
	}

	/**
	 * Drops pending writes without touching the device, which may be gone.
	 */
	@Override
	public void reset() {
		this.bitmap.clearWirteFlag();
	}
}
