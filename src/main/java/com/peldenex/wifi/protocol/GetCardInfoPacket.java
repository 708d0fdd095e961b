/*
 * Holds the card-information request, which is just the bare ASCII tag "WSD" with none of the
 * common FC1307 header. getLength reports the array size, so setTag changes both content and
 * length.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class GetCardInfoPacket implements DXTPacket {

	private static final String KTC_TAG = "WSD";

	private byte[] mData = null;

	public GetCardInfoPacket() {
		mData = KTC_TAG.getBytes();
	}

	@Override
	public final void setTag(String tag) {
		mData = tag.getBytes();
	}

	@Override
	public final void setByteArray(byte[] data, int length) {
		mData = data;
	}

	@Override
	public final byte[] getByteArray() {
		return mData;
	}

	@Override
	public int getLength() {
		return mData.length;
	}

	@Override
	public void printPacket(boolean verbose) {
			DXTdebug.debug_trace("KTC:GetCardInfoPacket:");
			DXTdebug.debug_trace("KTC:*********************");
			DXTdebug.debug_trace("KTC:\tLength:" + mData.length);
			DXTdebug.debug_trace("KTC:*********************");
	}
}
