/*
 * Builds an outgoing data-write packet: a 24-byte header with start LBA, total and current
 * transfer counts, data offset and size, transfer ID and sector offset, followed by the bytes
 * remaining in a ByteBuffer. The transfer ID comes from a class-wide counter that callers advance
 * with incrementTransferId, so every packet built between two increments carries the same ID. Once
 * fields and payload are in place, the shared helpers prepare the packet and set its command code.
 */
package com.peldenex.wifi.protocol;

import java.nio.ByteBuffer;

public class WriteDataPacket implements DXTPacket {
/*
    8	    Start LBA
    12	    Total xfer cnt    
    14	    Data Offset
    16	    Data Size
    18	    Current xfer cnt
    20	    Transfer ID
    22	    Offset of sector
    24 to N    Data 
*/
	
    private static final int START_LBA_OFFSET   = 8;
    private static final int TOTAL_XFER_COUNT_OFFSET      = 12;
    private static final int DATA_OFFSET_OFFSET = 14;
    private static final int DATA_SIZE_OFFSET = 16;
    private static final int CURRENT_XFER_CNT_OFFSET = 18;
    /**
     * One counter shared by all instances, starting at 0 and changed only by incrementTransferId.
     */
    private static int transferID = 0;
    private static final int TRANSFER_ID_OFFSET = 20;
    private static final int OFFSET_OF_SECTOR_OFFSET = 22;

    private static final int BASE_PACKET_LENGTH = 24;

	private byte[] mData = null;

	public WriteDataPacket(ByteBuffer bb,long startLba,int totalCnt,int currentCnt,int offsetOfSector) {
		// The payload is everything from position to limit, e.g. 512 bytes remaining gives a
		// 536-byte packet.
		int dataSize = bb.remaining();
		mData = new byte[BASE_PACKET_LENGTH+dataSize];

        Utility.intToByteArray_4(startLba,mData,START_LBA_OFFSET);
        Utility.intToByteArray_2(totalCnt, mData, TOTAL_XFER_COUNT_OFFSET);
        // The data offset field always holds 24, the header length, since the payload is copied
        // right after it.
        Utility.intToByteArray_2(BASE_PACKET_LENGTH, mData, DATA_OFFSET_OFFSET);
        Utility.intToByteArray_2(dataSize,mData,DATA_SIZE_OFFSET);
        Utility.intToByteArray_2(currentCnt,mData,CURRENT_XFER_CNT_OFFSET);
        Utility.intToByteArray_2(transferID,mData,TRANSFER_ID_OFFSET);
        Utility.intToByteArray_2(offsetOfSector, mData, OFFSET_OF_SECTOR_OFFSET);

        // Reads the backing array at arrayOffset plus position, so the buffer must be array-backed
        // (bb.array throws for direct or read-only buffers); the buffer's position is not
        // advanced.
        System.arraycopy(bb.array(),bb.arrayOffset()+bb.position(),mData,BASE_PACKET_LENGTH,dataSize);

		// Runs after every field and the payload are written, on the full-length array.
		DXTProtocolAbstraction.prepareSendPacketWithoutAuthentication(this);
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_WRITE_DATA);
	}
	public byte[] getByteArray(){
		return mData;
	}
	
	public int getLength(){
		return mData.length;
	}
	public static void  incrementTransferId(){
		transferID++;
	}
	public static int getTransId(){
		return transferID;
	}
	public void printPacket(boolean detail){
	}
	public void setByteArray(byte[] buf,int len){
	}
	public void setTag(String tag){
	}
}
