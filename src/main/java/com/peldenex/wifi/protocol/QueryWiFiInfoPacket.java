/*
 * Builds a 48-byte outgoing Wi-Fi info query that sets nothing beyond what the shared helper
 * writes for the header and command code. The buffer is allocated before those calls because they
 * are given the packet itself.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class QueryWiFiInfoPacket implements DXTPacket {
	
    private byte []mData = null;
    
    private static final int PACKET_LENGTH = 48;
    
    public QueryWiFiInfoPacket() {

    	mData = new byte[PACKET_LENGTH];
    	DXTProtocolAbstraction.prepareSendPacket( this );
    	DXTProtocolAbstraction.setComandCode( this, DXTProtocolAbstraction.CMD_QUERY_WIFI_INFO );
    }

	@Override
	public void setByteArray(byte[] bArray, int length) {
		// Replaces the buffer without copying it; the length argument is ignored and getLength
		// then reports the new array's size.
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
			DXTdebug.debug_trace("KTC: QueryWiFiInfoPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			
			DXTdebug.debug_trace("KTC:\t" + 
					"Length:" + getLength() );
			DXTdebug.debug_trace("KTC: *********************");
		}else{
			DXTdebug.debug_trace("KTC: QueryWiFiInfoPacket");
		}
	}

	@Override
	public void setTag(String tag) {
		
	}
}
