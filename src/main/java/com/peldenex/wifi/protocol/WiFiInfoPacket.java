/*
 * Wraps a received packet whose settings block starts at byte 14 and parses that block once, in
 * the constructor, into a WiFiInfo that shares the same array.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;

public class WiFiInfoPacket implements DXTPacket {
	private static final int WIFI_INFO_OFFSET = 14;
	/**
	 * 14 bytes before the block plus its 464 bytes, so 478.
	 */
	private static final int MINIMUM_PACKET_LENGTH = WIFI_INFO_OFFSET + 464;
	
	private byte[] mData = null;
	private int length;
	private WiFiInfo wifiInfo; 
	
	public WiFiInfoPacket(byte[] buf,int len) {
		mData = buf;
		length = len;
		// If the buffer is too short the exception is only printed, and getWifiInfo then returns
		// null.
		try {
			wifiInfo = WiFiInfo.createFromReceivedPacket(mData,WIFI_INFO_OFFSET);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Swaps the buffer without reparsing, so wifiInfo still points at the old array.
	 */
	public void setByteArray(byte[] buf,int len){
		mData = buf;
		length = len;
	}
	public boolean isValid() {
		if(!DXTProtocolAbstraction.isValid(this))
			return false;
		

		return (length >= MINIMUM_PACKET_LENGTH);
	}
	public byte[] getByteArray(){
		return this.mData;
	}
	public int getLength(){
		return length;
	}
	public WiFiInfo getWifiInfo(){
		return this.wifiInfo;
	}
	public void setTag(String tag){	
	}
	public void printPacket(boolean detail) {
		if(detail) {
			DXTdebug.debug_trace("KTC: WiFiInfoPacket:");				
			DXTdebug.debug_trace("KTC: *********************");
			DXTdebug.debug_trace("KTC:\tLength:"+this.length);				
			DXTdebug.debug_trace("KTC: *********************");
		} else {
			DXTdebug.debug_trace("KTC: WiFiInfoPacket");				
		}		
	}
}
