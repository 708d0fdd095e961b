/*
 * Wraps a data transfer packet and exposes its fixed header fields: a 4-byte LBA at offset 8, a
 * 2-byte count at 12, a data offset at 14, a data length at 16 and a 4-byte transfer ID at 18. The
 * byte array is kept as given, and the getters decode it on each call.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class DataPacket implements DXTPacket {
		
	/**
	 * At 42 bytes, a valid packet covers every header field the getters read; the last field ends
	 * at byte 21.
	 */
	private static final int MINIMUM_PACKET_LENGTH = 32+10;

	private byte[] mData = null;
	
	private int length;
	
	private static final int LBA_OFFSET = 8;
	
	private static final int COUNT_OFFSET = LBA_OFFSET + 4;
	
	private static final int DATA_OFFSET_OFFSET = COUNT_OFFSET + 2;
	
	private static final int DATA_LENGTH_OFFSET = DATA_OFFSET_OFFSET + 2;
	
	private static final int TRANSFER_ID_OFFSET = DATA_LENGTH_OFFSET + 2;

	public DataPacket(byte[] buf, int size) {
		mData = buf;
		length = size;
	}
	
	@Override
	public void setTag(String tag) {

	}

	@Override
	public void setByteArray(byte[] data, int length) {
		mData = data;
		this.length = length;
	}

	@Override
	public byte[] getByteArray() {
		return mData;
	}

	@Override
	public int getLength() {
		return length;
	}

	public boolean isValid() {
		if (!DXTProtocolAbstraction.isValid(this))
			return false;

		// Compares the reported length, not the array size, against the minimum.
		if (length < MINIMUM_PACKET_LENGTH) {
			return false;
		}

		return true;
	}
	
	public int getLBA() {
		return Utility.byteArrayToInt_4(mData, LBA_OFFSET);
	}
	
	public int getCount() {
		return Utility.byteArrayToInt_2(mData, COUNT_OFFSET);
	}
	
	public int getDataOffset() {
		return Utility.byteArrayToInt_2(mData, DATA_OFFSET_OFFSET);
	}
	
	public int getDataLength() {
		return Utility.byteArrayToInt_2(mData, DATA_LENGTH_OFFSET);
	}
	
	public int getTransferID() {
		return Utility.byteArrayToInt_4(mData, TRANSFER_ID_OFFSET);
	}

	@Override
	public void printPacket(boolean verbose) {
		// Prints nothing when verbose is false.
		if (verbose) {
			DXTdebug.debug_trace("DXT: DataPacket:");
			DXTdebug.debug_trace("DXT: *********************");			
			DXTdebug.debug_trace("DXT:\tLength:" + length);
			DXTdebug.debug_trace("DXT:\tLBA:" + getLBA());
			DXTdebug.debug_trace("DXT:\tCount:" + getCount());
			DXTdebug.debug_trace("DXT:\tDataOffset:" + getDataOffset());
			DXTdebug.debug_trace("DXT:\tDataLength:" + getDataLength());
			DXTdebug.debug_trace("DXT:\tTransferID:" + getTransferID());
			DXTdebug.debug_trace("DXT: *********************");
		}
	}
}
