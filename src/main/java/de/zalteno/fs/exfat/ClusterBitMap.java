/*
 * Keeps an in-memory copy of an exFAT allocation bitmap, read whole from the device when built,
 * and uses it to find free clusters, mark them used or free, and chain them in the FAT. Each
 * changed bitmap byte marks its 512-byte sector dirty, and flush writes back only the dirty
 * sectors, merging neighbouring ones into one write. A byte hint, firstEmptyBmpByte, is shared by
 * the search methods and the set and clear methods, so that scans can start at the first byte
 * known to hold a free bit. Directory changes are only recorded by writeFileEntry and
 * deleteFileEntry. flush then writes the bitmap, writes the pending entry set (which may grow the
 * directory and dirty the bitmap again, so it is written a second time), and marks a pending
 * deleted set as not in use.
 */
package de.zalteno.fs.exfat;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.protocol.Utility;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * One instance holds at most one pending entry add and one pending delete. A second writeFileEntry
 * or deleteFileEntry before flush replaces the earlier one.
 */
final class ClusterBitMap {

	/**
	 * FAT sectors changed but not yet written, each keyed by the device byte offset of its first
	 * sector. setUseCluster and writeAddEntry write every buffer out and then empty the list.
	 */
	private ArrayList<FatLinkBufferInfo> fatLinkBufInf = new ArrayList<FatLinkBufferInfo>();
	/**
	 * While true, firstEmptyBmpByte is the bitmap byte index where free-cluster scans begin. While
	 * false, firstEmptyBmpByte is ignored and scans begin at byte 0.
	 */
	private boolean findFirstEmptyBmpByte = false;
	private int firstEmptyBmpByte;
	private final ExFatSuperBlock sb;
	private final DeviceAccess da;
	private final long startCluster;
	private final long size;
	private final long clusterCount;
	private final long devOffset;
	private ByteBuffer bitmapBuffer;
	/**
	 * Bitmap byte range touched by the last setUseCluster or clrUseCluster call; dirty_end_byte is
	 * the byte holding the bit just past the run.
	 */
	private int dirty_start_byte,dirty_end_byte;
	/**
	 * Last cluster of the most recent set or clear. After a delete, flush zeroes this cluster's
	 * FAT entry.
	 */
	private int endCluster_in_fat;
	/**
	 * True when some bitmap byte changed since the last flush, so flush must write the dirty
	 * sectors.
	 */
	private boolean dirty;
	private NodeDirectory parent;
	/**
	 * Copy of the entry set that flush writes into parent while writefile is set.
	 */
	private byte[] fileEntryBuffer;
	private boolean writefile;
	private NodeEntry nodeEntry;
	// the delete's own directory, so that an add pending beside it keeps parent
	private NodeDirectory deleteParent;
	private boolean deletefile;
	private Node fileNode;
	/**
	 * Bitmap length in 512-byte sectors, one dirty flag per sector, and the number of flags now
	 * set. The counter and the flags must stay in step, because trueWriteBmp stops when the
	 * counter reaches zero.
	 */
	private int bitMapSectors;
	private boolean[] dirtyBmpSectorMap;
	private int bitMapSecCnt;
	/**
	 * First cluster number of the last set or clear; clrUseCluster's chain walk starts here.
	 */
	private int startCluster_in_fat;
	private long emptyLinkIdx;
	private int lastBmpByteVaildCnt;
	/**
	 * Set by getStartCluster: true only when the returned cluster begins a free run long enough
	 * for the request.
	 */
	boolean isContiguous;
	private static final String TAG = "kai_ClusterBitMap";

	/**
	 * Checks that size covers one bit per data cluster and fits an int buffer. For example, 1003
	 * data clusters need (1003+7)/8 = 126 bytes, so a size of 125 is refused.
	 */
	public static ClusterBitMap read(ExFatSuperBlock sb, long startCluster, long size) throws IOException {

		Cluster.checkValid(startCluster);

		final long clusterCount = sb.getClusterCount() - Cluster.FIRST_DATA_CLUSTER; // first two not used!

		if (size < (clusterCount + 7) / 8) {
			throw new IOException("cluster bitmap too small");
		}

		if (size > Integer.MAX_VALUE) {
			throw new IOException("cluster bitmap too large");
		}

		return new ClusterBitMap(sb, startCluster, size);
	}

	/**
	 * Reads the whole bitmap into memory and sizes the dirty map in 512-byte sectors, rounding up.
	 * For example, 126 bytes need 1 sector and 1025 bytes need 3.
	 */
	private ClusterBitMap(ExFatSuperBlock sb, long startCluster, long size) throws IOException {
		this.sb = sb;
		this.da = sb.getDeviceAccess();
		this.startCluster = startCluster;
		this.size = size;
		this.clusterCount = sb.getClusterCount() - Cluster.FIRST_DATA_CLUSTER; // first two not used!
		this.devOffset = sb.clusterToOffset(startCluster);
		this.bitmapBuffer = ByteBuffer.allocate((int) size);
		// Valid bits in the last byte, e.g. 1003 clusters leave 3, 1000 leave 8.
		this.lastBmpByteVaildCnt = (int) ((sb.getClusterCount() - Cluster.FIRST_DATA_CLUSTER + 7) % 8) + 1;

		DXTdebug.debug_brian("bmp size:" + size);
		da.read(bitmapBuffer, devOffset);

		bitMapSectors = (int) (size / 512);
		if ((size % 512) != 0) {
			bitMapSectors++;
		}

		dirtyBmpSectorMap = new boolean[bitMapSectors];

		for (int i = 0; i < bitMapSectors; i++) {
			dirtyBmpSectorMap[i] = false;
		}

		bitMapSecCnt = 0;
		this.dirty = false;
	}

	/**
	 * Takes a bitmap byte index, not a sector, and flags sector index/512; byte 1030, for example,
	 * flags sector 2. A sector already flagged is not counted twice, so bitMapSecCnt equals the
	 * number of true flags.
	 */
	private void setDirtyBmpOfSectorMap(int bitmapSeg) {
		if (!this.dirtyBmpSectorMap[bitmapSeg / 512]) {

			this.dirtyBmpSectorMap[bitmapSeg / 512] = true;
			DXTdebug.debug_brian("set dirty idx:" + bitmapSeg / 512 + ", bmp is:" + bitmapSeg);
			bitMapSecCnt++;
			this.dirty = true;
		}
	}

	private boolean getDirtyBmpOfSectorMap(int sector_idx) {
		return dirtyBmpSectorMap[sector_idx];
	}

	/**
	 * Returns whether the given cluster is marked as free in this bitmap.
	 * 
	 * @param cluster
	 *            the cluster to check
	 * @return true if the cluster is free
	 * @throws IOException
	 *             if the cluster is not valid
	 */

	public boolean isClusterFree(long cluster) throws IOException {
		// Bits are numbered from the least significant bit. Cluster 13 gives idx 11, which is byte
		// 1 with mask 0x08.
		Cluster.checkValid(cluster, sb);
		final long idx = cluster - Cluster.FIRST_DATA_CLUSTER; // first two are reserved

		final long offset = idx / 8;
		final int bits = this.bitmapBuffer.get((int) offset) & 0xff;
		final byte mask = (byte) (1 << (idx % 8));

		return (bits & mask) == 0;

	}

	/**
	 * Counts set bits over every byte, including any padding bits of the last byte.
	 */
	public long getUsedClusterCount() throws IOException {
		long count = 0;
		for (int v = 0; v < this.size; v++) {

			count += Integer.bitCount(bitmapBuffer.get(v) & 0xFF);
		}

		return count;
	}

