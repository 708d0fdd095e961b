/*
 * Callback taking a CardInfoPacket; the manager builds its device from the first one.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.CardInfoPacket;

public interface InfoPacketListener {
	public void receiveCardInfoPacket(CardInfoPacket p);
}
