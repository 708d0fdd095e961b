package de.zalteno.fs.exfat;

import de.zalteno.fs.BlockDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The exFAT boot sector: sector and cluster sizes, where the FAT and the cluster heap start,
 * the cluster count and the root directory's first cluster.
 */
final class ExFatSuperBlock {

	private final DeviceAccess da;
	private int blockBits;
	private int blocksPerClusterBits;
	private int fatBlockStart;
	private long clusterBlockStart;
	private long clusterCount;
	private long rootDirCluster;

	private ExFatSuperBlock(BlockDevice dev) {
		this.da = new DeviceAccess(dev);
	}

	public static ExFatSuperBlock read(BlockDevice dev) throws IOException {
		final ByteBuffer b = ByteBuffer.allocate(512);
		b.order(ByteOrder.LITTLE_ENDIAN);
		dev.read(0, b);

		if (!"EXFAT   ".equals(new String(b.array(), 3, 8, "US-ASCII"))) {
			throw new IOException("not an exFAT boot sector");
		}
		if ((b.get(510) & 0xFF) != 0x55 || (b.get(511) & 0xFF) != 0xAA) {
			throw new IOException("missing boot sector signature");
		}

		final ExFatSuperBlock sb = new ExFatSuperBlock(dev);
		sb.fatBlockStart = b.getInt(0x50);
		sb.clusterBlockStart = b.getInt(0x58) & 0xFFFFFFFFL;
		sb.clusterCount = b.getInt(0x5C) & 0xFFFFFFFFL;
		sb.rootDirCluster = b.getInt(0x60) & 0xFFFFFFFFL;
		sb.blockBits = b.get(0x6C);
		sb.blocksPerClusterBits = b.get(0x6D);

		if (sb.blockBits < 9 || sb.blockBits > 12 || sb.blockBits + sb.blocksPerClusterBits > 25) {
			throw new IOException("bad sector or cluster size");
		}
		return sb;
	}

	public DeviceAccess getDeviceAccess() {
		return this.da;
	}

	public int getBlockSize() {
		return 1 << this.blockBits;
	}

	public int getBlocksPerCluster() {
		return 1 << this.blocksPerClusterBits;
	}

	public int getBytesPerCluster() {
		return this.getBlockSize() << this.blocksPerClusterBits;
	}

	/**
	 * One past the highest cluster number: the heap's clusters plus the two reserved numbers 0
	 * and 1, so ClusterBitMap's count less 2 is the number of bits in the bitmap.
	 */
	public long getClusterCount() {
		return this.clusterCount + Cluster.FIRST_DATA_CLUSTER;
	}

	public int getFatBlockStart() {
		return this.fatBlockStart;
	}

	public long getRootDirCluster() {
		return this.rootDirCluster;
	}

	public long blockToOffset(int block) {
		return ((long) block) << this.blockBits;
	}

	public long clusterToOffset(long cluster) throws IOException {
		Cluster.checkValid(cluster, this);
		return (this.clusterBlockStart + ((cluster - Cluster.FIRST_DATA_CLUSTER) << this.blocksPerClusterBits)) << this.blockBits;
	}

	/**
	 * Fills dest to its limit from the data starting off bytes into the cluster; it may run on
	 * into the following clusters.
	 */
	public void readCluster(ByteBuffer dest, int off, long cluster) throws IOException {
		this.da.read(dest, this.clusterToOffset(cluster) + off);
	}

	public void readClusterTo(OutputStream dest, int off, long len, long cluster) throws IOException {
		this.da.readTo(dest, this.clusterToOffset(cluster) + off, len);
	}
}