	/**
	 * Counts clear bits, but in the last byte only its valid low bits. For example, last byte 0x01
	 * with 3 valid bits adds 2.
	 */
	public long getFreeClusterCount() throws IOException {
		long count = 0;
		int v = 0;

		while (v < this.size) {

			byte b1 = bitmapBuffer.get(v++);
			// v has already been advanced, so v == size means b1 is the last bitmap byte.
			if (v == this.size) {
				int cnt = 0;
				for (int i = 0; i < lastBmpByteVaildCnt; i++) {
					if ((b1 & (1 << i)) == 0) {
						cnt++;
					}
				}
				count += cnt;
			} else {
				count += Integer.bitCount(~b1 & 0xFF);
			}
		}

		return count;
	}

	/**
	 * Result is in blocks, not bytes: blocks per cluster times the superblock's cluster count.
	 */
	public long getTotalSpace() {
		return sb.getBlocksPerCluster() * sb.getClusterCount();
	}

	/**
	 * Also in blocks, counting only clusters the bitmap shows as free.
	 */
	public long getFreeSpace() throws IOException {
		return sb.getBlocksPerCluster() * getFreeClusterCount();
	}

	/*
	 * Returns the first cluster of a free run large enough for requestSize
	 * bytes, or the first free cluster if no such run is found.
	 */
	public long getStartCluster(long requestSize) throws IOException {

		// Rounds up to whole clusters. With 4096 bytes per cluster, a request of 10000 bytes needs
		// 3 clusters. A request of 0 returns 0 before isContiguous is reset.
		long bytesPerCluster = sb.getBytesPerCluster();
		long total_cluster = (requestSize + bytesPerCluster - 1) / bytesPerCluster;

		if (total_cluster == 0) {
			return 0;
		}

		// The run search starts at the hint byte when the hint is valid, and otherwise at byte 0.
		long boundary = findFirstEmptyBmpByte ? this.firstEmptyBmpByte : 0;

		long start = 0;
		boolean findS = false;
		isContiguous = false;

		DXTdebug.debug_brian("get start cluster!! start, " + boundary + ", length:" + requestSize + ", total_cluster:" + total_cluster);

		// A one-cluster request skips the run search and falls through to findFristEmptyCluster.
		if (total_cluster > 1) {
			while (boundary < this.size) {

				int bits = this.bitmapBuffer.get((int) boundary) & 0xff;
				int bitCnt = Integer.bitCount(bits);

				// In the last byte, a run can only begin at bit 0, and only the free valid bits up
				// to the first set bit count. If these do not reach the request, the search ends
				// and falls back to the first free cluster.
				if ((boundary + 1) == this.size) {
					start = boundary * 8 + Cluster.FIRST_DATA_CLUSTER;
					long find_cnt = total_cluster;
					for (int i = 0; i < lastBmpByteVaildCnt; i++) {
						if ((bits & (1 << i)) == 0) {
							find_cnt--;
						} else {
							break;
						}
					}
					if (find_cnt > 0) {
						break;
					} else {
						isContiguous = true;
					}
				} else {

					// A byte with a free bit is a candidate; the first one seen also becomes the
					// hint if none is set.
					if (bitCnt < 8) {
						if (!findFirstEmptyBmpByte) {
							findFirstEmptyBmpByte = true;
							firstEmptyBmpByte = (int) boundary;
						}

						long find_cnt = 0;
						int bitStart = 0;
						// The run starts just above the highest set bit. For 0x13 (bits 0, 1 and
						// 4) bitStart becomes 5, which leaves 3 free clusters at the top of the
						// byte. An all-free byte starts at bit 0.
						if (bitCnt > 0) {
							bitStart = 7;
							while ((bits & (1 << bitStart)) == 0) {
								bitStart--;
							}
							bitStart++;
						}
						start = boundary * 8 + bitStart + Cluster.FIRST_DATA_CLUSTER;

						// Clusters still needed after this byte: a request of 20 with bitStart 5
						// leaves 17.
						find_cnt = total_cluster - (8 - bitStart);

						// Extends the run forward. Each all-free byte subtracts 8. A partly used
						// byte subtracts its free low bits before its first set bit and ends the
						// run. The last byte subtracts its leading free valid bits.
						while (true) {

							if (find_cnt > 0) {
								boundary++;
								if (boundary == this.size) {
									DXTdebug.debug_brian("over Size!!");
									break;
								}

								bits = this.bitmapBuffer.get((int) boundary) & 0xff;
								if ((boundary + 1) == this.size) {
									int vaild_cnt = this.lastBmpByteVaildCnt;
									for (int i = 0; i < vaild_cnt; i++) {
										if ((bits & (1 << i)) == 0) {
											find_cnt--;
										} else {
											break;
										}
									}
								} else {
									bitCnt = Integer.bitCount(bits);
									int emptyCnt = 8 - bitCnt;
									if (emptyCnt == 8) {
										find_cnt -= emptyCnt;

									} else {

										int startBits = 0;
										while ((bits & (1 << startBits)) == 0) {
											startBits++;
										}
										find_cnt -= startBits;
										break;
									}

								}
							} else {
								break;
							}

						}

						// The run is long enough, so start is kept and the scan stops.
						if (find_cnt <= 0) {

							if (boundary < this.size) {
								isContiguous = true;
							}
							break;
						}

						// resume the scan at the byte that ended the free run
						continue;

					} else {
						// A full byte at the hint position means the hint is stale; findS records
						// this so that the hint is dropped after the loop.
						if (!findS && findFirstEmptyBmpByte) {
							if (boundary == this.firstEmptyBmpByte) {
								findS = true;
							}
						}
					}
				}

				// end of loop
				boundary++;

			}
			if (findS) {
				findFirstEmptyBmpByte = false;
			}
		}

		// When no long enough run was found, or only one cluster was asked for, the result is just
		// the first free cluster. Callers tell the two cases apart by isContiguous.
		if (!isContiguous) {
			start = findFristEmptyCluster();
		}

		DXTdebug.debug_write("DXT: bitmap search done!");
		return start;
	}

	/**
	 * Returns the lowest free cluster at or after the hint byte, as byte*8 + bit + 2. For example,
	 * byte 3 = 0x07 gives bit 3 and cluster 29. It returns 0 when nothing is free, since 0 is
	 * never a data cluster.
	 */
	private long findFristEmptyCluster() {
		long start = 0;
		int boundary = 0;
		boolean findS = false;

		DXTdebug.debug_brian("bitmapBuffer size = " + bitmapBuffer.capacity());

		if (findFirstEmptyBmpByte) {
			boundary = this.firstEmptyBmpByte;
			findS = true;
		} else {
			findS = false;
		}

		while (boundary < this.size) {

			int bits = this.bitmapBuffer.get(boundary) & 0xff;
			// The last byte is tested only over its valid bits, so padding bits are never
			// returned.
			if ((boundary + 1) == this.size) {
				for (int i = 0; i < lastBmpByteVaildCnt; i++) {
					if ((bits & (1 << i)) == 0) {

						start = boundary * 8 + i + 2;
						break;
					}
				}
			} else {
				int bitCnt = Integer.bitCount(bits);

				if (bitCnt < 8) {
					if (!findFirstEmptyBmpByte) {
						findFirstEmptyBmpByte = true;
						this.firstEmptyBmpByte = boundary;
						DXTdebug.debug_brian("modify new emptyBmpByte to :" + this.firstEmptyBmpByte);
					}
					int i = 0;
					while ((bits & (1 << i)) != 0) {
						i++;
					}
					start = boundary * 8 + i + 2;
					break;
				}
			}

			boundary++;

		}

		// Nothing was free from the hint onward, so bytes below the old hint are scanned too. The
		// hint flag is cleared first, so the first free byte found there becomes the new hint
		// while the loop bound keeps the old value.
		if (start == 0) {
			if (findS) {

				DXTdebug.debug_brian("can't find empty cluster, rescan form 0 to firstEmptyBmpByte:" + this.firstEmptyBmpByte);
				boundary = 0;
				findFirstEmptyBmpByte = false;

				while (boundary < this.firstEmptyBmpByte) {

					int bits = this.bitmapBuffer.get(boundary) & 0xff;
					if ((boundary + 1) == this.size) {
						for (int i = 0; i < lastBmpByteVaildCnt; i++) {
							if ((bits & (1 << i)) == 0) {
								start = boundary * 8 + i + 2;
								break;
							}
						}
					} else {
						int bitCnt = Integer.bitCount(bits);
						if (bitCnt < 8) {
							int i = 0;
							while ((bits & (1 << i)) != 0) {
								i++;
							}

							if (!findFirstEmptyBmpByte) {
								findFirstEmptyBmpByte = true;
								this.firstEmptyBmpByte = boundary;
								DXTdebug.debug_brian("modify new emptyBmpByte to :" + this.firstEmptyBmpByte);
							}

							start = boundary * 8 + i + 2;
							break;
						}
					}
					boundary++;

				}

			}

		}

		DXTdebug.debug_brian("find Done, cluster is: " + start);
		return start;
	}

