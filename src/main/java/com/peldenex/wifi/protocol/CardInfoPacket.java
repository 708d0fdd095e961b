/*
 * Decodes the card's reply to an information request. The getters read fixed fields (address, MAC,
 * interface, capacity, AP flag) at known offsets on demand. The constructor parses the firmware
 * version, an optional sub-version string and a list of tagged options up front, clamping those
 * variable-length reads to the smaller of the reported size and the buffer length. Construction
 * also changes shared state: it sets DXTProtocolAbstraction.packetSize from the firmware's major
 * version.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

public class CardInfoPacket implements DXTPacket {

	private static final int IP_OFFSET = 14;

	private static final int MAC_OFFSET = 18;

	private static final int INTERFACE_OFFSET = 24;

	private static final int FIRMWARE_VERSION_OFFSET = 26;

	private static final int CAPACITY_OFFSET = 37;

	private static final int APMODE_OFFSET = 41;

	private static final int SUBVERSION_OFFSET_LEN = 42;

	/**
	 * The sub-version is length-prefixed: its byte count sits at 42 and its text starts at 43.
	 */
	private static final int SUBVERSION_OFFSET = SUBVERSION_OFFSET_LEN + 1;

	private static final int PACKET_LENGTH = 42;

	private byte[] mData = null;

	private int length;	

	private int majorVersion = 3;
	
	private int minorVersion = 0;
	
	private int minorMinorVersion = 0;
	
	private String version;
	
	private String subVersion;

	private static final int OPT_LEN = 1;
	
	private static final int OPT_NUM = 0;
	
	private static final int OPT_INDEX = 0;
	
	/**
	 * Serves both as the size of an option's index-and-length header and as the tag value of the
	 * write-count option, since both are 2.
	 */
	private static final int OPT_INFO = 2;
	
	private int OPT_offset;
	
	private boolean isSupportVolt;
	
	private int volt;
	
	private int WriteCount;

	public CardInfoPacket(byte[] buf, int size) {
		mData = buf;
		length = size;
		// Keeps the constructor's reads inside both the reported size and the array.
		int limit = Math.min(size, mData.length);
		int i;
		// Collects up to 12 bytes of version text, stopping at the first zero byte.
		for(i = 0 ; i < 12 && FIRMWARE_VERSION_OFFSET + i < limit;++i)
		{
			if(mData[FIRMWARE_VERSION_OFFSET + i] != 0)
				continue;
			break;
		}
		
		version = new String(mData, FIRMWARE_VERSION_OFFSET, i);
		String tver = version.toLowerCase();
		// Example: "Ver 4.1.2" lowercases to "ver 4.1.2", loses the prefix and splits into 4, 1
		// and 2.
		int index = tver.indexOf("ver ");
		if(index != -1)
			tver = tver.substring(index + "ver ".length());
		tver = tver.trim();
		String s[] = tver.split("\\.");
		//解析固件版本号
		try {
			if(s.length > 0)
			{
				majorVersion = Integer.parseInt(s[0]);
				if(s.length > 1)
				{
					minorVersion = Integer.parseInt(s[1]);
					if(s.length > 2) {
						minorMinorVersion = Integer.parseInt(s[2]);
					}
				}
			}
		} catch (Exception e) {
			// A non-numeric part stops parsing; parts already parsed keep their new values and the
			// rest keep the defaults 3, 0 and 0.
			e.printStackTrace();
		}
		// Treats the sub-version as absent when the packet ends before its text would start, and
		// trims a length byte that runs past the data.
		int sublen = SUBVERSION_OFFSET <= limit ? mData[SUBVERSION_OFFSET_LEN] & 0xFF : 0;
		if (sublen > limit - SUBVERSION_OFFSET)
			sublen = Math.max(0, limit - SUBVERSION_OFFSET);
		subVersion = sublen > 0 ? new String(mData, SUBVERSION_OFFSET, sublen) : "";
		// Firmware above major version 3 switches the shared receive size to 8192 bytes; otherwise
		// it is set to 1250.
		DXTProtocolAbstraction.packetSize = majorVersion > 3 ?
 DXTProtocolAbstraction.RECEIVE_PACKET_SIZE_IP_FRAGMENT_MODE : DXTProtocolAbstraction.RECEIVE_PACKET_SIZE;
		OPT_offset = SUBVERSION_OFFSET + sublen;
		// The option count is read as a signed byte, so values of 0x80 and above give no
		// iterations.
		int OPT_NUM_size = OPT_offset < limit ? mData[OPT_offset] : 0;
		OPT_offset += 1;
		isSupportVolt = false;
		// each option: index byte, length byte, then the option data
		for(i = 0;i < OPT_NUM_size && OPT_offset + OPT_INFO <= limit;++i)
		{
			switch(mData[OPT_offset + OPT_INDEX])
			{
			case OPT_INFO:
				if (OPT_offset + OPT_INFO + 4 > limit)
					break;
				// Read as a signed big-endian int, so getWriteCount widens it with its sign.
				WriteCount = mData[OPT_offset + OPT_INFO + 0] << 24;
				WriteCount |= (mData[OPT_offset + OPT_INFO + 1] & 0xFF) << 16;
				WriteCount |= (mData[OPT_offset + OPT_INFO + 2] & 0xFF) << 8;
				WriteCount |= (mData[OPT_offset + OPT_INFO + 3] & 0xFF);
				break;
			case 0x03:
				if (OPT_offset + OPT_INFO + 1 > limit)
					break;
				isSupportVolt = true;
				// The high nibble holds the value and the low nibble its inverse as a check: 0x5A
				// gives 5, and ~0xA & 0xF is 5, so volt becomes 36. For 0x55 the check fails and
				// volt is 0.
				volt = (mData[OPT_offset + OPT_INFO] >> 4) & 0xF;
				if(volt !=  (~mData[OPT_offset + OPT_INFO] & 0xF))
				{
					volt = 0;
					break;
				}
				volt += 31;
				break;
			}
			// Skips the two header bytes plus the option's declared length, for unknown tags as
			// well.
			OPT_offset += OPT_INFO + (mData[OPT_offset + OPT_LEN] & 0xFF);
		}
	}

	@Override
	public void setTag(String tag) {

	}

	@Override
	public final void setByteArray(byte[] data, int size) {
		mData = data;
		length = size;
	}

	@Override
	public byte[] getByteArray() {
		return mData;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public void printPacket(boolean verbose) {
			DXTdebug.debug_trace("KTC:CardInfoPacket:");
			DXTdebug.debug_trace("KTC:*********************");
			DXTdebug.debug_trace("KTC:\tLength:" + length);
			DXTdebug.debug_trace("KTC:\tIP:" + getSDCardIP());
			DXTdebug.debug_trace("KTC:\tMac Address:" + getSDCardMacAddress());
			DXTdebug.debug_trace("KTC:\tInterface:" + getSDCardInterface());
			DXTdebug.debug_trace("KTC:\tFirmware Version:" + getWifiFirmwareVersion());
			DXTdebug.debug_trace("KTC:\tSD Card Capacity:" + getSDCardCapacity());
			DXTdebug.debug_trace("KTC:*********************");
	}

	public boolean isValid() {
		if (!DXTProtocolAbstraction.isValid(this))
			return false;

		// The 42-byte minimum covers every fixed offset the getters read, the highest being the AP
		// flag at 41.
		if (length < PACKET_LENGTH) {
			return false;
		}

		return true;
	}

	public String getSDCardIP() {
		String strIP = "";
		
		strIP += String.valueOf(mData[IP_OFFSET] & 0xff);
		strIP += ".";
		strIP += String.valueOf(mData[IP_OFFSET+1] & 0xff);
		strIP += ".";
		strIP += String.valueOf(mData[IP_OFFSET+2] & 0xff);
		strIP += ".";
		strIP += String.valueOf(mData[IP_OFFSET+3] & 0xff);
		
		return strIP;
	}
	
	public String getSDCardMacAddress() {

		int v;
		char[] hexc = new char[17];
		for (int j = 0; j < 6; j++) {
			v = mData[j + MAC_OFFSET] & 0xFF;
			// Each byte becomes two uppercase hex digits, with a colon after every byte but the
			// last, filling exactly 17 characters.
			hexc[j * 3] = hexArray[v >>> 4];
			hexc[j * 3 + 1] = hexArray[v & 0x0F];
			if (j != 5) {
				hexc[j * 3 + 2] = ':';
			}
		}

		return new String(hexc);
	}

	public String getSDCardInterface() {
		return new String(mData, INTERFACE_OFFSET, 2);
	}

	public String getWifiFirmwareVersion() {
		return version;
	}

	public String getSubVersion(){
		return subVersion;
	}

	public boolean getAPMode() {
		// A zero flag byte means AP mode.
		if (mData[APMODE_OFFSET] == 0)
			return true;
		else
			return false;
	}

	public long getSDCardCapacity() {
		return Utility.byteArrayToInt_4_LittleEndien(mData, CAPACITY_OFFSET);
	}

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	public boolean isFragmentMode()
	{
		return majorVersion > 3;
	}
	
	public int getMajorVersion()
	{
		return majorVersion;
	}
	
	public long getWriteCount()
	{
		return WriteCount;
	}
	
	public boolean isSupportVolt()
	{
		return isSupportVolt;
	} 
	
	public int getVolt()
	{
		return volt;
	}
}
