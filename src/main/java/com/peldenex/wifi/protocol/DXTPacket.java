package com.peldenex.wifi.protocol;

/**
 * A datagram of the card protocol: the bytes that go on the wire and their length.
 */
public interface DXTPacket {
	void setTag(String tag);
	void setByteArray(byte[] data, int length);
	byte[] getByteArray();
	int getLength();
	void printPacket(boolean verbose);
}