	/**
	 * Writes each dirty sector and clears its flag, writing runs of consecutive dirty sectors as
	 * one write. With sectors {0,1,3} dirty, sectors 0 and 1 go out as 1024 bytes, then sector 3
	 * alone.
	 */
	private void trueWriteBmp() throws IOException {
		DXTdebug.debug_brian("exfat flush: bmp dirty cnt:" + bitMapSecCnt);
		int boundary = 0;
		while (true) {
			if (bitMapSecCnt > 0) {
				for (; boundary < this.bitMapSectors; boundary++) {
					if (getDirtyBmpOfSectorMap(boundary)) {

						this.bitMapSecCnt--;
						this.dirtyBmpSectorMap[boundary] = false;
						DXTdebug.debug_brian("find first:" + boundary);
						break;
					}
				}
				DXTdebug.debug_brian("bitMapSecCnt:" + bitMapSecCnt);
				if (bitMapSecCnt > 0) {

					int contiguousCnt = 0;
					// Collects the dirty sectors that follow boundary. The first clean sector
					// stops the run, and next is moved past it, because that sector needs no
					// write.
					int next = boundary + 1;
					for (; next < this.bitMapSectors; next++) {
						if (getDirtyBmpOfSectorMap(next)) {
							this.bitMapSecCnt--;
							this.dirtyBmpSectorMap[next] = false;

							contiguousCnt++;
							DXTdebug.debug_brian("find contiguous:" + next + ", contiguousCnt:" + contiguousCnt);
						} else {
							next++;
							break;
						}
					}

					int sizeUpdate = 512;
					sizeUpdate += 512 * contiguousCnt;

					byte[] buffer = new byte[sizeUpdate];
					int position = boundary * 512;
					DXTdebug.debug_brian("bmp write size:" + sizeUpdate + ", start position:" + position);
					bitmapBuffer.position(position);

					int length = 0;
					// The read is clamped to the bitmap and the rest zero-filled. With size 1100
					// and position 1024, 76 bytes are copied and 436 zeros follow.
					if ((position + sizeUpdate) > this.size) {
						length = (int) (this.size - position);
					} else {
						length = sizeUpdate;
					}

					bitmapBuffer.get(buffer, 0, length);

					if (length != buffer.length) {
						for (int i = length; i < buffer.length; i++) {
							buffer[i] = 0;
						}
					}

					// The device position is the bitmap's start offset plus the byte position
					// within the bitmap.
					da.write(position + devOffset, ByteBuffer.wrap(buffer));

					// continue scanning after the run that was just written
					boundary = next;

				} else {

					// Only one dirty sector was left, so it is written alone and the loop ends.
					byte[] buffer = new byte[512];
					int position = boundary * 512;
					DXTdebug.debug_brian("bmp write size:" + 512 + ", start position:" + position);
					bitmapBuffer.position(position);

					int length;
					if ((position + 512) > this.size) {
						length = (int) (this.size - position);
					} else {
						length = 512;
					}

					bitmapBuffer.get(buffer, 0, length);

					if (length != buffer.length) {
						for (int i = length; i < buffer.length; i++) {
							buffer[i] = 0;

						}
					}

					da.write(position + devOffset, ByteBuffer.wrap(buffer));
					break;

				}

			} else {
				break;
			}

		}

	}

	/**
	 * fatLinkSector holds a device byte offset, not a sector number. After merging, buf may span
	 * several consecutive FAT sectors starting there.
	 */
	public class FatLinkBufferInfo {
		public int fatLinkSector;
		public ByteBuffer buf;

		public FatLinkBufferInfo(int fatLinkSector, ByteBuffer buf) {

			this.fatLinkSector = fatLinkSector;
			this.buf = buf;
		}

		public void setByteBuffer(ByteBuffer buf) {
			this.buf = buf;

		}

	}

	/**
	 * The order matters. writeAddEntry can allocate and mark clusters, so the bitmap is written a
	 * second time after it. The delete runs last, with its flag cleared before the work starts.
	 */
	public void flush() throws IOException {

		if (dirty) {
			trueWriteBmp();
			dirty = false;
		}

		if (fileNode != null) {
			fileNode.clearLinkState();
			fileNode = null;
		}

		if (writefile) {
			DXTdebug.debug_brian("entry idx:" + this.parent.entryIndex);
			writeAddEntry(this.parent, fileEntryBuffer);
			this.parent = null;
			this.fileEntryBuffer = null;
			writefile = false;

			if (dirty) {
				trueWriteBmp();
				dirty = false;
			}
		}

		if (deletefile) {
			deletefile = false;
			deleteEntry();
			// Values 0 and 1 are not data clusters, so no FAT entry is cleared for them.
			if (endCluster_in_fat > 1)
				clearFatLink(endCluster_in_fat);
		}
	}

