/*
 * Reads and writes a file's bytes through the exFAT cluster chain of its Node; the file's size
 * never changes. read and readTo first skip whole clusters from the start cluster to reach
 * fileOffset. They then make one device read per run of adjacent clusters, capped at 131072 bytes,
 * and check that the chain is still valid while bytes remain. write makes a single device write
 * for a contiguous node, and one write per run of adjacent clusters otherwise. setLength accepts
 * only the current length.
 */
package de.zalteno.fs.exfat;

import com.peldenex.wifi.api.DXTdebug;

import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.ReadOnlyException;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class NodeFile extends AbstractFsObject implements FsFile {
	private final Node node;

	public NodeFile(Node node, boolean readOnly) {
		super(readOnly);
		this.node = node;
	}

	@Override
	public long getLength() {
		return this.node.getSize();
	}

	@Override
	public long getCreated() {
		return this.node.getCreateTime();
	}

	@Override
	public void setLength(long newLength) throws IOException {
		final long curLength = this.getLength();

		// An equal length is the only accepted case; any other value throws.
		if (curLength == newLength) {
			return;
		}

		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void read(long fileOffset, ByteBuffer dest) throws IOException {
		final int len = dest.remaining();

		if (len == 0) {
			return;
		}

		DXTdebug.debug_brian("len:" + len + ", getLength:" + this.getLength()
				+ ", offset:" + fileOffset + ", pos:" + dest.position() + ", limit:" + dest.limit());
		// A read must lie wholly inside the current size. For example, offset 100 with 50 bytes on
		// a 120-byte file throws EOFException.
		if (fileOffset + len > this.getLength()) {
			throw new EOFException();
		}

		long cluster = this.node.getStartCluster();
		if (fileOffset > 0) {
			long count = fileOffset;
			int bpc = this.node.getSuperBlock().getBytesPerCluster();

			// Advances one chain link per full cluster. With bpc 4096 and fileOffset 5000 this
			// makes one hop and leaves the read 904 bytes into that cluster.
			while (count >= bpc) {
				cluster = this.node.nextCluster(cluster);
				count -= bpc;

			}

			DXTdebug.debug_brian("count:" + count + ", bpc:" + bpc);
		}

		final int bpc = this.node.getSuperBlock().getBytesPerCluster();

		int remain = dest.remaining();
		int offset = (int) (fileOffset % bpc);

		DXTdebug.debug_brian("remain:" + remain + ", offsetInCluster:" + offset);
		while (remain > 0) {
			// The first chunk runs to the end of the cluster. Offset 904 and 10000 bytes give
			// min(3192, 10000) = 3192, leaving len1 at 6808.
			int toRead = Math.min(bpc - offset, remain);
			int len1 = remain - toRead;
			DXTdebug.debug_brian("toRead:" + toRead + ",len1:" + len1 + ", cluster:" + cluster);
			// find how many clusters we can read consecutively
			long lastCluster = cluster;

			// While the next link is the physically following cluster, the run grows by up to one
			// cluster at a time and stays at most 131072 bytes. With two such neighbours, 3192 +
			// 4096 + 2712 = 10000 bytes are read in one call.
			while (len1 > 0 && this.node.nextCluster(lastCluster) == lastCluster + 1
					&& toRead + bpc <= 131072) {

				final int add = Math.min(len1, bpc);
				toRead += add;
				len1 -= add;
				lastCluster = this.node.nextCluster(lastCluster);
				DXTdebug.debug_brian("toRead:" + toRead + ",len1:" + len1 + ", cluster:" + lastCluster);
			}

			// do the read
			DXTdebug.debug_brian("position:" + dest.position() + ", toRead:" + toRead);
			((Buffer) dest).limit(dest.position() + toRead);
			// The limit set just above bounds dest to this chunk's toRead bytes from its current
			// position.
			this.node.getSuperBlock().readCluster(dest, offset, cluster);

			remain -= toRead;
			// The next run starts after the last cluster of this run. An invalid link counts as an
			// error only while bytes remain, so reaching the chain end on the final chunk is
			// allowed.
			cluster = this.node.nextCluster(lastCluster);
			DXTdebug.debug_brian("cluster:" + cluster);
			if (remain > 0) {
				if (Cluster.invalid(cluster)) {
					throw new IOException("invalid cluster");
				}
			}

			// Only the first chunk starts mid-cluster.
			offset = 0;
		}

	}

	@Override
	public void write(long fileOffset, ByteBuffer src, boolean sync) throws ReadOnlyException, IOException {
		checkWritable();
		// Like read: the file took all its clusters when it was added, and its size stays.
		if (fileOffset + src.remaining() > this.getLength()) {
			throw new EOFException();
		}

		final ExFatSuperBlock sb = this.node.getSuperBlock();
		final DeviceAccess access = sb.getDeviceAccess();

		long writeOffset = sb.clusterToOffset(this.node.getStartCluster());
		boolean contiguous = this.node.isContiguous;

		// A contiguous node takes one device write at its start plus fileOffset.
		if (contiguous) {
			DXTdebug.debug_brian("contiguous Write, size:" + src.remaining());
			access.write(writeOffset + fileOffset, src);
		} else {

			int bpc = sb.getBlocksPerCluster() * sb.getBlockSize();

			DXTdebug.debug_brian("not contiguous Write, size:" + src.remaining());

			long cluster = this.node.getStartCluster();
			// Leaves fileOffset as the byte position inside the current cluster where writing
			// begins.
			while (fileOffset >= bpc) {
				cluster = this.node.getNextCluster(cluster);
				fileOffset -= bpc;
			}
			int len = src.remaining();
			int readIndex = src.position();

			while (len > 0) {
				int toWrite = 0;
				long newLocation = sb.clusterToOffset(cluster);   //get logic offset;
				long startCluster = cluster;

				// If the write reaches this cluster's end, the chunk runs to that end and then
				// grows through adjacent clusters; otherwise all remaining bytes fit in this
				// cluster. Example: bpc 4096, fileOffset 1000 and 9000 bytes give 3096, then 4096
				// and 1808 if the next two clusters follow.
				if (fileOffset + len >= bpc) {
					toWrite = bpc - (int) fileOffset;
					int len1 = len - toWrite;
					while (len1 > 0) {
						cluster = this.node.getNextCluster(cluster);
						if (cluster == startCluster + 1) {
							if (len1 >= bpc) {
								toWrite += bpc;
								len1 -= bpc;
							} else {
								toWrite += len1;
								len1 -= len1;
							}

							startCluster = cluster;
						} else {
							// On a gap, cluster already holds the first cluster of the next run,
							// so the next pass starts there.
							break;  //cluster break;
						}
					}
				} else {
					toWrite = len;
				}

				// The limit is set to the running total from src's starting position.
				readIndex += toWrite;
				((Buffer) src).limit(readIndex);
				access.write(newLocation + fileOffset, src);

				len -= toWrite;
				// Every later chunk starts at a cluster boundary.
				fileOffset = 0;
			}

		}
	}

	/**
	 * 从簇读取数据， 读连续的簇，以提高读取速率
	 */
	@Override
	public void readTo(OutputStream dest, final long fileOffset, final long bytesToRead) throws IOException {

		DXTdebug.debug_read("enter");
		DXTdebug.debug_brian("enter");

		if (bytesToRead == 0) {
			return;
		}

		if (fileOffset + bytesToRead > this.getLength()) {
			DXTdebug.debug_exception("over size offset:" + fileOffset + " bytesToRead:" + bytesToRead + " getLength:" + this.getLength());
			throw new EOFException();
		}

		long rfo = fileOffset;
		long cluster = this.node.getStartCluster();

		// Same cluster walk as read, but with long counts, so bytesToRead may exceed an int.
		if (rfo >= 0) {
			long count = rfo;
			int bpc = this.node.getSuperBlock().getBytesPerCluster();

			while (count >= bpc) {
				cluster = this.node.nextCluster(cluster);
				count -= bpc;
			}
		}

		final int bpc = this.node.getSuperBlock().getBytesPerCluster();
		long remain = bytesToRead;

		int offset = (int) (rfo % bpc);

		DXTdebug.debug_read("remain:" + remain);
		while (remain > 0) {
			long toRead = Math.min(bpc - offset, remain);
			long len1 = remain - toRead;

			// find how many clusters we can read consecutively
			long lastCluster = cluster;

			while (len1 > 0 && this.node.nextCluster(lastCluster) == lastCluster + 1
					&& (toRead + bpc) <= 131072L) {
				final long add = Math.min(len1, bpc);
				toRead += add;
				len1 -= add;
				lastCluster = this.node.nextCluster(lastCluster);
			}

			// do the read
			this.node.getSuperBlock().readClusterTo(dest, offset, toRead, cluster);

			remain -= toRead;
			cluster = this.node.nextCluster(lastCluster);
			if (remain > 0) {
				if (Cluster.invalid(cluster)) {
					DXTdebug.debug_exception("invalid cluster");
					throw new IOException("invalid cluster");
				}

			}

			offset = 0;
		}

	}

	/**
	 * Nothing is buffered here; write passes bytes straight to the device access.
	 */
	@Override
	public void flush() throws IOException {
	}
}
