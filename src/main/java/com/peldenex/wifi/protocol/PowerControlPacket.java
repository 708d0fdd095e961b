/*
 * Builds a fixed 48-byte outgoing power-control request. The constructor allocates the buffer, has
 * the shared protocol helper fill the header and command code, and then sets two payload bytes.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class PowerControlPacket implements DXTPacket {
private byte []mData = null;
    
    private static final int PACKET_LENGTH = 48;
    
    public PowerControlPacket() {

    	mData = new byte[PACKET_LENGTH];
    	DXTProtocolAbstraction.prepareSendPacket( this );
    	DXTProtocolAbstraction.setComandCode( this, DXTProtocolAbstraction.CMD_POWER_CTL );
    	
    	// These are set after the header steps, so they replace anything the helper wrote at
    	// offsets 8 and 9.
    	mData[8] = 0x2d;
    	mData[9] = 0x03;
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
		// Reports the array's own size, so a buffer passed to setByteArray changes the result and
		// the length argument given there is ignored.
		return mData.length;
	}

	@Override
	synchronized public void printPacket(boolean verbose) {
		if( verbose ){
			DXTdebug.debug_trace("KTC: PowerControlPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			
			DXTdebug.debug_trace("KTC:\tLength:" + getLength() );
			DXTdebug.debug_trace("KTC: *********************");
		}else{
			DXTdebug.debug_trace("KTC: PowerControlPacket");
		}
	}

	@Override
	public void setTag(String tag) {
		
	}

}