	/**
	 * With isContinue, clusterCnt consecutive bits from startCluster are set in memory and no FAT
	 * entry is written. Otherwise a FAT chain is built from the first free cluster through later
	 * free bits, written to the device at once, and recorded on node.
	 */
	public void setUseCluster(long startCluster, long clusterCnt, boolean isContinue, Node node) throws IOException {
		DXTdebug.debug_brian("startCluster:" + startCluster + ", clusterCount:" + clusterCnt + ", isContinue:" + isContinue);

		long index = 0;
		if (clusterCnt == 0) {
			return;
		}
		this.dirty = true;

		this.startCluster_in_fat = (int) startCluster;
		startCluster -= Cluster.FIRST_DATA_CLUSTER;

		this.dirty_start_byte = (int) (startCluster / 8);

		if (isContinue) {

			// For example, cluster 7 (idx 5) with a count of 10 spans bits 5 to 14.
			// dirty_start_byte is 0 and dirty_end_byte is 15/8 = 1.
			this.dirty_end_byte = (int) ((startCluster + clusterCnt) / 8);

			byte bits = this.bitmapBuffer.get(this.dirty_start_byte);
			// When the run leaves the first byte, bits start%8..7 of that byte are set. Otherwise
			// exactly clusterCnt bits from start%8 are set.
			if (this.dirty_end_byte != this.dirty_start_byte) {
				for (int bitsCnt = (int) (startCluster % 8); bitsCnt < 8; bitsCnt++) {
					bits = (byte) (bits | (1 << bitsCnt));
				}
			} else {
				for (int b = (int) (startCluster % 8); b < (int) (startCluster % 8 + clusterCnt); b++) {
					bits = (byte) (bits | (1 << b));
				}
			}
			this.bitmapBuffer.put(this.dirty_start_byte, bits);
			setDirtyBmpOfSectorMap(this.dirty_start_byte);
			boolean clear_call = false;
			int boundary;
			// boundary skips the first byte in the middle-bytes loop when that byte was only
			// partly filled above. An aligned first byte is instead filled with 0xFF by the loop.
			if ((startCluster % 8) != 0) {
				boundary = 1;
				if (findFirstEmptyBmpByte) {

					if ((firstEmptyBmpByte == this.dirty_start_byte) && (Integer.bitCount((bits & 0xff)) == 8)) {

						// The hint moves to the end byte when the run spans more than one further
						// byte, and otherwise to the next byte. clear_call makes the new position
						// get checked below.
						if ((this.dirty_start_byte + 1) < this.dirty_end_byte) {

							firstEmptyBmpByte = this.dirty_end_byte;
						} else {
							firstEmptyBmpByte++;
						}
						DXTdebug.debug_brian("modify new emptyBmpByte to :" + firstEmptyBmpByte);
						clear_call = true;
					}
				}

			} else {
				boundary = 0;
				if (findFirstEmptyBmpByte) {

					if (firstEmptyBmpByte == this.dirty_start_byte) {
						clear_call = true;
						if ((this.dirty_start_byte + 1) < this.dirty_end_byte) {
							firstEmptyBmpByte = this.dirty_end_byte;

						} else {
							firstEmptyBmpByte++;
						}
						DXTdebug.debug_brian("modify new emptyBmpByte to :" + firstEmptyBmpByte);
					}
				}
			}

			// Converts back to a cluster number: idx 5 with a count of 10 ends at cluster 5+10-1+2
			// = 16.
			this.endCluster_in_fat = (int) (startCluster + clusterCnt - 1 + Cluster.FIRST_DATA_CLUSTER);

			if (this.dirty_start_byte != this.dirty_end_byte) {

				for (int i = this.dirty_start_byte + boundary; i < this.dirty_end_byte; i++) {
					// In the last bitmap byte only the valid bits are set, so padding bits stay
					// clear.
					if (i + 1 == this.size) {
						byte b = 0;
						for (int j = 0; j < this.lastBmpByteVaildCnt; j++) {
							b |= (1 << j);
						}
						this.bitmapBuffer.put(i, b);

					} else {
						this.bitmapBuffer.put(i, (byte) 0xFF);
					}
					setDirtyBmpOfSectorMap(i);
				}
				// Sets the low bits of the end byte. For idx 5 with a count of 10 that is 15%8 = 7
				// bits (0 to 6), which with bits 5 to 7 of byte 0 gives 10.
				int cnt_last = (int) ((startCluster + clusterCnt) % 8);
				if (cnt_last > 0) {
					byte b = this.bitmapBuffer.get(this.dirty_end_byte);
					for (int i = 0; i < cnt_last; i++) {
						b = (byte) (b | (1 << i));
					}
					setDirtyBmpOfSectorMap(dirty_end_byte);
					this.bitmapBuffer.put(this.dirty_end_byte, b);
				}

			}

			if (clear_call) {

				// If the moved hint landed on a full byte, the hint is dropped so the next search
				// scans from 0.
				if (Integer.bitCount((this.bitmapBuffer.get(firstEmptyBmpByte) & 0xff)) == 8) {
					findFirstEmptyBmpByte = false;
					DXTdebug.debug_brian("modify first empty is not success, set to rescan!!");
				}
			}

		} else {
			// In chain mode the first link is the first free cluster found, not the startCluster
			// argument.
			int prevCluster = (int) findFristEmptyCluster();

			DXTdebug.debug_brian("prve_cluster:" + prevCluster + ", bmpBuf pos:" + bitmapBuffer.position());
			this.fileNode = node;

			int bmpPos = prevCluster - 2; // bitmap pos
			try {

				int boundary = bmpPos / 8;

				// Each free bit becomes the next link. writeFatLink stores FAT[prev] = next and
				// marks prev used. For three clusters with 10, 12 and 13 free, this gives 10→12,
				// 12→13 and 13→end.
				while (clusterCnt > 1) {

					int bits = this.bitmapBuffer.get(boundary) & 0xff;
					int bitCnt = Integer.bitCount(bits);
					int next_boundary = (boundary + 1);
					int max_bit;
					// The last byte is searched only over its valid bits, and the loop stops after
					// it even if clusters remain to be linked.
					if (next_boundary == this.size) {
						max_bit = this.lastBmpByteVaildCnt;
					} else {
						max_bit = 8;
					}

					if (bitCnt < max_bit) {
						for (int i = 0; i < max_bit; i++) {
							if ((bits & (1 << i)) == 0) {
								int tmpAddr = boundary * 8 + i + 2;
								// bits was read before prev was marked used, so prev's own bit
								// still looks free and is skipped here.
								if (tmpAddr != prevCluster) {
									node.addLinkState(index, prevCluster, tmpAddr);
									writeFatLink(prevCluster, tmpAddr, 1);
									prevCluster = tmpAddr;
									clusterCnt--;

								} else {
									continue;
								}

								if (clusterCnt > 1) {
									index++;
								} else {
									break;
								}
							}
						}
					}

					if (next_boundary == this.size) {
						break;
					}

					boundary = next_boundary;
				}
				// -1 stores 0xFFFFFFFF, the end-of-chain mark, and also marks the last cluster
				// used.
				writeFatLink(prevCluster, -1, 1);

				node.addLinkState(index, prevCluster, -1);
				// The FAT changes reach the device now, before flush. Only the bitmap sectors wait
				// for flush.
				if (fatLinkBufInf.size() > 0) {
					DXTdebug.fileLog("FAT Link write size: " + fatLinkBufInf.size());

					for (FatLinkBufferInfo c : fatLinkBufInf) {
						DXTdebug.fileLog("write FAT Link: " + c.fatLinkSector);
						c.buf.rewind();
						da.write(c.fatLinkSector, c.buf);
					}
					fatLinkBufInf.clear();
				}

			} catch (IOException e) {
				e.printStackTrace();
				// the chain is not on the device: the add fails
				throw e;
			}
			this.endCluster_in_fat = prevCluster;
		}

	}

	public void clrUseCluster(long cluster, long clusterCount, boolean isContinue) throws IOException {

		this.dirty = true;
		this.startCluster_in_fat = (int) cluster;
		cluster -= Cluster.FIRST_DATA_CLUSTER;

		this.dirty_start_byte = (int) (cluster / 8);
		// Start bit within the first byte. Only the first loop pass clears the high bits from it;
		// later bytes are zeroed whole.
		int bits_cnt = (int) (cluster % 8);

		if (isContinue) {

			// Freed space below the hint becomes the new scan start.
			if (findFirstEmptyBmpByte) {
				if (this.firstEmptyBmpByte > this.dirty_start_byte) {
					this.firstEmptyBmpByte = this.dirty_start_byte;
					DXTdebug.debug_brian("modify new emptyBmpByte to :" + this.firstEmptyBmpByte);
				}

			}
			this.endCluster_in_fat = (int) (cluster + clusterCount - 1 + Cluster.FIRST_DATA_CLUSTER);
			// For cluster 7 (idx 5) with a count of 10: byte 0 gets bits 5 to 7 cleared and byte 1
			// gets bits 0 to 6 cleared.
			this.dirty_end_byte = (int) ((cluster + clusterCount) / 8);
			DXTdebug.debug_brian("clearBmp s:" + this.dirty_start_byte + " e:" + this.dirty_end_byte);

			int j = this.dirty_start_byte;
			for (j = this.dirty_start_byte; j < this.dirty_end_byte; j++) {
				if (bits_cnt > 0) {
					byte b = this.bitmapBuffer.get(j);
					for (int i = bits_cnt; i < 8; i++) {
						b = (byte) (b & (~(1 << i)));

					}
					setDirtyBmpOfSectorMap(j);

					bitmapBuffer.put(j, b);
					bits_cnt = 0;
				} else {

					bitmapBuffer.put(j, (byte) 0);
					setDirtyBmpOfSectorMap(j);
				}
				if (bitmapBuffer.get(j) != 0) {
					DXTdebug.debug_brian("====" + j + ":" + bitmapBuffer.get(j));
				}
			}

			// The run stays inside one byte: the loop did not run, so j is the start byte. Here
			// clusterCount bits from bits_cnt are cleared; idx 2 with a count of 3 clears bits 2,
			// 3 and 4.
			if (this.dirty_start_byte == this.dirty_end_byte) {

				byte b = this.bitmapBuffer.get(j);
				for (int i = bits_cnt; i < (bits_cnt + clusterCount); i++) {
					b = (byte) (b & (~(1 << i)));

				}
				setDirtyBmpOfSectorMap(j);
				bitmapBuffer.put(j, b);
			} else {

				int cnt_last = (int) ((cluster + clusterCount) % 8);
				if (cnt_last > 0) {
					byte b = this.bitmapBuffer.get(j);
					for (int i = 0; i < cnt_last; i++) {
						b = (byte) (b & (~(1 << i)));

					}
					setDirtyBmpOfSectorMap(j);
					bitmapBuffer.put(j, b);
				}

			}
			if (bitmapBuffer.get(j) != 0) {
				DXTdebug.debug_brian("====" + j + ":" + bitmapBuffer.get(j));
			}

		} else {
			DXTdebug.debug_brian("unc start:" + cluster + " clusterCount:" + clusterCount);
			// the chain starts at the file's first cluster
			cluster = this.startCluster_in_fat;

			while (clusterCount > 0) {
				try {

					clrBitmapUsed(cluster);
					// The link is read from the device, not from the pending FAT buffers. A
					// non-positive value, such as 0 or the end mark read as -1, moves on to the
					// next cluster number instead.
					long tmpCluster = this.readFatLink(cluster);
					DXTdebug.debug_brian("next:" + tmpCluster);
					if (tmpCluster > 0) {
						cluster = tmpCluster;

					} else {
						cluster++;
					}
					clusterCount--;
				} catch (IOException e) {
					e.printStackTrace();
					// the chain cannot be followed: the delete fails rather than read again forever
					throw e;
				}
			}

			// cluster has already stepped past the last cleared cluster, so one is subtracted.
			this.endCluster_in_fat = (int) (cluster - 1);

		}
	}

