package com.peldenex.wifi.aoa;

import android.support.annotation.Nullable;

public class UdiskSendPacket implements UdiskPacket{
    /*********************
     * Udisk Packet Header description.
     * Each header is Nibble aligned.
     ********************************************
     Description             1 nibble    1 byte
     ********************************************
     0xFF EE DD CC header    8 nibble     4 byte
     0x** WW 00 00 wtag      8 nibble     4 byte
     0x** 00 00 00 cmd code  8 nibble     4 byte
     0x** ** ** ** LBA       8 nibble     4 byte
     0x** ** ** ** Payload
     Length                  8 nibble     4 byte
     0x** ** 00 00 lun
     And response code       8 nibble     4 byte
     ********************************************
     Total:                 48 nibble    24 byte
     ********************************************/

    // 设置结构体的大小
    private int length;
    private byte[] mData = null;
    private final int cmd;
    private final long lba;
    private final int payloadLen;
    private final int lun;

    public UdiskSendPacket( int cmd, long lba, int payLoadLen, int lun, boolean setPload, @Nullable byte[] payload){

        if (setPload) {
            length = payLoadLen;
            mData = new byte[24 + payLoadLen];
        }else {
            length = payLoadLen;
            mData = new byte[24];
        }

        /* Fill in 24 Bytes Header Information */
        UdiskAbstraction.prepareSendPacket(this);
        UdiskAbstraction.setComandCode(this, cmd);
        UdiskAbstraction.setLba(this, lba);
        UdiskAbstraction.setPayloadLen(this, payLoadLen);
        UdiskAbstraction.setLun(this, lun);

        if (setPload){ // fill in the payload after the 24 byte header
            System.arraycopy(payload,
                    0, mData,
                    24,
                    (payload.length));
            if (payload.length < payLoadLen){
                for (int i=payload.length; i<payLoadLen; i++)
                mData[24 + i] = 0;
            }
        }

        this.lun = lun;
        this.cmd = cmd;
        this.lba = lba;
        this.payloadLen = payLoadLen;

    }

    public int getLun() {
        return lun;
    }

    public int getCmd() {
        return cmd;
    }

    public int getPayloadLen() {
        return payloadLen;
    }

    public long getLba() {
        return lba;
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

}
