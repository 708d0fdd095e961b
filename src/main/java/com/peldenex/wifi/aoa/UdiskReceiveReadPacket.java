/*
 * Pairs a received header with its payload bytes, holding both references as given.
 */
package com.peldenex.wifi.aoa;

public class UdiskReceiveReadPacket {
    UdiskReceiveHeaderPacket receiveHeaderPacket = null;
    byte[] payload = null;
    public UdiskReceiveReadPacket(UdiskReceiveHeaderPacket packet, byte[] pload){
        receiveHeaderPacket = packet;
        payload = pload;
    }

    public byte[]  getPayload(){
        return payload;
    }

    public UdiskReceiveHeaderPacket getReceiveHeaderPacket() {
        return receiveHeaderPacket;
    }
}