	/*
	 * Updates the FAT entry of the given cluster in the pending FAT sector
	 * buffers; a sector directly following a buffered one is merged into that
	 * buffer.
	 */
	private void writeFatLink(int cluster, int linkCluster, int op) throws IOException {

		boolean noInteg = false;
		boolean findBlock = false;
		int fatLinkBlock;
		int off = 0;
		int boundary = 0;
		if (op == 1) {
			setBitmapUsed(cluster);

		}

		// Each 512-byte FAT sector holds 128 four-byte entries. Cluster 300 is in sector FAT start
		// + 2, at entry 44, byte 176.
		fatLinkBlock = this.sb.getFatBlockStart() + (cluster / 128);
		long sectorOffset = sb.blockToOffset(fatLinkBlock);
		// Looks for a buffer that already holds this sector, either as its first sector or inside
		// it, or a buffer that ends exactly where this sector begins. In the last case the sector
		// is appended to that buffer.
		if (!fatLinkBufInf.isEmpty()) {
			for (FatLinkBufferInfo c : fatLinkBufInf) {

				if (sectorOffset != c.fatLinkSector) {
					if (sectorOffset == (c.fatLinkSector + c.buf.capacity())) {
						noInteg = true;
						off = (int) (sectorOffset - c.fatLinkSector);
						break;
					} else if (sectorOffset > c.fatLinkSector && sectorOffset < (c.fatLinkSector + c.buf.capacity())) {
						findBlock = true;
						off = (int) (sectorOffset - c.fatLinkSector);
						break;
					}
				} else {
					findBlock = true;

					break;
				}

				boundary++;
			}

		}

		ByteBuffer readBuffer;

		if (findBlock) {
			readBuffer = fatLinkBufInf.get(boundary).buf;

		} else {

			if (noInteg) {
				// An appended sector is read into bytes off..off+511 of a larger buffer; the old
				// buffer's bytes are then copied in front of it.
				readBuffer = ByteBuffer.allocate(512 + off);
				readBuffer.order(ByteOrder.LITTLE_ENDIAN);
				readBuffer.position(off);
			} else {
				readBuffer = ByteBuffer.allocate(512);
				readBuffer.order(ByteOrder.LITTLE_ENDIAN);

			}
			da.read(readBuffer, sectorOffset);

			if (noInteg) {
				FatLinkBufferInfo c = fatLinkBufInf.get(boundary);
				c.buf.rewind();
				readBuffer.rewind();
				readBuffer.put(c.buf);
				c.buf = null;
				readBuffer.position(off);
				readBuffer.order(ByteOrder.LITTLE_ENDIAN);

			} else {
				readBuffer.order(ByteOrder.LITTLE_ENDIAN);
				readBuffer.rewind();
			}

		}
		cluster = cluster % 128;
		// Byte position of the entry inside the buffer, which is the offset of its sector within a
		// merged buffer plus four times the entry index.
		int startByte = cluster * 4 + off;

		int linkValue = 0xFFFFFFFF & linkCluster;
		readBuffer.putInt(startByte, linkValue);
		readBuffer.rewind();

		/*
		 * only not findBlock that need add the new buf to fatLinkBufInf.
		 */

		if (findBlock) {
			fatLinkBufInf.get(boundary).setByteBuffer(readBuffer);
		} else {
			if (noInteg) {
				fatLinkBufInf.get(boundary).setByteBuffer(readBuffer);
			} else {
				FatLinkBufferInfo c = new FatLinkBufferInfo((int) sectorOffset, readBuffer);
				fatLinkBufInf.add(c);
			}

		}

	}

	/**
	 * Zeroes one FAT entry with a direct read-modify-write of its sector, without the pending FAT
	 * buffers.
	 */
	private void clearFatLink(int cluster) throws IOException {
		int position = this.sb.getFatBlockStart() + (cluster / 128);

		ByteBuffer readBuffer = ByteBuffer.allocate(512);
		readBuffer.order(ByteOrder.LITTLE_ENDIAN);

		long refresh_seg = sb.blockToOffset(position);
		da.read(readBuffer, refresh_seg);
		readBuffer.putInt((cluster % 128) * 4, 0);
		readBuffer.position(0);
		da.write(refresh_seg, readBuffer);

	}

	/**
	 * Sets the bit and flags its sector. Any change to the hint byte drops the hint. The hint is
	 * restored, at the next byte that is not full, only when the hint byte became full.
	 */
	private void setBitmapUsed(long cluster) throws IOException {
		cluster -= Cluster.FIRST_DATA_CLUSTER;
		long boundary = cluster / 8;
		byte b = bitmapBuffer.get((int) boundary);
		int show_b = b | (1 << (cluster % 8));

		int offset = (int) (boundary);
		DXTdebug.debug_brian("offset:" + offset + " bits:" + show_b);

		bitmapBuffer.put(offset, (byte) show_b);
		setDirtyBmpOfSectorMap(offset);
		if (findFirstEmptyBmpByte) {
			if (firstEmptyBmpByte == boundary) {
				int match_cnt = 8;
				if (boundary == (size - 1)) {
					match_cnt = this.lastBmpByteVaildCnt;

				}
				this.findFirstEmptyBmpByte = false;
				if (Integer.bitCount(show_b & 0xff) == match_cnt) {
					for (int i = 1; (firstEmptyBmpByte + i) < size; i++) {
						if (Integer.bitCount((bitmapBuffer.get((firstEmptyBmpByte + i)) & 0xff)) != match_cnt) {
							firstEmptyBmpByte = firstEmptyBmpByte + i;
							findFirstEmptyBmpByte = true;
							DXTdebug.debug_brian("modify new emptyBmpByte to :" + firstEmptyBmpByte);
							break;
						}
					}
				}

			}

		}
	}

