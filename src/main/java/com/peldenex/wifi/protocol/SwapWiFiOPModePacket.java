/*
 * Builds a 48-byte outgoing request that changes the Wi-Fi operating mode. When enable is true,
 * the payload gets the ASCII marker "AP" at offsets 8 and 9 and a mode byte at 10, and then the
 * shared helper adds the header and command code.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class SwapWiFiOPModePacket implements DXTPacket {
private byte []mData = null;
    
    private static final int PACKET_LENGTH = 48;
    private static final int MODE_OFFSET = 8;
    private static final int MODE_INDEX_OFFSET = 10;
    
    public SwapWiFiOPModePacket( boolean enable, int mode ) {

    	mData = new byte[PACKET_LENGTH];
    	// When enable is false nothing is written at offsets 8 to 10 here, so those bytes hold the
    	// new array's zeros unless the header steps write them.
    	if( enable ){
        	mData[MODE_OFFSET] = 'A';
        	mData[MODE_OFFSET + 1] = 'P';
        	// Only the low 8 bits of mode are kept, so 258 is sent as 2.
        	mData[MODE_INDEX_OFFSET] = (byte) mode;
    	}
    	DXTProtocolAbstraction.prepareSendPacket( this );
    	DXTProtocolAbstraction.setComandCode( this, DXTProtocolAbstraction.CMD_ONLINE_WIFI_MODE_CHANGE );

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
			DXTdebug.debug_trace("KTC: SwapWiFiOPModePacket:");
			DXTdebug.debug_trace("KTC: *********************");
			
			DXTdebug.debug_trace("KTC:\t" + 
					"Length:" + getLength() );
			DXTdebug.debug_trace("KTC: *********************");
		}else{
			DXTdebug.debug_trace("KTC: SwapWiFiOPModePacket");
		}
	}

	@Override
	public void setTag(String tag) {
		
	}

}
