/*
 * Decodes the reply to a write-stop request: the 2-byte value at offset 12 is read once in the
 * constructor, and isWriteCompleted is true only when that value is 0.
 */
package com.peldenex.wifi.protocol;

public class WriteDataStopAckPacket implements DXTPacket {
    //  12   Ready Flag
    private static final int READY_FLAG_OFFSET = 12;
    private static final int PACKET_LENGTH = 14;
    private byte[] mData = null;
	private int length;
	private boolean writeCompleted;
	
	public WriteDataStopAckPacket(byte[] buf,int len) {
		mData = buf;
		length = len;
		try {
			int value = Utility.byteArrayToInt_2(mData,READY_FLAG_OFFSET);
			writeCompleted = (value == 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isValid(){
		if(!DXTProtocolAbstraction.isValid(this))
			return false;
		// 14 bytes is the minimum that covers the 2-byte flag at offset 12.
		return length >= PACKET_LENGTH;
	}
	
	public byte[] getByteArray(){
		return this.mData;
	}
	public int getLength(){
		return length;
	}
	public boolean isWriteCompleted(){
		return writeCompleted;
	}
	public void printPacket(boolean detail){
	}
	public void setByteArray(byte[] buf,int len){
	}
	@Override
	public void setTag(String tag) {
	}
}