	/**
	 * Clears the bit and flags its sector; the hint moves down to this byte when it lay above it.
	 */
	private void clrBitmapUsed(long cluster) {
		cluster -= Cluster.FIRST_DATA_CLUSTER;

		long boundary = cluster / 8;
		byte b = bitmapBuffer.get((int) boundary);
		int show_b = b & (~(1 << (cluster % 8)));
		int offset = (int) (boundary);

		DXTdebug.debug_brian("offset:" + offset + " bits" + show_b);
		bitmapBuffer.put(offset, (byte) show_b);
		setDirtyBmpOfSectorMap(offset);
		if (findFirstEmptyBmpByte) {
			if (firstEmptyBmpByte > boundary) {
				firstEmptyBmpByte = (int) boundary;
				DXTdebug.debug_brian("modify new emptyBmpByte to :" + firstEmptyBmpByte);
			}
		}

	}

	/**
	 * Puts the pending entry set at parent.entryIndex. It walks the directory's chain, growing it
	 * when the chain ends, then writes the FAT buffers, checks that the target slot is empty and
	 * writes the set. It finally advances entryIndex.
	 */
	private void writeAddEntry(NodeDirectory parent, byte[] fileEntry) throws IOException {
		ByteBuffer readBuffer = ByteBuffer.wrap(fileEntry);
		readBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Byte 1 of an exFAT file entry is its secondary count, so a value of 2 means 3 entries,
		// or 96 bytes.
		int counts = readBuffer.get(1) & 0xFF;
		counts += 1;

		DXTdebug.debug_brian("Dana:"+parent.getNode().getName()+" entryIndex = "+parent.entryIndex+", conts:"+counts );
		
		long entry_cluster = parent.getNode().getStartCluster();
		DXTdebug.debug_brian("Dana:entry_cluster " + entry_cluster);
		int index = parent.entryIndex;

		// write fat link with index and its cluster

		int entriesPerCluster = sb.getBlocksPerCluster() * 16;
		long newCluster = 0;
		// Entries are 32 bytes, 16 per 512-byte sector, so entriesPerCluster is entries per cluster.
		// This walks the chain to the cluster holding index, adding a cluster when the chain ends.
		while (index >= entriesPerCluster) {
			index -= entriesPerCluster;
			long readFatLinkResult = readFatLink(entry_cluster);

			// readFatLink returns the entry as a signed int, so the end mark 0xFFFFFFFF comes back
			// as -1.
			if (readFatLinkResult == -1L) {

				// add new Cluster ,need widteFatLink(prev_cluster,new_cluster);
				newCluster = findFristEmptyCluster();
				DXTdebug.debug_brian("Dana:newCluster " + newCluster);
				// op 0 links the chain's current last cluster to the new one without changing its
				// bitmap bit.
				writeFatLink((int) entry_cluster, (int) newCluster, 0);
				// The new cluster ends the chain, marked used and zeroed, the directory grows by it,
				// and the set goes there.
				writeFatLink((int) newCluster, -1, 1);
				da.write(sb.clusterToOffset(newCluster), ByteBuffer.allocate(entriesPerCluster * 32));
				modifyEntrySize(true);
				entry_cluster = newCluster;
				newCluster = 0;
				// One added cluster must hold index; needing a second one is refused.
				if (index >= entriesPerCluster) {
					throw new IOException("entryIndex >= clusterEntryIndex");
				}
			} else {
				entry_cluster = readFatLinkResult;
			}

		}

		if (fatLinkBufInf.size() > 0) {
			DXTdebug.fileLog("FAT Link write size: " + fatLinkBufInf.size());

			for (FatLinkBufferInfo c : fatLinkBufInf) {
				DXTdebug.fileLog("write FAT Link: " + c.fatLinkSector);
				c.buf.rewind();
				da.write(c.fatLinkSector, c.buf);
			}
			fatLinkBufInf.clear();
		}

		// add Entry to cluster

		int entry_start_lba = index / 16;

		// One slot past the set's end; for index 20 and 3 entries this is 24, still sector 1, so
		// one sector is read.
		int end_index = index + counts + 1;
		int entry_end_lba = end_index / 16;
		DXTdebug.debug_brian("entry_start_lba:" + entry_start_lba + ", entry_end_lba:" + entry_end_lba);

		boolean crossCluster = false;
		int readBuffer_sz = entriesPerCluster * 32;

		ByteBuffer buffer = ByteBuffer.allocate(readBuffer_sz);
		if (entry_start_lba != entry_end_lba) {
			// The set runs past the cluster end. The read covers the rest of the cluster from the
			// start sector, and a new cluster is linked unless one was just added above.
			if (end_index > entriesPerCluster) {
				crossCluster = true;
				DXTdebug.debug_brian("crossCluster false newCluster "+newCluster);
				// the rest of the cluster: a long name's set may start a sector earlier
				buffer.limit(readBuffer_sz - entry_start_lba * 512);
				if (newCluster == 0) {
					newCluster = findFristEmptyCluster();
					DXTdebug.debug_brian("newCluster2 "+newCluster);
					writeFatLink((int) entry_cluster, (int) newCluster, 1);
				}
			} else {
				if (readBuffer_sz >= 1024) {
					// up to three sectors: 19 entries and the end mark from slot 13 on
					buffer.limit(Math.min(readBuffer_sz - entry_start_lba * 512, (entry_end_lba - entry_start_lba + 1) * 512));
				} else {
					buffer.limit(readBuffer_sz);
				}
			}
		} else {
			// The whole set and the following slot fit in one sector.
			buffer.limit(512);
		}
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// The start sector's device offset in the cluster holding the slot.
		long readOffset = entry_start_lba * 512 + sb.clusterToOffset(entry_cluster);
		DXTdebug.debug_brian("readOffset " + readOffset + ", readBuffer sz:" + buffer.remaining());
		DXTdebug.debugUdisk("kai_ClusterBitMap", "readOffset:" + readOffset);

		da.read(buffer, readOffset);


		int clusterEntryIndex;
		if (crossCluster) {
			DXTdebug.fileLog("crossCluster!!");
			DXTdebug.debug_brian("crossCluster!!");

			// Byte offset of the slot within the buffer, which begins on a sector boundary; slot 4
			// is byte 128.
			clusterEntryIndex = ((index % 16) * 32);

			// A type byte of 0 marks an unused slot. Any other value refuses the write with an
			// IOException.
			if (buffer.get(clusterEntryIndex) == 0) {
				buffer.position(clusterEntryIndex);
				// Bytes left up to the buffer's limit, which is the end of the cluster; this many
				// bytes of the set are written first.
				int pos1 = buffer.remaining();
				DXTdebug.debug_brian("frist " + pos1);
				// The first part fills the rest of the cluster. The remainder goes to the
				// start of newCluster, with the rest of that cluster zeroed, and then the
				// directory's size grows by one cluster.
				buffer.put(fileEntry, 0, pos1);
				buffer.position(0);
				
				da.write(readOffset, buffer);
				
				buffer.rewind();
				buffer.limit(readBuffer_sz);
				buffer.put(fileEntry, pos1, fileEntry.length - pos1);
				byte[] tmpBuf = new byte[readBuffer_sz - (fileEntry.length - pos1)];
				for (int i = 0; i < tmpBuf.length; i++) {
					tmpBuf[i] = 0;
				}
				buffer.put(ByteBuffer.wrap(tmpBuf));
				buffer.limit(readBuffer_sz);
				DXTdebug.debug_brian("==== " + buffer.get(0) + " " + buffer.get(1) + " " + buffer.get(2) + " " + buffer.get(3) + " " + buffer.get(4) + " "
						+ buffer.get(5) + " " + buffer.get(6) + " " + buffer.get(7) + " " + buffer.get(8) + " " + buffer.get(9) + " " + buffer.get(10) + " "
						+ buffer.get(11) + " " + buffer.get(12) + " " + buffer.get(13) + " " + buffer.get(14) + " " + buffer.get(15) + " ");
				buffer.rewind();
				// The new cluster ends the chain and is marked used, and the FAT sectors are
				// written before the new cluster's data.
				writeFatLink((int) newCluster, -1, 1);
				if (fatLinkBufInf.size() > 0) {
					DXTdebug.fileLog("FAT Link write size: " + fatLinkBufInf.size());

					for (FatLinkBufferInfo c : fatLinkBufInf) {
						DXTdebug.fileLog("write FAT Link: " + c.fatLinkSector);
						c.buf.rewind();
						da.write(c.fatLinkSector, c.buf);
					}
					fatLinkBufInf.clear();
				}
				da.write(sb.clusterToOffset(newCluster), buffer);
				long tmpCluster;
				if (this.parent.getNode().getParentNode() != null) {
					tmpCluster = this.parent.getNode().getParentNode().getStartCluster();
					DXTdebug.debug_brian("this.parent.getNode().getParentNode().getStartCluster():" + tmpCluster);

				} else {
					DXTdebug.debug_brian("this.parent.getNode().getParentNode().getStartCluster(): NULL");

				}
				modifyEntrySize(true);
			} else {
				throw new IOException("entry != 0");
			}
		} else {
			DXTdebug.debugUdisk("kai_ClusterBitMap", "entryIndex:" + index);
			DXTdebug.debugUdisk("kai_ClusterBitMap", "readBuffer:" + buffer.get(0));
			buffer.rewind();
			clusterEntryIndex = ((index % 16) * 32);
			// Same check as above: the target slot must still be unused.
			if (buffer.get(clusterEntryIndex) == 0) {

				buffer.position(clusterEntryIndex);
				buffer.put(fileEntry , 0 , fileEntry.length);
				
				buffer.position(0);
			
				da.write(readOffset, buffer);

			} else {
				throw new IOException("entry != 0");
			}
		}
		// The next add lands right after this set.
		parent.entryIndex = parent.entryIndex + counts;
		DXTdebug.debug_brian("parent.entryIndex:" + parent.entryIndex);

	}

