/*
 * Builds a fixed 48-byte write-stop request whose only field is the caller's write start time,
 * stored as 8 bytes at offsets 8 through 15, then prepared without authentication and tagged with
 * CMD_WRITE_DATA_STOP.
 */
package com.peldenex.wifi.protocol;

public class WriteDataStopPacket implements DXTPacket {
	private static final int WRSTARTTIME_OFFSET = 8;
	private static final int PACKET_LENGTH = 48;

	private byte[] mData = null;

	public WriteDataStopPacket(long wrStartTime) {
		mData = new byte[PACKET_LENGTH];

		// Written before the shared helpers run, so the time is already in place when the packet
		// is prepared.
		Utility.longToByteArray_8(wrStartTime, mData, WRSTARTTIME_OFFSET);
		DXTProtocolAbstraction.prepareSendPacketWithoutAuthentication(this);
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_WRITE_DATA_STOP);
	}
	public byte[] getByteArray() {
		return mData;
	}
	
	public int getLength() {
		return mData.length;
	}
	
	public void printPacket(boolean detail) {
	}
	public void setByteArray(byte[] buf,int len){
	}
	public void setTag(String tag){	
	}
}
