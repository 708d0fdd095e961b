/*
 * Callback taking a received DataPacket; the manager copies its sectors into the pending read.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.DataPacket;

public interface DataPacketListener {
	public void receiveDataPacket(DataPacket p);
}
