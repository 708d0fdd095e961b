/*
 * Presents one exFAT directory entry (a Node inside a parent NodeDirectory) as an FsDirectoryEntry
 * and writes its on-disk entry set. The constructor wraps the node in either a NodeDirectory or a
 * NodeFile, and getDirectory or getFile hands that object out. createEntry builds the primary,
 * stream and name entries together with their checksum. writeDirEntry and writeFileEntry pass that
 * array and the node's cluster range to the parent's bitmap, and deleteFileEntry undoes both
 * steps. modifyDirEntry patches the attribute byte of a set already on disk and recomputes its
 * checksum; setHiddenFlag calls it after changing the node's hidden flag.
 */
package de.zalteno.fs.exfat;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.protocol.Utility;

import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class NodeEntry extends AbstractFsObject implements FsDirectoryEntry {
	/**
	 * The {@code Node} this {@code NodeEntry} wraps.
	 */
	private final Node node;
	
	/**
	 * Stored by setProgress and returned by getProgress; nothing else in this class reads it.
	 */
	private long lordPoision;
	
	/**
	 * The {@code NodeFile} created by the constructor if this entry is a file.
	 *
	 * @see #getFile
	 */
	private FsFile subFile;
	
	/**
	 * The {@code NodeDirectory} created by the constructor if this entry is a directory.
	 *
	 * @see #getDirectory
	 */
	private NodeDirectory subDir;
	
	/**
	 * The {@code NodeDirectory} this {@code NodeEntry} is stored in.
	 */
	private final NodeDirectory parent;
	
	/**
	 * Set by the constructor and by setHiddenFlag. modifyDirEntry rewrites the on-disk entry only
	 * while this is true, and clears it after the write succeeds.
	 */
	private boolean Dirty;
	
	/**
	 * Creates a new instance of {@code NodeEntry} for the specified
	 * {@code parent} directory, representing the specified {@code node}.
	 */
	public NodeEntry(Node node, boolean readOnly, NodeDirectory parent) throws IOException {
		super(readOnly);
		this.node = node;
		this.parent = parent;
		
		// The choice is fixed at construction, so exactly one of subDir and subFile is non-null
		// for the life of the entry.
		if (this.isDirectory()) {
			this.subDir = new NodeDirectory(this.node, parent);
			this.subFile = null;
		} else {
			this.subDir = null;
			this.subFile = new NodeFile(this.node, this.isReadOnly());
		}
		// Starting dirty means the first modifyDirEntry call writes even when no flag change has
		// been recorded.
		this.Dirty = true;
	}
	
	/**
	 * Retrieves the {@code node} this {@code NodeEntry} represents.
	 *
	 * @return our associated {@code node}
	 */
	public Node getNode() {
		return this.node;
	}

	//<editor-fold defaultstate="collapsed" desc="FsDirectoryEntry Methods">
	@Override
	public String getName() {
		return node.getName();
	}
	
	@Override
	public long getLastModified() throws IOException {
		return node.getTimes().getModified().getTime();
	}
	
	@Override
	public long getCreated() throws IOException {
		return node.getTimes().getCreated().getTime();
	}
	
	@Override
	public long getLastAccessed() throws IOException {
		return node.getTimes().getAccessed().getTime();
	}
	
	@Override
	public boolean isFile() {
		return !this.node.isDirectory();
	}
	
	@Override
	public boolean isDirectory() {
		return this.node.isDirectory();
	}
	
	@Override
	public void setName(String shortName) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public void setLastModified(long lastModified) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public FsFile getFile() throws IOException {
		// Throws for directories rather than returning the null subFile.
		if (!this.isFile()) {
			throw new UnsupportedOperationException("not a file");
		}

		return this.subFile;
	}
	
	@Override
	public FsDirectory getDirectory() throws IOException {
		if (!this.isDirectory()) {
			throw new UnsupportedOperationException("not a directory");
		}

		return this.subDir;
	}
	
	@Override
	public boolean isDirty() {
		return this.Dirty;
	}
	//</editor-fold>

	@Override
	public String toString() {
		return NodeEntry.class.getName() + " [node=" + this.node + ", parent=" + this.parent + "]";
	}
	
	@Override
	public FsDirectory getParent() {
		return this.parent;
	}
	
	@Override
	public long getStartCluster()
	{
		return this.node.getStartCluster();
	}
	
	/**
	 *生成目录项
	 */
	public byte[] createEntry() throws IOException {
		String name = this.getName();
		int name_len = name.length();
		// One stream entry, plus one name entry per 15 UTF-16 characters, plus one more. A
		// 20-character name gives (20+14)/15+2 = 4.
		byte secondaryCount = (byte) ((name_len + 14) / 15 + 2);
		
		// Room for the primary entry, the data[1] secondary entries and one trailing zeroed
		// 32-byte slot. For secondaryCount 4 that is 160 bytes, and the set fills the first 128.
		byte data[] = new byte[(secondaryCount + 1) * 32];
		
		/*
		 * File/Direcory Direntry
		 */
		// general information for file/directory

		data[0] = (byte) 0x85;
		// Secondary count: the stream entry plus the name entries, that is secondaryCount - 1.
		data[1] = (byte) (secondaryCount - 1);

		// Attribute byte of the primary entry; modifyDirEntry later overwrites this same offset in
		// place.
		data[4] = (byte) (this.node.flags);

		// create time
		Utility.intToByteArray_2_LittleEndien(this.node.getTimes().getCreatedTime(), data, 8);
		Utility.intToByteArray_2_LittleEndien(this.node.getTimes().getCreatedDate(), data, 10);

		//modified
		Utility.intToByteArray_2_LittleEndien(this.node.getTimes().getCreatedTime(), data, 12);
		Utility.intToByteArray_2_LittleEndien(this.node.getTimes().getCreatedDate(), data, 14);
		//access time
		Utility.intToByteArray_2_LittleEndien(this.node.getTimes().getCreatedTime(), data, 16);
		Utility.intToByteArray_2_LittleEndien(this.node.getTimes().getCreatedDate(), data, 18);
		//ms part of the time stamps
		data[20] = 0;
		data[21] = 0;
		//time zone setting for file/direectory
		data[22] = this.node.getTimes().getTimeZone();
		// All three UTC offset bytes take the same value from the node's times.
		data[23] = this.node.getTimes().getTimeZone();
		data[24] = this.node.getTimes().getTimeZone();
//--------------------------------------------------

		/*
		 * Stream Entry
		 */
		data[32] = (byte) 0xC0;

		// 3: contiguous, no FAT chain; 1: uses the FAT chain
		data[33] = (byte) (this.node.isContiguous ? 3 : 1);

		//name length
		data[35] = (byte) name_len;

		//name hash
		int hash = this.parent.getDirectoryParser().hashName(name);
		// Two bytes at offset 36 of the set, which is byte 4 of the stream entry.
		Utility.intToByteArray_2_LittleEndien(hash, data, 36);

		//validlength
		Utility.longToByteArray_8_LittleEndien(this.node.getSize(), data, 40);
		// Narrowed to int for the 4-byte first-cluster field at byte 52 of the set (byte 20 of the
		// stream entry). Valid length and data length both take the node's size.
		int stream_rootcluster = (int) this.node.getStartCluster();
		Utility.intToByteArray_4_LittleEndien(stream_rootcluster, data, 52);  //4 bytes
		//datalength
		Utility.longToByteArray_8_LittleEndien(this.node.getSize(), data, 56);
//--------------------------------------------------------------------------------------------------

		/*
		 * File Name Directory Entry
		 */
		char[] filename = new char[name.length()];
		name.getChars(0, name.length(), filename, 0);

		int nameIndex = 0;
		int offset = 0;

		// Name entries occupy slots 2 to secondaryCount-1. Each holds up to 15 characters as
		// little-endian UTF-16 at bytes 2 to 31, and its byte 1 stays zero.
		for (int i = 2; i < secondaryCount; i++) {
			offset = i * 32;
			data[offset] = (byte) 0xC1;
			// filename
			//15 chars for each entry
			for (int j = 1; j <= 15; j++) {
				int byteindex = offset + j * 2;
				Utility.intToByteArray_2_LittleEndien(filename[nameIndex++], data, byteindex); // need 2bytes
				// Stops at the end of the name, so the last name entry keeps zeros after the final
				// character. For 20 characters the second entry gets 5.
				if (nameIndex == name_len) {
					break;
				}
			}
		}
//--------------------------------------------------------------------------------------------

		//check sum
		int check_sum = 0;

		// Standard exFAT entry-set checksum over the primary and all secondary entries
		// (secondaryCount*32 bytes). Bytes 2 and 3, where the checksum itself is stored, are
		// skipped. Each step rotates the 16-bit sum right by one bit and adds the byte.
		for (int i = 0, len = secondaryCount * 32; i < len; i++) {
			int data_sum = data[i] & 0xFF;
			if (data_sum < 0) {
				data_sum += 256;
				DXTdebug.debug_brian(Integer.toString(data_sum));
			}

			if (i == 2 || i == 3) {
				continue;
			}
			check_sum = ((check_sum << 15) | (check_sum >> 1)) + data_sum;
			check_sum &= 0xFFFF;  //truncate to 2 bytes

		}

		// Written after the loop, so the checksum bytes are excluded from their own sum.
		Utility.intToByteArray_2_LittleEndien(check_sum, data, 2);

		//set the unuse entry byte as 0x00
        int offsetIndex = secondaryCount*32;
		// The extra slot after the set stays all zero.
		for(int i = 0; i < 32; i++)
			data[offsetIndex+i] = 0x00;
		
		return data;
	}
	
	/**
	 * Builds the entry set, marks the node's clusters as in use, stores the set in the parent and
	 * flushes the bitmap.
	 */
	public void writeDirEntry() throws IOException {
		DXTdebug.fileLog("start, parent.bitmap:" + this.parent.bitmap);
		byte[] data = this.createEntry();
		this.parent.bitmap.setUseCluster(this.node.getStartCluster(), this.node.getClusterCount(), this.node.isContiguous, this.node);
		this.parent.bitmap.writeFileEntry(this.parent, data);
		this.parent.bitmap.flush();
		DXTdebug.fileLog("end!!");
	}
	
	/**
	 * Rewrites only the attribute byte and the checksum of an entry set already on disk, reading
	 * it back from the parent directory's clusters. Does nothing unless Dirty is set.
	 */
	public void modifyDirEntry() throws IOException {
		DXTdebug.debug_brian("node.getStartCluster():" +  this.node.getStartCluster());
		DXTdebug.debug_brian("node.getClusterCount():" +   this.node.getClusterCount());
		DXTdebug.debug_brian("node.entryIndex:" +  this.node.entryIndex);
		
		if(this.Dirty)
		{
			/*
			 *读入目录项，校验值这里要注意目录项可能跨簇，需要计算两次校验
			 */
			
			
			int entriesPerCluster = (this.node.getSuperBlock().getBlocksPerCluster()) * 16;  //每簇多少个目录项
			
			// Each 512-byte block holds 16 entries of 32 bytes. entryIndex counts entries from the
			// start of the parent's first cluster.
			long parent_cluster = this.node.getParentNode().getStartCluster();
			
			//当前目录项所在簇号
			int offset = this.node.entryIndex;

			// Follows the parent's FAT chain one link per entriesPerCluster entries. With 8 blocks
			// per cluster (128 entries) and entryIndex 300, this takes two hops and leaves offset
			// 44.
			while(offset >= entriesPerCluster)
			{
				parent_cluster = this.parent.bitmap.readFatLink(parent_cluster);
				DXTdebug.debug_brian("     :entry_cluster " + parent_cluster);
				offset -= entriesPerCluster;
			}
		
			// The block within the cluster that holds the primary entry: 44/16 = 2.
			int startblock = offset/16;
			
			int endOffset = offset + this.node.entrySize;
			
			boolean cross_cluster = false;
			// The set crosses into the next cluster when it ends past this cluster's last entry.
			// For example, offset 126 with entrySize 3 gives endOffset 129 > 128.
			if(endOffset > entriesPerCluster)
			{
				cross_cluster = true;
				
			}

			int endblock = endOffset/16;
			
			long readOffset = 0;
			int checksum = 0;
			int check_sum_length = 0;
			// a set of up to 19 entries spans up to three sectors
			ByteBuffer data = ByteBuffer.allocate(1536);
			data.order(ByteOrder.LITTLE_ENDIAN);

			//读刚开始的数据块
			int bufferSize;
			// The blocks up to the set's end are read when it spans a block boundary inside one
			// cluster; across clusters, those up to this cluster's end.
			if (startblock != endblock)
			{
				// Example without crossing: offset 14 and entrySize 3 with 128 entries per cluster
				// read blocks 0 and 1, which is min(4096, 1024) = 1024 bytes.
				if (cross_cluster)
					bufferSize = entriesPerCluster * 32 - startblock * 512;
				else
					bufferSize = Math.min(entriesPerCluster * 32 - startblock * 512, (endblock - startblock + 1) * 512);
			}
			else
			{
				bufferSize = 512;
			}

			((Buffer) data).limit(bufferSize);

			// Absolute device offset of the first block read. The write-back uses the same
			// position, so the buffer returns to where it was read from.
			readOffset = startblock * 512 + this.node.getSuperBlock().clusterToOffset(parent_cluster);

			DXTdebug.debug_brian("readOffset:" + readOffset);
			this.node.getSuperBlock().getDeviceAccess().read(data, readOffset);

			//目录项在块内部的偏移
			offset = (offset%16)*32;

			// offset is now the byte position of the primary entry inside the buffer, e.g.
			// (44%16)*32 = 384. Byte 4 is the attribute field that createEntry also fills.
			data.put(offset + 4, (byte) (this.node.flags));
			check_sum_length = this.node.entrySize;
			if(cross_cluster)
			{
				// Only the entries inside this cluster are summed here. For endOffset 129 that is
				// 3 - 1 = 2 entries, and the rest comes from the next cluster below.
				check_sum_length = check_sum_length - endOffset%entriesPerCluster;
			}
			((Buffer) data).rewind();

			//计算校验和
			for(int i=0; i < check_sum_length*32; i++)
			{
				int data_sum = data.get(offset + i);
				if(data_sum < 0)
				{
					data_sum += 256;
				}
				
				// Bytes 2 and 3 of the primary entry hold the checksum and are skipped, as in
				// createEntry.
				if(i == 2 || i == 3)
				{
					continue;
				}
				checksum = ((checksum<<15) | (checksum >> 1)) + data_sum;
				checksum &= 0xFFFF;
			}
			
			if(cross_cluster)
			{
				// The rest of the set lies at the start of the next cluster in the parent's chain.
				// That cluster is only read, because both the changed byte and the checksum sit in
				// the primary entry.
				ByteBuffer data1 = ByteBuffer.allocate(1024);
				data1.order(ByteOrder.LITTLE_ENDIAN);
	
				long nextOffset = this.parent.bitmap.readFatLink(parent_cluster); 
				nextOffset = this.node.getSuperBlock().clusterToOffset(nextOffset);
				this.node.getSuperBlock().getDeviceAccess().read(data1, nextOffset);
				
				check_sum_length = endOffset%entriesPerCluster;
				((Buffer) data1).rewind();
	
				//计算校验和
				for(int i=0; i < check_sum_length*32; i++)
				{
					int data_sum = data1.get(i);
					if(data_sum < 0)
					{
						data_sum += 256;
					}
	
					// No bytes are skipped here, because these are secondary entries and carry no
					// checksum field.
					checksum = ((checksum<<15) | (checksum >> 1)) + data_sum;
					checksum &= 0xFFFF;
				}
			}
			
			/*
			 *写入校验和
			 */
			data.putChar(offset + 2, (char) checksum);
			((Buffer) data).rewind();

			// Only the first buffer is written back. On success Dirty is cleared, so a repeated
			// call does nothing.
			this.node.getSuperBlock().getDeviceAccess().write(readOffset, data);
			this.Dirty = false;
		}

	}
	
	/**
	 * Same steps as writeDirEntry, but the bitmap is not flushed here.
	 */
	public void writeFileEntry() throws IOException {
		DXTdebug.fileLog("start, parent.bitmap:" + this.parent.bitmap);
		byte[] data = this.createEntry();
		this.parent.bitmap.setUseCluster(this.node.getStartCluster(), this.node.getClusterCount(), this.node.isContiguous, this.node);
		this.parent.bitmap.writeFileEntry(this.parent, data);
		DXTdebug.fileLog("end!!");
	}
	
	/**
	 * Clears the write flag of the parent directory's bitmap.
	 */
	public void clearWriteFlag() {
		this.parent.bitmap.clearWirteFlag();
	}
	
	public void deleteFileEntry() throws IOException {
		// Frees the node's clusters in the bitmap, removes the set from the parent, then flushes
		// the bitmap.
		this.parent.bitmap.clrUseCluster(this.node.getStartCluster(), this.node.getClusterCount(), this.node.isContiguous);
		this.parent.bitmap.deleteFileEntry(this.parent, this);
		this.parent.bitmap.flush();
	}
	
	@Override
	public boolean isHidden() {
		return this.node.isHidden();
	}

	@Override
	public void setProgress(long lordPoision) {
		this.lordPoision = lordPoision;
	}
	@Override
	public long getProgress() {
		return this.lordPoision;
	}

	@Override
	public void setHiddenFlag(boolean hide) throws IOException {
		checkWritable();
		// An unchanged flag returns before any device I/O and leaves Dirty as it was.
		if(this.node.isHidden() == hide)
			return;
		
		DXTdebug.debug_brian("hide:" + hide);
		this.node.setHiddenFlag(hide);
		this.Dirty = true;
		// A failed write is printed and thrown to the caller; Dirty stays true.
		try {
			this.modifyDirEntry();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}		
	}
}