	/**
	 * Rounds f up to a multiple of c: roundUp(600, 512) = 1024, and roundUp(512, 512) = 512.
	 */
	public int roundUp(int f, int c) {
		return (f + (c - 1)) / c * c;
	}

	/**
	 * Grows (op true) or shrinks the size of the pending directory by one cluster inside its own
	 * entry set, held in its parent directory. The method reads the whole set, patches both size
	 * fields, recomputes the set checksum and writes back the first two entries. It needs
	 * writeFileEntry to have set this.parent.
	 */
	public void modifyEntrySize(boolean op) throws IOException {

		DXTdebug.debug_brian("start!!");

		Node parent = this.parent.getNode().getParentNode();
		// the root has no entry set: its size is its FAT chain
		if (parent == null) return;

		Node child = this.parent.getNode();

		ExFatSuperBlock superBlock = parent.getSuperBlock();

		boolean crossCluster = false;

		int entry_collected;
		int index = child.entryIndex;
		int entriesPerCluster = superBlock.getBlocksPerCluster() * 16;

		int bytesPerCluster = superBlock.getBlocksPerCluster() * superBlock.getBlockSize();

		long cluster = parent.getStartCluster();

		// Walks the parent's chain to the cluster holding the set's first entry.
		while (index >= entriesPerCluster) {
			index -= entriesPerCluster;
			cluster = parent.nextCluster(cluster);
		}

		if ((child.entrySize + index) > entriesPerCluster) {
			crossCluster = true;
		}

		entry_collected = index;

		int s = index % 16;

		int pos = s * 32;

		// Bytes from the start sector to the set's end, rounded to sectors. Slot 14 with 3 entries
		// gives 17*32 = 544, so 1024 bytes.
		int toRead = (child.entrySize + s) * 32;
		int posStart = s * 32;

		toRead = roundUp(toRead, 512);

		ByteBuffer readBuffer = ByteBuffer.allocate(toRead);

		readBuffer.position(0);
		DeviceAccess deviceAccess = superBlock.getDeviceAccess();

		int ret = 0;
		long dataOffset;

		int collected = 0;
		int tmpEntrySize = child.entrySize;

		// cluster holding the start of the entry set, used again for writing
		long entryCluster = cluster;

		// Each pass fills readBuffer from its position up to a new limit. When the set crosses a
		// cluster end, a pass stops at that end and the next pass continues at entry 0 of the next
		// cluster.
		while (toRead > 0) {
			// the 512 bytes (16 entries) holding entry_collected, from which pos counts
			dataOffset = superBlock.clusterToOffset(cluster) + (entry_collected / 16) * 512;
			if (!crossCluster) {
				readBuffer.limit(toRead + collected);
			} else {
				// The limit is the bytes from the start sector to the cluster end, added to the
				// bytes already collected.
				readBuffer.limit(bytesPerCluster - ((entry_collected - (entry_collected % 16)) * 32) % bytesPerCluster + collected);
			}

			int before = readBuffer.position();

			ret = readBuffer.limit();
			collected = ret;

			DXTdebug.debug_brian("before read start at:" + before + ", end at:" + ret);

			deviceAccess.read(readBuffer, dataOffset);

			toRead = toRead - (ret - before);

			if (toRead > 0) {
				if (crossCluster) {

					if (toRead > 0) {
						tmpEntrySize -= (entriesPerCluster - (entry_collected % entriesPerCluster));
						if (((0 + tmpEntrySize) > entriesPerCluster)) {
							crossCluster = true;
						} else {
							crossCluster = false;
						}
						cluster = parent.nextCluster(cluster);
						entry_collected = 0;

					}
				}
			}
		}

		readBuffer.flip();

		byte[] readFileEntry = new byte[(child.entrySize * 32)];

		readBuffer.position(posStart);

		readBuffer.get(readFileEntry, 0, readFileEntry.length);
		// Set bytes 40 and 56 are offsets 8 and 24 of the stream extension entry: the valid data
		// length and the data length, each an 8-byte little-endian value. Both get the same new
		// value.
		long value = (((long) (readFileEntry[47] & 0xFF)) << 56) | (((long) (readFileEntry[46] & 0xFF)) << 48) | (((long) (readFileEntry[45] & 0xFF)) << 40) | (((long) (readFileEntry[44] & 0xFF)) << 32)
				| (((long) (readFileEntry[43] & 0xFF)) << 24) | (((long) (readFileEntry[42] & 0xFF)) << 16) | (((long) (readFileEntry[41] & 0xFF)) << 8) | (readFileEntry[40] & 0xFF);

		if (op) {
			value += bytesPerCluster;
		} else {
			value -= bytesPerCluster;
		}

		Utility.longToByteArray_8_LittleEndien(value, readFileEntry, 40);
		Utility.longToByteArray_8_LittleEndien(value, readFileEntry, 56);

		//
		// checksum
		//
		readFileEntry[2] = 0;
		readFileEntry[3] = 0;
		int checksum = 0, tmpbyte;

		for (int i = 0; i < readFileEntry.length; i++) {
			tmpbyte = readFileEntry[i] & 0xFF;
			if (tmpbyte < 0) {
				tmpbyte += 256;
				DXTdebug.debug_brian(Integer.toString(tmpbyte));
			}

			if ((i == 2) || (i == 3)) {

			} else {
				checksum = (((checksum & 1) << 15) | ((checksum & 0xFFFE) >> 1)) + tmpbyte;
				checksum = 0xFFFF & checksum;

			}

		}

		Utility.intToByteArray_2_LittleEndien(checksum, readFileEntry, 2);

		collected = 0;
		// Only the first two entries (64 bytes) go back, so the cluster crossing is judged for
		// those two alone.
		if((index+2) > entriesPerCluster){

			crossCluster = true;
		} else{
			crossCluster = false;
		}
	
		entry_collected = index;
		cluster = entryCluster;
		// Bytes from the start sector to the end of the second entry, rounded up: slot 15 gives
		// 480 + 64 = 544, so 1024.
		toRead = (entry_collected % 16 * 32) + 64;
		toRead = roundUp(toRead, 512);
		tmpEntrySize = (64 / 32);
	
		// The patched entries go over the bytes just read, so the rest of each written sector
		// keeps its current content.
		readBuffer.position(pos);
		readBuffer.put(readFileEntry, 0, 64);
		readBuffer.position(0);
		
		while (toRead > 0) {

			long cluster_data_addr = superBlock.clusterToOffset(cluster);
			DXTdebug.debug_brian("read enrtry, cluster" + cluster + ", dataOffset:" + cluster_data_addr);
			long block_offset= (entry_collected / 16) * 512;
			dataOffset = cluster_data_addr + block_offset;
			DXTdebug.debug_brian("real dataOffset:" + dataOffset);
			if (!crossCluster) {
				readBuffer.limit(collected + toRead);
			} else {
				readBuffer.limit(bytesPerCluster - ((entry_collected - (entry_collected % 16)) * 32) % bytesPerCluster + collected);

			}

			int before2 = readBuffer.position();
		
			int rest = readBuffer.limit();
			collected = rest;

			DXTdebug.debug_brian("before write start at:" + before2 + ", end at:" + rest);
			deviceAccess.write(dataOffset, readBuffer);


			toRead = toRead - (rest - before2);

			if (toRead > 0) {
				if (crossCluster) {

					if (toRead > 0) {
						tmpEntrySize -= (entriesPerCluster - (entry_collected % entriesPerCluster));
						if (((0 + tmpEntrySize) > entriesPerCluster)) {
							crossCluster = true;
						} else {
							crossCluster = false;
						}
						cluster = parent.nextCluster(cluster);
						entry_collected = 0;

					}
				}
			}
		
		}
	}

