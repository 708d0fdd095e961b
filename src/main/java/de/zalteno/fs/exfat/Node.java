package de.zalteno.fs.exfat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A file or directory of the volume, as read from (or about to be written to) its entry set:
 * name, attributes, times, first cluster, size, and whether its clusters are contiguous
 * (NoFatChain) or linked in the FAT.
 */
final class Node {

	public static final int ATTRIB_HIDDEN = 0x02;
	public static final int ATTRIB_DIR = 0x10;
	public static final int ATTRIB_ARCHIVE = 0x20;

	/**
	 * The attributes (byte 4 of the file entry).
	 */
	int flags;
	boolean isContiguous;
	/**
	 * Where the entry set starts in the parent directory, in 32-byte entries.
	 */
	int entryIndex;
	/**
	 * The entries in the set: the file entry, the stream extension and the name entries.
	 */
	int entrySize;

	private final ExFatSuperBlock sb;
	private final Node parentNode;
	private final String name;
	private final EntryTimes times;
	private final long startCluster;
	private final long size;
	private long clusterCount;
	/**
	 * Links of a chain just allocated by ClusterBitMap.setUseCluster, cluster to next, until the
	 * bitmap is flushed; they spare reading the FAT back while the data is written.
	 */
	private final Map<Long, Long> links = new HashMap<Long, Long>();

	public Node(ExFatSuperBlock sb, Node parentNode, String name, int flags, EntryTimes times, long startCluster,
			long size, boolean isContiguous) {
		this.sb = sb;
		this.parentNode = parentNode;
		this.name = name;
		this.flags = flags;
		this.times = times;
		this.startCluster = startCluster;
		this.size = size;
		this.isContiguous = isContiguous;
		this.clusterCount = (size + sb.getBytesPerCluster() - 1) / sb.getBytesPerCluster();
	}

	/**
	 * The root directory, which has no entry set: its size is its FAT chain.
	 */
	public static Node createRoot(ExFatSuperBlock sb) throws IOException {
		final Node root = new Node(sb, null, "", ATTRIB_DIR, null, sb.getRootDirCluster(), 0, false);
		long cluster = root.startCluster;
		root.clusterCount = 0;
		while (!Cluster.invalid(cluster) && root.clusterCount < sb.getClusterCount()) {
			root.clusterCount++;
			cluster = root.nextCluster(cluster);
		}
		return root;
	}

	public String getName() {
		return this.name;
	}

	public EntryTimes getTimes() {
		return this.times;
	}

	public long getCreateTime() {
		return this.times.getCreated().getTime();
	}

	public boolean isDirectory() {
		return (this.flags & ATTRIB_DIR) != 0;
	}

	public boolean isHidden() {
		return (this.flags & ATTRIB_HIDDEN) != 0;
	}

	public void setHiddenFlag(boolean hidden) {
		if (hidden) {
			this.flags |= ATTRIB_HIDDEN;
		} else {
			this.flags &= ~ATTRIB_HIDDEN;
		}
	}

	/**
	 * The data length in bytes; for the root, its clusters' bytes.
	 */
	public long getSize() {
		return this.parentNode == null ? this.clusterCount * this.sb.getBytesPerCluster() : this.size;
	}

	public long getStartCluster() {
		return this.startCluster;
	}

	public long getClusterCount() {
		return this.clusterCount;
	}

	public ExFatSuperBlock getSuperBlock() {
		return this.sb;
	}

	public Node getParentNode() {
		return this.parentNode;
	}

	/**
	 * The cluster after this one: the next number when contiguous, else its FAT entry (an
	 * end-of-chain mark is invalid, see Cluster).
	 */
	public long nextCluster(long cluster) throws IOException {
		if (this.isContiguous) {
			return cluster + 1;
		}
		Cluster.checkValid(cluster, this.sb);
		return this.sb.getDeviceAccess().getUint32(this.sb.blockToOffset(this.sb.getFatBlockStart()) + cluster * 4);
	}

	/**
	 * Like nextCluster, but takes a link of the chain allocated last from memory.
	 */
	public long getNextCluster(long cluster) throws IOException {
		final Long next = this.links.get(cluster);
		return next != null ? next : this.nextCluster(cluster);
	}

	/**
	 * Records link index of the new chain, prev to next (-1: end of chain).
	 */
	public void addLinkState(long index, int prev, int next) {
		this.links.put((long) prev, next == -1 ? 0xFFFFFFFFL : next);
	}

	public void clearLinkState() {
		this.links.clear();
	}
}
