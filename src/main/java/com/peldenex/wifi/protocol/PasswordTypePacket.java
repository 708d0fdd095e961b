/*
 * Wraps a received byte buffer and reads a password type from it. The constructor reads the byte
 * at offset 14 once, and isValid combines the shared protocol check with a 16-byte minimum on the
 * caller-supplied length.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class PasswordTypePacket implements DXTPacket {
	
    private byte []mData = null;
    private int length;
    private int passwordType = -1;
    
    private static final int MINIMUM_PACKET_LENGTH = 16;
    private static final int PASSWORD_TYPE_OFFSET = 14;

    public PasswordTypePacket(byte bArray[], int length) {
    	mData = bArray;
    	this.length = length;

		try{
    		// The value is read as a signed byte, so stored values 0x80 and above come back
    		// negative; a null or too-short array is caught below and leaves the -1 default in
    		// place.
    		passwordType = mData[PASSWORD_TYPE_OFFSET];
		}catch(Exception e){
			e.printStackTrace();
		}    	
    }
    
	@Override
	public void setByteArray(byte[] bArray, int length) {
		// This does not re-read offset 14, so getPasswordType keeps the value taken in the
		// constructor.
		mData = bArray;
		this.length = length;
	}

	@Override
	public byte[] getByteArray() {
		return mData;
	}

	@Override
	public int getLength() {
		return length;
	}

    public boolean isValid(){
    	if( !DXTProtocolAbstraction.isValid( this ) )
    		return false;
    	
    	if( length < MINIMUM_PACKET_LENGTH )
			return false;    	
    	return true;
    }
    
	@Override
	public void printPacket(boolean verbose) {

		if( verbose ){
			DXTdebug.debug_trace("KTC: WiFiInfoPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			
			DXTdebug.debug_trace("KTC:\t" + 
					"Length:" + length );
			DXTdebug.debug_trace("KTC: *********************");
		}else{
			DXTdebug.debug_trace("KTC: WiFiInfoPacket");
		}
	}

	
	public int getPasswordType(){
		return passwordType;
	}

	@Override
	public void setTag(String tag) {
		
	}

}
