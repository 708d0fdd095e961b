package de.zalteno.fs.exfat;

import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A directory of exFAT nodes. Its entries are read on first use, one NodeEntry per entry set,
 * kept under the up-cased name; adding and removing go through NodeEntry and the volume's
 * ClusterBitMap.
 */
final class NodeDirectory extends AbstractFsObject implements FsDirectory {

	/**
	 * The volume's allocation bitmap, shared by all its directories.
	 */
	ClusterBitMap bitmap;
	/**
	 * The first unused entry of this directory, where the next entry set is written.
	 */
	int entryIndex;

	private final Node node;
	private final DirectoryParser parser;
	private Map<String, NodeEntry> entries;
	private String path;

	/**
	 * The directory of node, found in parent.
	 */
	public NodeDirectory(Node node, NodeDirectory parent) {
		this(node, parent.bitmap, parent.parser, parent.isReadOnly());
	}

	NodeDirectory(Node node, ClusterBitMap bitmap, DirectoryParser parser, boolean readOnly) {
		super(readOnly);
		this.node = node;
		this.bitmap = bitmap;
		this.parser = parser;
	}

	public Node getNode() {
		return this.node;
	}

	public DirectoryParser getDirectoryParser() {
		return this.parser;
	}

	private synchronized Map<String, NodeEntry> entries() throws IOException {
		if (this.entries == null) {
			final List<Node> nodes = new ArrayList<Node>();
			final int end = this.parser.parse(this.node, nodes);
			final Map<String, NodeEntry> m = new LinkedHashMap<String, NodeEntry>();
			for (Node n : nodes) {
				m.put(this.parser.toUpperCase(n.getName()), new NodeEntry(n, this.isReadOnly(), this));
			}
			this.entryIndex = end;
			this.entries = m;
		}
		return this.entries;
	}

	@Override
	public Iterator<FsDirectoryEntry> iterator() {
		try {
			synchronized (this) {
				return new ArrayList<FsDirectoryEntry>(this.entries().values()).iterator();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized FsDirectoryEntry getEntry(String name) throws IOException {
		return this.entries().get(this.parser.toUpperCase(name));
	}

	/**
	 * An empty file.
	 */
	@Override
	public FsDirectoryEntry addFile(String name) throws IOException {
		return this.addFile(name, 0);
	}

	/**
	 * A file of length bytes, its clusters taken now (contiguous where a free run is long
	 * enough, else chained in the FAT); the data is written through its NodeFile, and the entry
	 * reaches the disk with the next flush.
	 */
	public synchronized FsDirectoryEntry addFile(String name, long length) throws IOException {
		final int bpc = this.node.getSuperBlock().getBytesPerCluster();
		long start = 0;
		boolean contiguous = false;
		if (length > 0) {
			this.checkNew(name, (length + bpc - 1) / bpc);
			start = this.bitmap.getStartCluster(length);
			contiguous = this.bitmap.isContiguous;
		} else {
			this.checkNew(name, 0);
		}
		final NodeEntry e = this.newEntry(name, Node.ATTRIB_ARCHIVE, start, length, contiguous);
		e.writeFileEntry();
		return e;
	}

	/**
	 * A directory of one zeroed cluster, written at once.
	 */
	@Override
	public synchronized FsDirectoryEntry addDirectory(String name) throws IOException {
		final ExFatSuperBlock sb = this.node.getSuperBlock();
		this.checkNew(name, 1);
		final long start = this.bitmap.getStartCluster(sb.getBytesPerCluster());
		sb.getDeviceAccess().write(sb.clusterToOffset(start), ByteBuffer.allocate(sb.getBytesPerCluster()));
		final NodeEntry e = this.newEntry(name, Node.ATTRIB_DIR, start, sb.getBytesPerCluster(), this.bitmap.isContiguous);
		e.writeDirEntry();
		return e;
	}

	private void checkNew(String name, long clusters) throws IOException {
		this.checkWritable();
		if (name.length() == 0 || name.length() > 255) {
			throw new IOException("bad name length " + name.length());
		}
		if (this.getEntry(name) != null) {
			throw new IOException("file already exists");
		}
		if (this.bitmap.getFreeClusterCount() < clusters) {
			throw new IOException("no space left");
		}
	}

	private NodeEntry newEntry(String name, int flags, long start, long length, boolean contiguous) throws IOException {
		final Node n = new Node(this.node.getSuperBlock(), this.node, name, flags, EntryTimes.now(), start, length,
				contiguous);
		n.entryIndex = this.entryIndex;
		// as NodeEntry.createEntry counts them
		n.entrySize = (name.length() + 14) / 15 + 2;
		final NodeEntry e = new NodeEntry(n, this.isReadOnly(), this);
		this.entries.put(this.parser.toUpperCase(name), e);
		return e;
	}

	/**
	 * Frees the entry's clusters and marks its entry set unused; a missing name is ignored.
	 */
	@Override
	public synchronized void remove(String name) throws IOException {
		this.checkWritable();
		final NodeEntry e = this.entries().remove(this.parser.toUpperCase(name));
		if (e != null) {
			e.deleteFileEntry();
		}
	}

	@Override
	public void flush() throws IOException {
		this.bitmap.flush();
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}
}
