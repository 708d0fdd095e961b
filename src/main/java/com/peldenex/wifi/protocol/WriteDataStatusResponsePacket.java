/*
 * Decodes a write status reply with the same layout as the write acknowledgement: four 2-byte
 * fields at offsets 8, 10, 12 and 14, read once in the constructor through
 * Utility.byteArrayToInt_2 and cached for the getters.
 */
package com.peldenex.wifi.protocol;

public class WriteDataStatusResponsePacket implements DXTPacket {
    private static final int TRANSID_OFFSET = 8;
    private static final int RETRY_INDEX_OFFSET = 10;
    private static final int SUCCESS_XFER_CNT_OFFSET = 12;
    private static final int WRITEENABLE_OFFSET = 14;
    private static final int PACKET_LENGTH = 16;
	private byte[] mData = null;
	private int length;
	private int writeEnable;
	private int retryIndex;
	private int writtenIndex;
	private int transID;
	
	public WriteDataStatusResponsePacket(byte[] buf,int len) {
		mData = buf;
		length = len;
        // Fields are read in this order; an exception is only printed, so the fields not yet read
        // stay 0.
        try {
            retryIndex = Utility.byteArrayToInt_2(mData,RETRY_INDEX_OFFSET);
            writtenIndex = Utility.byteArrayToInt_2(mData,SUCCESS_XFER_CNT_OFFSET);
            writeEnable = Utility.byteArrayToInt_2(mData, WRITEENABLE_OFFSET);
            transID = Utility.byteArrayToInt_2(mData,TRANSID_OFFSET);
        } catch (Exception e) {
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
	 * Does nothing, so the cached values always come from the constructor's buffer.
	 */
	public void setByteArray(byte[] buf,int len){
	}
	public void setTag(String tag){	
	}
}
