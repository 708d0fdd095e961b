/*
 * Parses a FAT12, FAT16, FAT32 or exFAT boot sector into volume geometry and keeps it for later
 * cluster lookups. createWithBPB builds an instance and runs parseInfo, and returns null when no
 * file-system signature matches. For exFAT, the cluster heap, FAT location and root cluster come
 * straight from fixed boot-sector offsets. For the FAT variants, the layout is derived from the
 * BPB values in BootSectorInfo, and the entry width and end-of-chain marker are set per variant. A
 * separate byte array is attached later through setFatLink.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.Utility;

import java.io.IOException;
import java.nio.ByteBuffer;

public class WiFiSDFileSystem {
	public static final int FORMAT_EXFAT = 4;

	public static final int FORMAT_FAT32 = 3;

	public static final int FORMAT_FAT16 = 2;

	public static final int FORMAT_FAT12 = 1;

	public static final int FORMAT_UNKNOWN = -1;
	
	/**
	 * Stays FORMAT_UNKNOWN until parseInfo recognises a signature; the isFATxx and isExFAT tests
	 * read it.
	 */
	public int format = FORMAT_UNKNOWN;
	
	BootSectorInfo bootSectorInfo;
	
	int sectorsPerCluster;
	
	int reservedSectors;
	
	int sectorsPerFAT;
	
	int rootDirSectors;
	
	int firstDataSector;
	
	int dataSectors;
	
	int countofClusters;
	
	int maxCluster;
	
	int exFatRootCluster;
	
	int exFatClusterStartBlock;
	
	// FAT link info
	int fatLinkSizePerSector = 256;
	
	byte[] fatLink;

	int fatLBA;

	int fsiLBA;

	int dataLBA;
	
	/**
	 * Clusters 0 and 1 are not data clusters in FAT, which is why maxCluster adds 2 to the cluster
	 * count.
	 */
	int baseClusterNo = 2;

	int rootClusterNo = 1;

	// cluster index size in the FAT link: 2 bytes, 4 bytes for FAT32
	int clusIdxSizeOfFatLink = 2;

	/**
	 * Starts at the FAT16 value and stays there for exFAT, because parseInfo returns before the
	 * per-variant switch.
	 */
	int endOfLink = 0xfff8;
	
	static final int FAT12_EndOfLink = 0xff8;;
	
	static final int FAT16_EndOfLink = 0xfff8;
	
	static final int FAT32_EndOfLink = 0xfffffff;
	
	int exFatLinkStartBlock;
	int exFatLinkSize;

	int totalSectors;
	
	/**
	 * parseInfo copies the boot sector in here, so an array longer than 1024 bytes makes put throw
	 * BufferOverflowException.
	 */
	ByteBuffer bootSector = ByteBuffer.allocate(1024); 

	/**
	 * Returns null rather than throwing when the format is unrecognised, so callers must check the
	 * result.
	 */
	static WiFiSDFileSystem createWithBPB(byte[] array) throws IOException {
		WiFiSDFileSystem instance = new WiFiSDFileSystem();
		if (instance.parseInfo(array))
			return instance;
		else {
			DXTdebug.debugUdisk("", "createWithBPB return null!!");
			return null;
		}
	}

	private boolean parseInfo(byte[] array) {
		bootSector.put(array);
		bootSectorInfo = new BootSectorInfo(array);
		DXTdebug.debugUdisk("", "parse bpb , data : " + DXTdebug.byteToHexString(array));
		// check media type
		if(new String(array, 3, 5).compareTo("EXFAT") == 0){
			format = FORMAT_EXFAT;
			exFatRootCluster = (int)Utility.byteArrayToUInt_4_LittleEndien(array, 96);
			exFatClusterStartBlock = (int)Utility.byteArrayToUInt_4_LittleEndien(array, 88);
			// exFAT stores sectors per cluster as a power of two, so a shift byte of 6 gives 1 <<
			// 6 = 64.
			sectorsPerCluster = 1 << array[109];
			format = FORMAT_EXFAT;
			exFatLinkSize = (int)Utility.byteArrayToUInt_4_LittleEndien(array, 84);
			exFatLinkStartBlock = (int)Utility.byteArrayToUInt_4_LittleEndien(array, 80);
			// Returns before the BPB arithmetic below, so reservedSectors, sectorsPerFAT,
			// firstDataSector and maxCluster stay 0 on exFAT volumes.
			return true;
		}else if(new String(array, 54, 5).compareTo("FAT12") == 0){
			format = FORMAT_FAT12;
		}else if(new String(array, 54, 5).compareTo("FAT16") == 0){
			format = FORMAT_FAT16;
		}else if(new String(array, 82, 5).compareTo("FAT32") == 0){
			format = FORMAT_FAT32;
		}else{
			DXTdebug.debug_trace("DXT: createWithBPB:unknown format");
			DXTdebug.debugUdisk("", "DXT: createWithBPB:unknown format");
			format = FORMAT_UNKNOWN;
			return false;
		}
		
		// calculate the volume layout
		sectorsPerCluster = bootSectorInfo.BPB_SecPerClus;
		reservedSectors = bootSectorInfo.BPB_RsvdSecCnt;
		// Rounds the root directory up to whole sectors: 512 entries of 32 bytes with 512-byte
		// sectors gives (16384 + 511) / 512 = 32. FAT32 has no fixed root area, so its zero entry
		// count yields 0.
		rootDirSectors = ((bootSectorInfo.BPB_RootEntCnt * 32) + (bootSectorInfo.BPB_BytsPerSec - 1)) /
				bootSectorInfo.BPB_BytsPerSec;

		// FAT32 leaves the 16-bit size and count fields at zero and uses the 32-bit ones, so both
		// fall back when the 16-bit value is 0.
		if (bootSectorInfo.BPB_FATSz16 == 0)
			sectorsPerFAT = bootSectorInfo.BPB_FATSz32;
		else
			sectorsPerFAT = bootSectorInfo.BPB_FATSz16;

		if (bootSectorInfo.BPB_TotSec16 == 0)
			totalSectors = bootSectorInfo.BPB_TotSec32;
		else
			totalSectors = bootSectorInfo.BPB_TotSec16;

		// With 1 reserved sector, 2 FATs of 9 sectors and 32 root sectors, data starts at sector 1
		// + 18 + 32 = 51.
		firstDataSector = reservedSectors + (bootSectorInfo.BPB_NumFATs
				* sectorsPerFAT) + rootDirSectors;
		
		dataSectors = totalSectors - (bootSectorInfo.BPB_RsvdSecCnt +
				(bootSectorInfo.BPB_NumFATs * sectorsPerFAT) + rootDirSectors);
		
		// Divides by the raw BPB value, so a zero sectors-per-cluster byte throws
		// ArithmeticException here.
		countofClusters = dataSectors / (bootSectorInfo.BPB_SecPerClus);
		if (isFAT32()) {
			// FAT32 entries are 4 bytes wide, and rootClusterNo is fixed to 2 here rather than
			// read from the boot sector.
			fsiLBA = bootSectorInfo.BPB_FSInfo;
			rootClusterNo = 2;
			clusIdxSizeOfFatLink = 4;
			endOfLink = FAT32_EndOfLink;
		} else if(isFAT16()){
			endOfLink = FAT16_EndOfLink;
		} else if(isFAT12()){
			endOfLink = FAT12_EndOfLink;
		}
		
		// Data clusters are numbered 2 through countofClusters + 1, so 1000 clusters give
		// maxCluster 1002, one past the highest cluster number.
		maxCluster = countofClusters + 2;
		
		return true;
	}

	void setFatLink(byte[] array) {
		fatLink = array;
	}

	/**
	 * Prints the same fields whatever verbose is.
	 */
	public void printFileSystem(boolean verbose) {
		DXTdebug.debug_trace("DXT:SDFileSystem:");
		DXTdebug.debug_trace("DXT:*********************");
		DXTdebug.debug_trace("DXT:\tformat:" + format);
		DXTdebug.debug_trace("DXT:\tsectorsPerCluster:" + sectorsPerCluster);
		DXTdebug.debug_trace("DXT:\treservedSectors:" + reservedSectors);
		DXTdebug.debug_trace("DXT:\tsectorsPerFAT:" + sectorsPerFAT);
		DXTdebug.debug_trace("DXT:\tfatlinksizepresector:" + fatLinkSizePerSector);
		DXTdebug.debug_trace("DXT:\tbaseClusterNo:" + baseClusterNo);
		DXTdebug.debug_trace("DXT:\trootClusterNo:" + rootClusterNo);
		DXTdebug.debug_trace("DXT:*********************");
	}

	public boolean isFAT32() {
		return (format == FORMAT_FAT32);
	}
	
	public boolean isFAT16() {
		return (format == FORMAT_FAT16);
	}
	
	public boolean isFAT12() {
		return (format == FORMAT_FAT12);
	}
	
	public boolean isExFAT() {
		return (format == FORMAT_EXFAT);
	}
}
