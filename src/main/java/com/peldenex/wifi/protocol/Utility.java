/*
 * Static helpers that pack and unpack 2-, 4- and 8-byte integers at a given offset in a byte
 * array. They use big-endian order by default and little-endian order in the LittleEndien
 * variants. None of them check bounds: an offset too close to the end throws
 * ArrayIndexOutOfBoundsException, and a writer may already have stored its earlier bytes when that
 * happens.
 */
package com.peldenex.wifi.protocol;

public class Utility {
	
    
	public static int byteArrayToInt_4(byte b[], int offset) {
		// Only the first byte is left signed, so its sign lands in bit 31: bytes 80 00 00 01 give
		// -2147483647.
		return ((b[offset++] << 24) ^
				(b[offset++]&0x000000FF) << 16 ^
				(b[offset++]&0x000000FF) << 8 ^
	    		(b[offset]&0x000000FF)) & 0xFFFFFFFF;
	}

	public static int byteArrayToInt_4_LittleEndien(byte b[], int offset) {
		return ((b[offset+3] << 24) ^
				(b[offset+2]&0x000000FF) << 16 ^
				(b[offset+1]&0x000000FF) << 8 ^
	    		(b[offset+0]&0x000000FF)) & 0xFFFFFFFF;
	}
	
	public static long byteArrayToUInt_4_LittleEndien(byte b[], int offset) {
		// Widening to long and masking each byte gives a result from 0 to 4294967295; bytes 78 56
		// 34 12 give 0x12345678.
		return ((((long)b[offset+3]&0xFF) << 24) ^
				(((long)b[offset+2]&0xFF) << 16) ^
				(((long)b[offset+1]&0x000000FF) << 8) ^
	    		(((long)b[offset+0]&0x000000FF))) & 0xFFFFFFFF;
	}

	public static int byteArrayToInt_2(byte b[], int offset) {
		
		// The final mask removes the sign extension of the first byte, so FF 01 gives 65281 and
		// the result is never negative.
		return (((b[offset++] << 8) ^
				(b[offset]&0x000000FF)) & 0xFFFF);
	}
	
	public static int byteArrayToInt_2_LittleEndien(byte b[], int offset) {
		
		return ((b[offset+1] << 8) ^
				(b[offset+0]&0x000000FF)) & 0xFFFF;
	}
	
	public static void intToByteArray_4(long l, byte b[], int offset) {
		
		// Writes the low 32 bits of l with the high byte first and drops any higher bits, so
		// 0x01020304 becomes 01 02 03 04.
		b[offset++] = (byte)(l>>24 & 0x000000FF);
		b[offset++] = (byte)(l>>16 & 0x000000FF);
		b[offset++] = (byte)(l>>8  & 0x000000FF);
		b[offset++] = (byte)(l>>0  & 0x000000FF);
	}
	
	public static void intToByteArray_4_LittleEndien(long l, byte b[], int offset) {
		
		b[offset++] = (byte)(l>>0  & 0x000000FF);
		b[offset++] = (byte)(l>>8  & 0x000000FF);
		b[offset++] = (byte)(l>>16 & 0x000000FF);
		b[offset++] = (byte)(l>>24 & 0x000000FF);
	}
	
	public static void intToByteArray_2(int i, byte b[], int offset) {
		
		// Values above 65535 lose their high bits, so 0x12345 is written as 23 45.
		b[offset++] = (byte)(i>>8  & 0x00FF);
		b[offset++] = (byte)(i>>0  & 0x00FF);
	}
	
	public static void intToByteArray_2_LittleEndien(int i, byte b[], int offset) {
		
		b[offset++] = (byte)(i>>0  & 0x00FF);
		b[offset++] = (byte)(i>>8  & 0x00FF);
	}	
	
    
	public static void longToByteArray_8(long l, byte b[], int offset) {
		b[offset++] = (byte)(l>>56 & 0x00000000000000FF);
		b[offset++] = (byte)(l>>48 & 0x00000000000000FF);
		b[offset++] = (byte)(l>>40 & 0x00000000000000FF);
		b[offset++] = (byte)(l>>32 & 0x00000000000000FF);
		b[offset++] = (byte)(l>>24 & 0x00000000000000FF);
		b[offset++] = (byte)(l>>16 & 0x00000000000000FF);
		b[offset++] = (byte)(l>>8  & 0x00000000000000FF);
		b[offset++] = (byte)(l>>0  & 0x00000000000000FF);
	}

	public static void longToByteArray_8_LittleEndien(long l, byte b[], int offset) {
		b[offset++] = (byte)(l>>0   & 0x00000000000000FF);
		b[offset++] = (byte)(l>>8   & 0x00000000000000FF);
		b[offset++] = (byte)(l>>16  & 0x00000000000000FF);
		b[offset++] = (byte)(l>>24  & 0x00000000000000FF);
		b[offset++] = (byte)(l>>32  & 0x00000000000000FF);
		b[offset++] = (byte)(l>>40  & 0x00000000000000FF);
		b[offset++] = (byte)(l>>48  & 0x00000000000000FF);
		b[offset++] = (byte)(l>>56  & 0x00000000000000FF);
	}


}
