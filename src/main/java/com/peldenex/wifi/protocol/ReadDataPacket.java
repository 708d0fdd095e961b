/*
 * Builds and updates a 52-byte read request holding a start LBA at offset 8, a 16-bit sector count
 * at offset 12 and a transfer ID at offset 48, all big-endian. Each setter updates its field and
 * then a reset method writes that field into the buffer. setByteArray works the other way and
 * reloads the fields from a received buffer. setMaxLBA should come before setLBA or setSecotrs,
 * since both compare against max_lba.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class ReadDataPacket implements DXTPacket {
	
    private byte []mData = null;
    
	private long lba = 0;
	private long max_lba = 0;
	private int sectors = 1;
	private int transferID = 1;
	private boolean isFragmentMode;

    private static final int PACKET_LENGTH = 52;
	private static final int START_LBA_OFFSET = 8;
	private static final int TOTAL_XFER_COUNT_OFFSET = 12;
	private static final int TRANSFER_ID_OFFSET = 48;

    public ReadDataPacket( boolean fragment_mode) {
    	
    	isFragmentMode = fragment_mode;
    	mData = new byte[PACKET_LENGTH];
    	DXTProtocolAbstraction.prepareSendPacket( this );
    	DXTProtocolAbstraction.setComandCode( this, DXTProtocolAbstraction.CMD_READ_DATA );
    	// Writes the defaults (LBA 0, one sector, transfer ID 1), so a fresh packet is complete
    	// without further calls.
    	resetLBAFields();
    	resetSecotrsFields();
    	resetTansferIDFields();
    	
    }

	@Override
	public void setByteArray(byte[] bArray, int length) {
		mData = bArray;
		// Only these three fields are reloaded; max_lba and the fragment mode stay as they were.
		lba = Utility.byteArrayToInt_4( mData, START_LBA_OFFSET );
    	sectors = Utility.byteArrayToInt_2( mData, TOTAL_XFER_COUNT_OFFSET );
    	transferID = Utility.byteArrayToInt_4( mData, TRANSFER_ID_OFFSET );
	}

	@Override
	public byte[] getByteArray() {
		return mData;
	}

	@Override
	public int getLength() {
		return mData.length;
	}
	
	public void setLBA( long mlba ){
		// While max_lba is still 0, every LBA above 0 is dropped here and the old value is kept.
		if( mlba > max_lba ){
			System.out.println( "Morgan: lba=" + mlba );
			return;
		}
		lba = mlba;
		resetLBAFields();
	}
	
	public void setMaxLBA( long dlba ){
		max_lba = dlba;
	}
	
	public void resetLBAFields(){
		Utility.intToByteArray_4( lba, mData, START_LBA_OFFSET );
	}
	
	// Clamps the sector count so the read does not run past max_lba
	public void setSecotrs( int csectors ){
		// Example: lba 100, max_lba 107 and 16 requested gives 116 > 107, so sectors = 8, covering
		// 100 through 107 inclusive.
		if( lba + csectors > max_lba )
			sectors = (int) (max_lba - lba + 1);
		else
			sectors = csectors;
		resetSecotrsFields();
	}
	
	public void resetSecotrsFields(){
		Utility.intToByteArray_2( sectors, mData, TOTAL_XFER_COUNT_OFFSET );
	}
	
	
	public int getSectors(  ){
		return sectors;
	}
	
	public void setTransferID(int tID ){
		// Only the field is updated; the buffer keeps the previous ID until incrementTransferID
		// writes it.
		transferID = tID;
	}
	private void resetTansferIDFields(){
		Utility.intToByteArray_4( transferID, mData, TRANSFER_ID_OFFSET );
	}
	
    public void incrementTransferID(){
    	++transferID;
    	// Keeps the ID within 16 bits, so 65535 becomes 0, though it is still written as four
    	// bytes.
    	transferID = transferID % 65536;
    	resetTansferIDFields();
    }
	
	public long getLBA( ){
		return lba;
	}
	
	public int getTransferID(  ){
		return transferID;
	}
	@Override
	public void setTag(String tag) {
		
	}
	@Override
	synchronized public void printPacket(boolean verbose) {
		if( verbose ){
			DXTdebug.debug_trace("KTC: ReadDataPacket:");
			DXTdebug.debug_trace("KTC: *********************");
			
			DXTdebug.debug_trace("KTC:\t" + 
					"Length:" + getLength() );
			DXTdebug.debug_trace("KTC:\t" + 
					"LBA:" + lba );
			DXTdebug.debug_trace("KTC:\t" + 
					"Count:" + sectors );
			DXTdebug.debug_trace("KTC:\t" + 
					"TransferID:" + getTransferID()  );
			DXTdebug.debug_trace("KTC: *********************");
		}
	}
}
