/*
 * Builds a fixed 48-byte status query with no fields of its own, prepared through
 * prepareSendPacket and then tagged with CMD_WRITTEN_CHECK.
 */
package com.peldenex.wifi.protocol;

public class WriteDataStatusPacket implements DXTPacket {
	private static final int PACKET_LENGTH = 48;
	private byte[] mData = null;
	
	public WriteDataStatusPacket() {		
		mData = new byte[PACKET_LENGTH];
		DXTProtocolAbstraction.prepareSendPacket(this);
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_WRITTEN_CHECK);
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