	/**
	 * Marks each entry of the pending deleted set as not in use by clearing bit 7 of its type
	 * byte. A set that runs past the cluster end is finished at the start of the next cluster in
	 * the chain.
	 */
	public void deleteEntry() throws IOException {
		int entriesPerCluster= this.sb.getBlocksPerCluster() * 16;

		// With no pending directory node, nothing is changed; flush has already cleared the delete
		// flag.
		if ((this.deleteParent == null) || (this.deleteParent.getNode() == null)) {
			return;
		}
		long cluster = this.deleteParent.getNode().getStartCluster();
		DXTdebug.debug_brian("Dana:entry_cluster " + cluster);

		int index = this.nodeEntry.getNode().entryIndex;

		while(index>=entriesPerCluster){
			index -= entriesPerCluster;
			cluster = this.readFatLink(cluster);
			DXTdebug.debug_brian("     :entry_cluster " + cluster);
		}
		DXTdebug.debug_brian("start_index:" + index);

		int start_block_offset = index / 16; // (512/32=16)
		int size_last = this.nodeEntry.getNode().entrySize + index;
		DXTdebug.debug_brian("end_index:" + size_last);
		boolean crossCluster;
		if (size_last > entriesPerCluster) {
			crossCluster = true;
		} else {
			crossCluster = false;
		}

		int end_block_offset = size_last / 16; // (512/32=16)

		// a set of up to 19 entries spans up to three sectors
		ByteBuffer buffer = ByteBuffer.allocate(1536);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		if (start_block_offset != end_block_offset) {
			if (crossCluster) {
				buffer.limit(entriesPerCluster * 32 - start_block_offset * 512);
			} else {
				buffer.limit(Math.min(entriesPerCluster * 32 - start_block_offset * 512, (end_block_offset - start_block_offset + 1) * 512));
			}
		} else {
			buffer.limit(512);
		}

		long offset = start_block_offset * 512 + sb.clusterToOffset(cluster);

		da.read(buffer, offset);

		int scan_start = index % 16;

		int scan_depth = this.nodeEntry.getNode().entrySize;
		if (crossCluster) {
			// When the set crosses the cluster end, only the part inside this cluster is changed
			// here. With 16 entries per cluster, slot 14 and 3 entries give size_last 17: 2
			// entries here and 1 in the next cluster.
			scan_depth -= size_last % entriesPerCluster;
		}
		int tailCnt = 0;


		for (int i = 0; i < scan_depth; i++) {
			int byte_off = (scan_start + i) * 32;
			byte tmp = buffer.get(byte_off);
			buffer.put(byte_off, (byte) (tmp & (~(1 << 7))));

		}

		buffer.rewind();
		da.write(offset, buffer);
		if (crossCluster) {
			cluster=this.readFatLink(cluster);
			DXTdebug.debug_brian("cross:entry_cluster " + cluster);
			offset =  sb.clusterToOffset(cluster);
			// clear restores the full 1536-byte limit, so the next cluster's first three sectors
			// are read and written back whole.
			buffer.clear();
			da.read(buffer, offset);
			tailCnt = size_last%entriesPerCluster;
			for(int i=0;i<tailCnt;i++){
				int byte_off = (i) * 32;
				byte tmp = buffer.get(byte_off);
				buffer.put(byte_off, (byte) (tmp & (~(1 << 7))));
				
			}
			buffer.rewind();
			da.write(offset, buffer);
				
		}

	}

	/**
	 * Reads one FAT entry straight from the device at FAT start + cluster*4 (cluster 300 is at
	 * +1200). The pending FAT buffers are not consulted. The value is sign-extended, so 0xFFFFFFFF
	 * reads as -1.
	 */
	public long readFatLink(long cluster) throws IOException {
		int bufferSz = 4 * 2;
		ByteBuffer readBuffer = ByteBuffer.allocate(bufferSz);
		readBuffer.limit(4);
		readBuffer.order(ByteOrder.LITTLE_ENDIAN);
		readBuffer.rewind();
		int start_block=this.sb.getFatBlockStart();
		long offset = sb.blockToOffset(start_block);
		offset +=  (cluster * 4);

		da.read(readBuffer, offset);
		readBuffer.rewind();
		return readBuffer.getInt();
	}

	/**
	 * Only records the add. The bytes are copied so later changes to the caller's array do not
	 * alter what flush writes.
	 */
	public void writeFileEntry(NodeDirectory directory, byte[] fileEntry) {

		this.writefile = true;
		this.parent = directory;

		this.fileEntryBuffer = new byte[fileEntry.length];
		for (int i = 0; i < fileEntry.length; i++) {
			this.fileEntryBuffer[i] = fileEntry[i];
		}

	}

	/**
	 * Only records the delete; deleteEntry runs at the next flush.
	 */
	public void deleteFileEntry(NodeDirectory directory, NodeEntry nodeEntry) {
		this.deleteParent = directory;
		this.nodeEntry = nodeEntry;
		this.deletefile = true;
	}

	/**
	 * Rereads the bitmap from the device, discarding in-memory changes, and drops the hint and all
	 * dirty-sector flags. The dirty flag and pending entry changes are left as they are. A read
	 * failure is only printed.
	 */
	public void reset() {
		try {
			this.bitmapBuffer.position(0);
			da.read(bitmapBuffer, devOffset);
			findFirstEmptyBmpByte = false;
			if (this.dirtyBmpSectorMap == null) {
				this.dirtyBmpSectorMap = new boolean[bitMapSectors];
			}
			for (int i = 0; i < bitMapSectors; i++) {
				this.dirtyBmpSectorMap[i] = false;
			}
			this.bitMapSecCnt = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every pending bitmap write and pending entry change but keeps the in-memory bitmap as
	 * it is, so later searches still see the clusters marked here.
	 */
	public void clearWirteFlag() {

		DXTdebug.debug_brian("==enter==");
		dirty = false;

		findFirstEmptyBmpByte = false;
		writefile = false;
		deletefile = false;
		if (this.dirtyBmpSectorMap == null) {
			this.dirtyBmpSectorMap = new boolean[bitMapSectors];
		}
		for (int i = 0; i < bitMapSectors; i++) {
			this.dirtyBmpSectorMap[i] = false;
		}
		this.bitMapSecCnt = 0;
	}

}
