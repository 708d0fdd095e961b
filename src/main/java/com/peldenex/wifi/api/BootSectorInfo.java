/*
 * Decodes the first sector of a FAT volume, passed in as a byte array, into public fields named
 * after the boot sector and BIOS parameter block entries. The constructor hands the array to
 * setData, which copies the text and code fields with System.arraycopy, reads single bytes
 * directly, and builds the numeric fields through bytetoint_LittleEndian using the offset and
 * length constants. Every call decodes both the FAT12/16 layout and the FAT32 layout from the same
 * bytes, so callers choose which set of fields applies.
 */
package com.peldenex.wifi.api;

public class BootSectorInfo {
	/**
	 * Offset and length pairs for the FAT12/16 layout. After byte 35, the FAT32 constants below
	 * reuse the same byte range, starting again at offset 36.
	 */
	final int BS_jmpBoot_Offset = 0,		BS_jmpBoot_Len = 3;
	final int BS_OEMName_Offset = 3,		BS_OEMName_Len = 8;
	final int BPB_BytsPerSec_Offset = 11,	BPB_BytsPerSec_Len = 2;
	final int BPB_SecPerClus_Offset = 13,	BPB_SecPerClus_Len = 1;
	final int BPB_RsvdSecCnt_Offset = 14,	BPB_RsvdSecCnt_Len = 2;
	final int BPB_NumFATs_Offset = 16,		BPB_NumFATs_Len = 1;
	final int BPB_RootEntCnt_Offset = 17,	BPB_RootEntCnt_Len = 2;
	final int BPB_TotSec16_Offset = 19,		BPB_TotSec16_Len = 2;
	final int BPB_Media_Offset = 21,		BPB_Media_Len = 1;
	final int BPB_FATSz16_Offset = 22,		BPB_FATSz16_Len = 2;
	final int BPB_SecPerTrk_Offset = 24,	BPB_SecPerTrk_Len = 2;
	final int BPB_NumHeads_Offset = 26,		BPB_NumHeads_Len = 2;
	final int BPB_HiddSec_Offset = 28,		BPB_HiddSec_Len = 4;
	final int BPB_TotSec32_Offset = 32,		BPB_TotSec32_Len = 4;
	final int BS_DrvNum_Offset = 36,		BS_DrvNum_Len = 1;
	final int BS_Reserved1_Offset = 37,		BS_Reserved1_Len = 1;
	final int BS_BootSig_Offset = 38,		BS_BootSig_Len = 1;
	final int BS_VolID_Offset = 39,			BS_VolID_Len = 4;
	final int BS_VolLab_Offset = 43,		BS_VolLab_Len = 11;
	final int BS_FilSysType_Offset = 54,	BS_FilSysType_Len = 8;
	
	final int BPB_FATSz32_Offset = 36,		BPB_FATSz32_Len = 4;
	final int BPB_ExtFlags_Offset = 40,		BPB_ExtFlags_Len = 2;
	final int BPB_FSVer_Offset = 42,		BPB_FSVer_Len = 2;
	final int BPB_RootClus_Offset = 44,		BPB_RootClus_Len = 4;
	final int BPB_FSInfo_Offset = 48,		BPB_FSInfo_Len = 2;
	final int BPB_BkBootSec_Offset = 50,	BPB_BkBootSec_Len = 2;
	final int BPB_Reserved_Offset = 52,		BPB_Reserved_Len = 12;
	final int BPB_DrvNum_Offset = 64,		BPB_DrvNum_Len = 1;
	final int BS_Reserved32_Offset = 65,	BS_Reserved32_Len = 1;
	final int BS_BootSig32_Offset = 66,		BS_BootSig32_Len = 1;
	final int BS_VolID32_Offset = 67,		BS_VolID32_Len = 4;
	final int BS_VolLab32_Offset = 71,		BS_VolLab32_Len = 11;
	final int BS_FilSysType32_Offset = 82,	BS_FilSysType32_Len = 8;
	
	public byte[] BS_jmpBoot = new byte[3];
	public byte[] BS_OEMName = new byte[8];
	public int BPB_BytsPerSec = 0;
	/**
	 * Single-byte fields are stored as signed Java bytes, so a raw 0x80 reads back as -128; mask
	 * with 0xFF to get the unsigned count.
	 */
	public byte BPB_SecPerClus = 0;
	public int BPB_RsvdSecCnt = 0;
	/**
	 * Starts at 2 and stays 2 only when the constructor receives an empty array; a non-empty array
	 * overwrites it with byte 16.
	 */
	public byte BPB_NumFATs = 2; 
	public int BPB_RootEntCnt = 0; 
	public int BPB_TotSec16 = 0;
	public byte BPB_Media = 0;
	public int BPB_FATSz16 = 0;
	public int BPB_SecPerTrk = 0;
	public int BPB_NumHeads = 0;
	public int BPB_HiddSec = 0;
	public int BPB_TotSec32 = 0;
	public byte BS_DrvNum = 0;
	public byte BS_Reserved1 = 0;
	public byte BS_BootSig = 0;
	public int BS_VolID = 0;
	public byte[] BS_VolLab = new byte[11];
	public byte[] BS_FilSysType = new byte[8];
	
	public int BPB_FATSz32 = 0;
	public int BPB_ExtFlags = 0;
	public int BPB_FSVer = 0;
	public int BPB_RootClus = 0;
	public int BPB_FSInfo = 0;
	public int BPB_BkBootSec = 0;
	public byte[] BPB_Reserved = new byte[12];
	public byte BPB_DrvNum = 0;
	public byte BS_Reserved32 = 0;
	public byte BS_BootSig32 = 0;
	public int BS_VolID32 = 0;
	public byte[] BS_VolLab32 = new byte[11];
	public byte[] BS_FilSysType32 = new byte[8];

