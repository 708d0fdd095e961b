/*
 * Presents a packet as a byte array with a length, shared by the send and received-header packets.
 */
package com.peldenex.wifi.aoa;

public interface UdiskPacket {
    void printPacket(boolean isReval);
    void setTag(String task);
    void setByteArray(byte[] data, int length);

    byte[] getByteArray();
    int getLength();
}
