/*
 * Writes the fields of the 24-byte frame header into a packet's byte array at fixed offsets: the
 * four-byte marker, a running tag, the command code, the LBA, the payload length and the LUN. Each
 * setter does nothing when the array is null or too short for its field. prepareSendPacket writes
 * the marker and a new tag, and the other setters fill the rest.
 */
package com.peldenex.wifi.aoa;

import com.peldenex.wifi.protocol.Utility;

public class UdiskAbstraction {
    private static final int HEADER_LEN = 24;
    public static final int UDISK_CMD_TEST = 0x00;
    public static final int UDISK_CMD_READ = 0x01;
    /**
     * 0x82 has the 128 bit set, unlike the other command codes here.
     */
    public static final int UDISK_CMD_WRITE = 0x82;
    public static final int UDISK_CMD_INQUERY = 0x03;
    public static final int UDISK_CMD_READ_CAPACITY = 0x04;
    public static final int UDISK_CMD_GET_LUN = 0x05;
    public static final int UDISK_CMD_INPUT = 0x06;
    public static final int UDISK_CMD_OUTPUT = 0x07;
    public static final int UDISK_CMD_SYNC_INFO = 0x0c;
    public static final int UDISK_CMD_READ_PARA = 0x40;
    public static final int UDISK_CMD_WRITE_PARA = 0x41;
    public static final int UDISK_CMD_FIRMWARE_INFO = 0x1e;
    public static final int UDISK_CMD_KEY = 0x1f;


    private static final int HEADER_OFFSET = 0;
    private static final int WRITE_FLAG = 128;
    private static final int WTAG_OFFSET = 4;
    private static final int COMMAND_ID_OFFSET = 8;
    private static final int LBA_OFFSET = 12;
    private static final int PAYLOAD_LENGTH_OFFSET = 16;
    private static final int LUN_OFFSET = 20;
    private static final int RESPONSE_CODE_OFFSET = 22;

    /**
     * Static and shared by every packet built, so tags run in creation order across all senders.
     */
    public static int scsiWTag = 0;

    static void setHeader(UdiskPacket packet) {

        if (packet.getByteArray() == null || packet.getByteArray().length < 4) {
            return;
        }

        packet.getByteArray()[HEADER_OFFSET] = (byte) 0xff;
        packet.getByteArray()[HEADER_OFFSET + 1] = (byte) 0xee;
        packet.getByteArray()[HEADER_OFFSET + 2] = (byte) 0xdd;
        packet.getByteArray()[HEADER_OFFSET + 3] = (byte) 0xcc;
    }

    static void setComandCode(UdiskPacket packet, int cmd) {

        // The array must reach offset 12 so all four bytes of the code fit, which means at least
        // 12 bytes.
        if (packet.getByteArray() == null || packet.getByteArray().length < (COMMAND_ID_OFFSET + 4)) {
            return;
        }

        Utility.intToByteArray_4_LittleEndien(cmd, packet.getByteArray(), COMMAND_ID_OFFSET);
    }

    static void setLba(UdiskPacket packet, long lba) {

        if (packet.getByteArray() == null || packet.getByteArray().length < (LBA_OFFSET + 4)) {
            return;
        }

        Utility.intToByteArray_4_LittleEndien(lba, packet.getByteArray(), LBA_OFFSET);
    }

    static void setPayloadLen(UdiskPacket packet, int len) {

        if (packet.getByteArray() == null || packet.getByteArray().length < (PAYLOAD_LENGTH_OFFSET + 4)) {
            return;
        }

        Utility.intToByteArray_4_LittleEndien(len, packet.getByteArray(), PAYLOAD_LENGTH_OFFSET);
    }

    static void setLun(UdiskPacket packet, int lun) {

        // The LUN takes two bytes at offset 20, so the array needs 22 bytes.
        if (packet.getByteArray() == null || packet.getByteArray().length < (LUN_OFFSET + 2)) {
            return;
        }

        Utility.intToByteArray_2_LittleEndien(lun, packet.getByteArray(), LUN_OFFSET);
    }



    /**
     * The tag is incremented before it is written, so the first packet carries tag 1. This write
     * has no length check, unlike the setters, so the array needs at least 8 bytes.
     */
    static void prepareSendPacket(UdiskPacket packet) {
        setHeader(packet);
        scsiWTag++;
        Utility.intToByteArray_4_LittleEndien(scsiWTag, packet.getByteArray(), WTAG_OFFSET);
    }

}
