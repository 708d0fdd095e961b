/*
 * Signals without arguments that the card has new data; the manager then notifies its listeners.
 */
package com.peldenex.wifi.api;

public interface NewDataInCardPacketListener {
	public void receiveNewDataInCardPacket();
}
