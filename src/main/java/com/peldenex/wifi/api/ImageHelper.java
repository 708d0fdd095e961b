package com.peldenex.wifi.api;

public class ImageHelper {

	/**
	 * Checks for a JPEG marker (0xFF followed by its code) at offset. Returns the marker code, or
	 * -1 when there is no marker at that position.
	 */
	public static int searchJpgHeaderTag(byte[] buf, int offset) {
		if (offset < 0 || offset + 1 >= buf.length || (buf[offset] & 0xff) != 0xFF) {
			return -1;
		}
		return buf[offset + 1] & 0xff;
	}
}
