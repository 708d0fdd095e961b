/*
 * Builds a 512-byte outgoing Wi-Fi settings request. After the shared helper fills the header and
 * command code, setWiFiInfo copies a block from a WiFiInfo into the rest of the buffer, starting
 * at offset 0x30 (48).
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class SetWiFiInfoPacket  implements DXTPacket{

    private byte []mData = null;
    
    private static final int PACKET_LENGTH = 512;
	private static final int WIFI_INFO = 0x30;
	
    public SetWiFiInfoPacket() {
    	mData = new byte[PACKET_LENGTH];
    	DXTProtocolAbstraction.prepareSendPacket( this );
    	DXTProtocolAbstraction.setComandCode( this, DXTProtocolAbstraction.CMD_SET_WIFI_INFO );

    }

	@Override
	public void setByteArray(byte[] bArray, int length) {
		mData = bArray;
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
	synchronized public void printPacket(boolean verbose) {
		if( verbose ){
			DXTdebug.debug_trace("KTC: SetWiFiInfoPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			
			DXTdebug.debug_trace("KTC:\t" + 
					"Length:" + getLength() );
			DXTdebug.debug_trace("KTC: *********************");
		}else{
			DXTdebug.debug_trace("KTC: SetWiFiInfoPacket");
		}
	}

	@Override
	public void setTag(String tag) {
		
	}

	
	/**
	 * Copies the info's 464-byte block (from its offset) to byte 0x30, filling the packet.
	 */
	public void setWiFiInfo(WiFiInfo wifiInfo){

		// Bytes 0 to 47 keep what the header steps wrote. The source must reach that far past
		// getOffset, or System.arraycopy throws IndexOutOfBoundsException and the packet is left
		// unchanged.
		System.arraycopy(wifiInfo.getData(), wifiInfo.getOffset(), mData,
                WIFI_INFO, PACKET_LENGTH - WIFI_INFO );
	}

}
