/*
 * Builds a fixed 48-byte write-start request with no fields of its own, prepared through
 * prepareSendPacket rather than the WithoutAuthentication variant that WriteDataPacket and
 * WriteDataStopPacket use, then tagged with CMD_WRITE_DATA_START.
 */
package com.peldenex.wifi.protocol;

public class WriteDataStartPacket implements DXTPacket {
	private static final int PACKET_LENGTH = 48;
	private byte[] mData = null;
	
	public WriteDataStartPacket() {		
		mData = new byte[PACKET_LENGTH];
		DXTProtocolAbstraction.prepareSendPacket(this);
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_WRITE_DATA_START);
	}
	public byte[] getByteArray(){
		return mData;
	}
	
	public int getLength(){
		return mData.length;
	}
	public void printPacket(boolean detail){
	}
	public void setByteArray(byte[] buf,int len){
	}
	public void setTag(String tag){	
	}
}