	public BootSectorInfo(byte[] bootsector_data){
		setData(bootsector_data);
	}
	
	/**
	 * A non-empty array must hold at least 90 bytes, since the last copy ends at offset 82 plus 8.
	 * A shorter one throws partway through, after earlier fields are already set.
	 */
	private void setData(byte[] bootsector_data){
		// An empty array is left undecoded, so every field keeps its initializer.
		if (bootsector_data.length == 0){
			return;
		}

		System.arraycopy(bootsector_data, BS_jmpBoot_Offset, BS_jmpBoot, 0, BS_jmpBoot_Len);
		System.arraycopy(bootsector_data, BS_OEMName_Offset, BS_OEMName, 0, BS_OEMName_Len);
		BPB_BytsPerSec = bytetoint_LittleEndian(bootsector_data, BPB_BytsPerSec_Offset, BPB_BytsPerSec_Len);
		BPB_SecPerClus = bootsector_data[BPB_SecPerClus_Offset];
		BPB_RsvdSecCnt = bytetoint_LittleEndian(bootsector_data, BPB_RsvdSecCnt_Offset, BPB_RsvdSecCnt_Len);
		BPB_NumFATs = bootsector_data[BPB_NumFATs_Offset];
		BPB_RootEntCnt = bytetoint_LittleEndian(bootsector_data, BPB_RootEntCnt_Offset, BPB_RootEntCnt_Len);
		BPB_TotSec16 = bytetoint_LittleEndian(bootsector_data, BPB_TotSec16_Offset, BPB_TotSec16_Len);
		BPB_Media = bootsector_data[BPB_Media_Offset];
		BPB_FATSz16 = bytetoint_LittleEndian(bootsector_data, BPB_FATSz16_Offset, BPB_FATSz16_Len);
		BPB_SecPerTrk = bytetoint_LittleEndian(bootsector_data, BPB_SecPerTrk_Offset, BPB_SecPerTrk_Len);
		BPB_NumHeads = bytetoint_LittleEndian(bootsector_data, BPB_NumHeads_Offset, BPB_NumHeads_Len);
		BPB_HiddSec = bytetoint_LittleEndian(bootsector_data, BPB_HiddSec_Offset, BPB_HiddSec_Len);
		BPB_TotSec32 = bytetoint_LittleEndian(bootsector_data, BPB_TotSec32_Offset, BPB_TotSec32_Len);
		BS_DrvNum = bootsector_data[BS_DrvNum_Offset];
		BS_Reserved1 = bootsector_data[BS_Reserved1_Offset];
		BS_BootSig = bootsector_data[BS_BootSig_Offset];
		BS_VolID = bytetoint_LittleEndian(bootsector_data, BS_VolID_Offset, BS_VolID_Len);
		System.arraycopy(bootsector_data, BS_VolLab_Offset, BS_VolLab, 0, BS_VolLab_Len);
		System.arraycopy(bootsector_data, BS_FilSysType_Offset, BS_FilSysType, 0, BS_FilSysType_Len);
		
		// These reads overlap the FAT12/16 fields above. For example, byte 36 feeds both BS_DrvNum
		// and the low byte of BPB_FATSz32, and both are decoded whatever layout the volume uses.
		BPB_FATSz32 = bytetoint_LittleEndian(bootsector_data, BPB_FATSz32_Offset, BPB_FATSz32_Len);
		BPB_ExtFlags = bytetoint_LittleEndian(bootsector_data, BPB_ExtFlags_Offset, BPB_ExtFlags_Len);
		BPB_FSVer = bytetoint_LittleEndian(bootsector_data, BPB_FSVer_Offset, BPB_FSVer_Len);
		BPB_RootClus = bytetoint_LittleEndian(bootsector_data, BPB_RootClus_Offset, BPB_RootClus_Len);
		BPB_FSInfo = bytetoint_LittleEndian(bootsector_data, BPB_FSInfo_Offset, BPB_FSInfo_Len);
		BPB_BkBootSec = bytetoint_LittleEndian(bootsector_data, BPB_BkBootSec_Offset, BPB_BkBootSec_Len);
		BPB_DrvNum = bootsector_data[BPB_DrvNum_Offset];
		BS_Reserved32= bootsector_data[BS_Reserved32_Offset];
		BS_BootSig32 = bootsector_data[BS_BootSig32_Offset];
		BS_VolID32 = bytetoint_LittleEndian(bootsector_data, BS_VolID32_Offset, BS_VolID32_Len);
		System.arraycopy(bootsector_data, BS_VolLab32_Offset, BS_VolLab32, 0, BS_VolLab32_Len);
		System.arraycopy(bootsector_data, BS_FilSysType32_Offset, BS_FilSysType32, 0, BS_FilSysType32_Len);
	}
	
	/**
	 * Assembles len bytes starting at src_offset, least significant first, into an int by walking
	 * from the last byte back to the first and shifting the total left eight bits each step. Bytes
	 * 0x00 0x02 at offset 11 give 0x02, then 0x02 << 8 | 0x00 = 512. With len 4 and a top byte of
	 * 0x80 or more, the result is negative.
	 */
	private int bytetoint_LittleEndian(final byte[] source, final int src_offset, final int len)
	{
		int sum=0;
		for(int i=len-1;i>=0;i--){
			// Masking with 0xFF stops sign extension, so a byte of 0xF8 adds 248 rather than -8.
			sum = (sum<<8)|(source[src_offset+i]&0xFF);
		}
		return sum;		
	}
}
