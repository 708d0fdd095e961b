/*
 * Builds the fixed 48-byte login request: the common header, then the username and password, with
 * the command byte set to CMD_GET_PASSWORD_TYPE. The content is written once in the constructor,
 * and setByteArray can later swap out the buffer.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class AuthenticatePacket implements DXTPacket{

	//--------Constants--------
	private static final int PACKET_LENGTH = 32+16;
	
	private byte[] mData = null;
	
	public AuthenticatePacket(String username, String password) {
		mData = new byte[PACKET_LENGTH];
		DXTProtocolAbstraction.prepareAuthenticatePacket(this, username, password);
		DXTProtocolAbstraction.setComandCode(this, DXTProtocolAbstraction.CMD_GET_PASSWORD_TYPE);
	}

	@Override
	public void setTag(String tag) {
		
	}

	@Override
	public void setByteArray(byte[] data, int length) {
		// The length argument is ignored; getLength reports the array's own size.
		mData = data;
	}

	@Override
	public byte[] getByteArray() {
		return mData;
	}

	@Override
	public int getLength() {
		return mData.length;
	}

	@Override
	public synchronized void printPacket(boolean verbose) {
		if (verbose) {
			DXTdebug.debug_trace("DXT: AuthenticatePacket:");
			DXTdebug.debug_trace("DXT: *********************");
			DXTdebug.debug_trace("DXT:\tLength:" + getLength());
			DXTdebug.debug_trace("DXT: *********************");
		}else {
			DXTdebug.debug_trace("DXT: AuthenticatePacket");
		}
	}

}
