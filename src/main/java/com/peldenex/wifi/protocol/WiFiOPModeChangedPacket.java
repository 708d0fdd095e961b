/*
 * Wraps a received packet without reading any field from it; validity means the shared protocol
 * check passes and the given length reaches 14 bytes.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class WiFiOPModeChangedPacket implements DXTPacket {
	private static final int MINIMUM_PACKET_LENGTH = 14;
	private byte[] mData = null;
	private int length;
	
	public WiFiOPModeChangedPacket(byte[] buf,int len) {
		mData = buf;
		length = len;
	}
	public void setByteArray(byte[] buf,int len){
		mData = buf;
		length = len;
	}
	public boolean isValid() {
		// The shared check runs first; the length test only applies when it passes.
		if(!DXTProtocolAbstraction.isValid(this))
			return false;
		return(length >= MINIMUM_PACKET_LENGTH);
	}
	public byte[] getByteArray(){
		return this.mData;
	}
	public int getLength(){
		return length;
	}
	@Override
	public void setTag(String tag) {
	}
	/**
	 * Logs only the length given to the constructor.
	 */
	public void printPacket(boolean detail){
		if(detail) {
			DXTdebug.debug_trace("KTC: WiFiOPModeChangedPacket:");				
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:"+this.length);				
			DXTdebug.debug_trace("KTC: *********************");
		} else {
			DXTdebug.debug_trace("KTC: WiFiOPModeChangedPacket");				
		}
	}
}
