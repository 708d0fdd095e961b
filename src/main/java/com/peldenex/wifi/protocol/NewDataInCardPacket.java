/*
 * Decodes the card's notice of newly written data: the common header, then the writing device's
 * IPv4 address at bytes 8–11 and a 64-bit big-endian start time at 12–19.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class NewDataInCardPacket implements DXTPacket {

	private static final int IP_OFFSET = 8;

	private static final int WrStartTime_OFFSET = IP_OFFSET + 4;

	private static final int MINIMUM_PACKET_LENGTH = IP_OFFSET
			+ 4 // IP
			+ 8; // WrStartTime

	private byte[] mData = null;

	private int length;

	public NewDataInCardPacket(byte[] buf, int size) {
		mData = buf;
		length = size;
	}

	@Override
	public void setTag(String tag) {

	}

	@Override
	public void setByteArray(byte[] data, int size) {
		mData = data;
		length = size;
	}

	@Override
	public byte[] getByteArray() {
		return mData;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public void printPacket(boolean verbose) {
		if (verbose) {
			DXTdebug.debug_trace("KTC: NewDataPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:" + length);
			DXTdebug.debug_trace("KTC: *********************");
		} else {
			DXTdebug.debug_trace("KTC: NewDataPacket");
		}
	}

	/**
	 * Checks the header and that the reported length reaches the 20 bytes covering both fields.
	 */
	public boolean isValid() {
		if (!DXTProtocolAbstraction.isValid(this))
			return false;

		if (length < MINIMUM_PACKET_LENGTH) {
			return false;
		}

		return true;
	}

	/**
	 * Each byte is masked to 0–255 so that octets of 128 and above print without a minus sign.
	 */
	public String getWriteDeviceIP() {
		String strIP = "";

		strIP += String.valueOf(mData[IP_OFFSET] & 0xff);
		strIP += ".";
		strIP += String.valueOf(mData[IP_OFFSET + 1] & 0xff);
		strIP += ".";
		strIP += String.valueOf(mData[IP_OFFSET + 2] & 0xff);
		strIP += ".";
		strIP += String.valueOf(mData[IP_OFFSET + 3] & 0xff);

		return strIP;
	}
	
	/**
	 * The shifted bytes never overlap, so XOR acts as OR; only the top byte keeps its sign, which
	 * makes the result signed. Bytes 00 … 00 01 00 give 256.
	 */
	public long getWrStartTime() {
		return ((long)mData[WrStartTime_OFFSET] << 56) ^
				((long)(mData[WrStartTime_OFFSET + 1] & 0xff) << 48) ^
				((long)(mData[WrStartTime_OFFSET + 2] & 0xff) << 40) ^
				((long)(mData[WrStartTime_OFFSET + 3] & 0xff) << 32) ^
				((long)(mData[WrStartTime_OFFSET + 4] & 0xff) << 24) ^
				((long)(mData[WrStartTime_OFFSET + 5] & 0xff) << 16) ^
				((long)(mData[WrStartTime_OFFSET + 6] & 0xff) << 8) ^
				((long)(mData[WrStartTime_OFFSET + 7] & 0xff));
	}
}
