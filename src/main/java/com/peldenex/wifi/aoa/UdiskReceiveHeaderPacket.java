/*
 * Reads the fields of a received 24-byte frame header straight from the array it holds, at the
 * same offsets UdiskAbstraction writes. isValid checks the four marker bytes, and the getters
 * decode the command code, LBA, payload length and response from that array on each call.
 */
package com.peldenex.wifi.aoa;

import com.peldenex.wifi.protocol.Utility;

public class UdiskReceiveHeaderPacket implements UdiskPacket{

    private  static final int WTAG_OFFSET = 4;
    private  static final int HEADER_OFFSET = 0;
    private  static final int COMMAND_ID_OFFSET = 8;
    private  static final int LBA_OFFSET = 12;
    private  static final int PAYLOAD_LENGTH_OFFSET = 16;
    private  static final int LUN_OFFSET = 20;
    private  static final int RESPONSE_CODE_OFFSET = 22;

    private  byte[] mData = null;
    private  int length;

    /**
     * Keeps the given array itself, so later changes to that array show through every getter.
     */
    public UdiskReceiveHeaderPacket(byte[] data, int len){
        mData = data;
        length = len;
    }

    @Override
    public void printPacket(boolean isReval) {

    }

    @Override
    public void setTag(String task) {}

    @Override
    public void setByteArray(byte[] data, int len) {
        mData = data;
        length = len;
    }

    @Override
    public byte[] getByteArray() {
        return mData;
    }

    @Override
    public int getLength() {
        return length;
    }

    /**
     * Returned as a long so the reader can test it against Integer.MAX_VALUE before casting it to
     * int.
     */
    public long getPayloadLength(){
        return Utility.byteArrayToUInt_4_LittleEndien(mData, PAYLOAD_LENGTH_OFFSET);
    }

    public boolean isValid() {
        // Masking with 0xFF turns each signed byte into 0 to 255 before comparing it with the
        // marker value.
        if ((mData[HEADER_OFFSET] & 0xFF) != 0xFF ||
                (mData[HEADER_OFFSET + 1] & 0xFF) != 0xEE ||
                (mData[HEADER_OFFSET + 2] & 0xFF) != 0xDD ||
                (mData[HEADER_OFFSET + 3] & 0xFF) != 0xCC) {
            return false;
        }
        else return true;
    }

    public long getCommandCode(){
        return Utility.byteArrayToUInt_4_LittleEndien(mData, COMMAND_ID_OFFSET);
    }

    public long getLba(){
        return Utility.byteArrayToUInt_4_LittleEndien(mData, LBA_OFFSET);
    }

    public int getResponse(){
        return Utility.byteArrayToInt_2_LittleEndien(mData, RESPONSE_CODE_OFFSET);
    }
}
