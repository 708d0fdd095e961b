/*
 * Decodes a write acknowledgement: the constructor reads four 2-byte fields at offsets 8, 10, 12
 * and 14 through Utility.byteArrayToInt_2 and caches them for the getters.
 */
package com.peldenex.wifi.protocol;

public class WriteDataAckPacket implements DXTPacket {
 //   8	Transfer ID
 //   10	Retry Index
 //   12	Successful Write Cnt
 //   14	Write Enable/None
 //   16	Total byte length

    private static final int TRANSID_OFFSET = 8;
    private static final int RETRY_INDEX_OFFSET = 10;
    private static final int SUCCESS_XFER_CNT_OFFSET = 12;
    private static final int WRITE_ENABLE_OFFSET = 14;
    private static final int PACKET_LENGTH = 16;
	private byte[] mData = null;
	private int length;
	private int retryIndex;
	private int writtenIndex;
	private int transID;
	private int writeEnable;
	
	public WriteDataAckPacket(byte[] buf,int len) {
		mData = buf;
		length = len;
		// Fields are read in this order; if a read throws, for instance on a buffer too short for
		// offset 14, the exception is printed and the fields not yet read stay 0.
		try {
			retryIndex = Utility.byteArrayToInt_2(mData,RETRY_INDEX_OFFSET);
			writtenIndex = Utility.byteArrayToInt_2(mData,SUCCESS_XFER_CNT_OFFSET);
			transID = Utility.byteArrayToInt_2(mData,TRANSID_OFFSET);
			writeEnable = Utility.byteArrayToInt_2(mData,WRITE_ENABLE_OFFSET);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public byte[] getByteArray(){
		return this.mData;
	}
	public int getLength(){
		return length;
	}
	public int getRetryIndex(){
		return retryIndex;
	}
	public int getWrittenIndex(){
		return writtenIndex;
	}
	public int getWriteEnabled(){
		return writeEnable;
	}
	public int getTransID(){
		return transID;
	}
	public void printPacket(boolean detail){
	}
	/**
	 * Does nothing, so the packet keeps the buffer and values from its constructor.
	 */
	public void setByteArray(byte[] buf,int len){
	}
	public void setTag(String tag){	
	}
}
